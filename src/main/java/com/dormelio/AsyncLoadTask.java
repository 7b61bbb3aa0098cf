package com.dormelio;

import android.os.AsyncTask;

/**
 * Loads one thing off the main thread and hands it to its listener with the outcome.
 */
public abstract class AsyncLoadTask<P> extends AsyncTask<P, Void, TaskResult> {
    private final OnAsyncLoadListener listener;
    private volatile Object result;

    protected AsyncLoadTask(OnAsyncLoadListener listener) {
        this.listener = listener;
    }

    public Object getResult() {
        return result;
    }

    protected void setResult(Object result) {
        this.result = result;
    }

    @Override
    protected void onPostExecute(TaskResult taskResult) {
        listener.onAsyncLoadResult(this, taskResult);
    }
}
