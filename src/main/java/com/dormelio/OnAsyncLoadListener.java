/*
 * Receives a load task together with the result it reports.
 */
package com.dormelio;

public interface OnAsyncLoadListener {
    void onAsyncLoadResult(AsyncLoadTask loadTask, TaskResult result);
}
