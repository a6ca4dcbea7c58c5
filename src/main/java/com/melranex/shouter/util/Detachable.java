/*
 * Single-method contract that ConcatAdapter calls on each child adapter during its own cleanUp.
 */
package com.melranex.shouter.util;

public interface Detachable {
    void cleanUp();
}
