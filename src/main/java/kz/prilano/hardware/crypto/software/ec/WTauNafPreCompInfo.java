package kz.prilano.hardware.crypto.software.ec;

import org.bouncycastle.math.ec.ECPoint;

/**
 * Class holding precomputation data for the WTNAF (Window 
 * <i>&#964;</i>-adic Non-Adjacent Form) algorithm.
 *
 */
class WTauNafPreCompInfo implements PreCompInfo {
	/**
	 * Array holding the precomputed <code>F2m</code> points used for the 
	 * WTNAF multiplication.
	 */
	private ECPoint.F2m[] preComp = null;

	/**
	 * Constructor for <code>PreCompInfo</code> objects.
	 * 
	 * @param preComp
	 *            The precomputed <code>ECPoint</code>s used for the Window
	 *            &#964;-NAF multiplication.
	 */
	WTauNafPreCompInfo(ECPoint.F2m[] preComp) {
		this.preComp = preComp;
	}

	/**
	 * @return the preComp
	 */
	protected ECPoint.F2m[] getPreComp() {
		return preComp;
	}
}
