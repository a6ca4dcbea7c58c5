/*
 * Base for loader results, which by default are not retained and do nothing on release;
 * ContentLoader checks both before discarding a result.
 */
package com.melranex.shouter.util;

public abstract class LoaderResult {
    protected boolean isRetained() {
        return false;
    }

    protected void release() {
    }
}
