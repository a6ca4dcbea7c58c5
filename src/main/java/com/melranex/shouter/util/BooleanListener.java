/*
 * Callback interface that receives one boolean, the new enabled state, each time it changes.
 */
package com.melranex.shouter.util;

public interface BooleanListener {
    void onEnabledChanged(boolean enabled);
}
