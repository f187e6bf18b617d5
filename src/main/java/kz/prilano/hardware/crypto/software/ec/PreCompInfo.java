package kz.prilano.hardware.crypto.software.ec;

/**
 * Interface implemented by precomputed info, for example precomputed point
 * multiplications.
 */
interface PreCompInfo {
	// marker
}
