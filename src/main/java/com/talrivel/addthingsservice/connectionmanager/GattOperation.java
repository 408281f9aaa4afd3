/*
 * Base type for queued GATT work: perform starts it, cancel is called when it is dropped from the
 * queue, and onResultCallback reports an outcome typed by Result. IgnoreResult discards that
 * outcome.
 */
package com.talrivel.addthingsservice.connectionmanager;

public abstract class GattOperation<Result> {
    protected BleActionManager manager;

    protected OperationResult<Result> onResultCallback;
    public GattOperation (BleActionManager manager, OperationResult<Result> onResultCallback) {
        this.onResultCallback = onResultCallback;
        this.manager = manager;
    }
    public abstract void perform();
    public abstract void cancel();

    public interface OperationResult<Result> {
        public void onResult(Result result);
    }
    public static class IgnoreResult<Result> implements OperationResult<Result> {
        public void onResult(Result result) { }
    }
}
