/*
 * Generic callback that receives one result value; PermissionsManager takes two of them for the
 * rationale dialog's buttons.
 */
package com.melranex.shouter.util;

public interface ResultCallback<T> {

    void onResult(T t);
}
