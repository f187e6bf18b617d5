/*
 * Adds no codes; ERROR_NOT_AUTHENTICATED here resolves to GammaErrorId's 0x6414.
 */
package kz.prilano.hardware.crypto.pcsc.jacarta.gamma;

import kz.prilano.hardware.crypto.pcsc.GammaErrorId;

public class GammaJaCartaErrorId extends GammaErrorId {

	// JaCarta Error Id
}
