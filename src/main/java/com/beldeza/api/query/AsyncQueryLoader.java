/*
 * Runs a query on an Android AsyncTask and hands its result to a registered listener. startTask
 * builds the task through createTask, and the subclass supplies the background work in
 * doInBackground. When the run completes, postExecute clears the task reference before calling the
 * listener, so the loader can be started again from inside onLoad. One run at a time is allowed.
 */
package com.beldeza.api.query;

import android.content.Context;
import android.os.AsyncTask;

public abstract class AsyncQueryLoader<Param, Result> {

    private Context ctx;
    protected OnLoadCompleted<Result> listener;
    private MyTask task;

    public AsyncQueryLoader(Context ctx) {
        this.ctx = ctx;
    }

    protected MyTask createTask() {
        return new MyTask();
    }

    public boolean startTask(Param... params) {
        // A second call while a run is in flight returns false and leaves the existing task
        // running.
        if (task != null) return false;
        task = createTask();
        task.execute(params);
        return true;
    }

    public boolean isStarted() {
        return task != null;
    }

    protected void preExecute() {

    }

    protected abstract Result doInBackground(MyTask task, Param... params);

    protected void postExecute(MyTask task) {
        // The reference is cleared first so that isStarted reports false and startTask succeeds
        // during the listener callback.
        this.task = null;
        deliverResult(task);
    }

    private void deliverResult(MyTask result) {
        if (listener != null) {
            listener.onLoad(this, result.result, result.exception);
        }
    }

    protected class MyTask extends AsyncTask<Param, Void, Result> {

        public Result result;
        public Exception exception;

        @Override
        protected void onPreExecute() {
            preExecute();
        }

        @Override
        protected Result doInBackground(Param... params) {
            return AsyncQueryLoader.this.doInBackground(this, params);
        }

        @Override
        protected void onPostExecute(Result t) {
            this.result = t;
            AsyncQueryLoader.this.postExecute(this);
        }
    }

    public void registerListener(OnLoadCompleted<Result> listener) {
        this.listener = listener;
    }

    public Context getContext() {
        return ctx;
    }

    public interface OnLoadCompleted<Result> {
        public void onLoad(AsyncQueryLoader query, Result result, Exception exception);
    }
}
