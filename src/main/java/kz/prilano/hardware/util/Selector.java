/*
 * Cloneable predicate used to pick matching objects, for example from a Store.
 */
package kz.prilano.hardware.util;

public interface Selector extends Cloneable {
    boolean match(Object obj);

    Object clone();
}
