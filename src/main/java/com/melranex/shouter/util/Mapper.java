/*
 * Generic single-method function from a value of type K to a value of type V.
 */
package com.melranex.shouter.util;

public interface Mapper<K, V> {

    V apply(K k);
}
