/*
 * Source that returns every object accepted by a given Selector.
 */
package kz.prilano.hardware.util;

import java.util.Collection;
import org.bouncycastle.util.StoreException;

public interface Store {
    Collection getMatches(Selector selector) throws StoreException;
}
