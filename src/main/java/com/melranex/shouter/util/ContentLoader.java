/*
 * Base AsyncTaskLoader that keeps the latest LoaderResult and delivers it while started. It
 * releases any result that is replaced, cancelled or dropped on reset, unless that result reports
 * itself as retained. Subclasses decide how a ContentObserver is attached and detached. The
 * loader's ForceLoadContentObserver is registered after each background load and unregistered on
 * reset, and its change callbacks make the loader reload or mark its content as changed.
 */
package com.melranex.shouter.util;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.ContentObserver;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class ContentLoader<D extends LoaderResult> extends AsyncTaskLoader {
    protected Context context;
    private final ForceLoadContentObserver observer;
    private D result;

    public ContentLoader(Context context) {
        super(context);
        this.context = context;
        this.observer = new ForceLoadContentObserver();
    }

    public void releaseResult(D data) {
        if ((data != null) && (!data.isRetained())) {
            data.release();
        }
    }

    protected D loadResult() {
        // AsyncTaskLoader.onLoadInBackground calls loadInBackground, which a subclass supplies.
        D resultData = (D) super.onLoadInBackground();
        // Runs after every load, not once, passing the same observer each time.
        registerObserver(this.observer);
        return resultData;
    }

    protected abstract void registerObserver(ContentObserver contentObserver);

    public void setResult(D newResult) {
        // After a reset the incoming result has no owner, so it is released at once, unless it is
        // retained, and never delivered.
        if (isReset()) {
            releaseResult(newResult);
            return;
        }
        D oldResult = this.result;
        this.result = newResult;
        if (isStarted()) {
            super.deliverResult(newResult);
        }
        // The old result is released only after the new one is delivered, and not when the same
        // object is set again, as onStartLoading does with the cached result.
        if (oldResult != null && oldResult != newResult && !oldResult.isRetained()) {
            oldResult.release();
        }
    }

    protected abstract void unregisterObserver(ContentObserver contentObserver);

    @Override
    public void deliverResult(Object data) {
        // Every delivery goes through setResult, so caching and releasing happen in one place.
        setResult((D) data);
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
        writer.print(prefix);
        writer.print("mResult=");
        writer.println(this.result);
        writer.print(prefix);
        writer.print("mContentChanged=");

    }

    @Override
    public void onCanceled(Object data) {
        // A cancelled load's result is never delivered, so it is released here unless retained.
        releaseResult((D) data);
    }

    @Override
    protected Object onLoadInBackground() {
        return loadResult();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Any running load is cancelled before the observer is removed and the cached result
        // released.
        onStopLoading();
        unregisterObserver(this.observer);
        if ((this.result != null) && (!this.result.isRetained())) {
            this.result.release();
        }
        this.result = null;
    }

    @Override
    protected void onStartLoading() {
        // A cached result is delivered again at once, and a new load starts only when content
        // changed while stopped or nothing is cached.
        if (this.result != null) {
            setResult(this.result);
        }
        if ((takeContentChanged()) || (this.result == null)) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
