/*
 * Callback through which the dialogs here hand their single result back.
 */
package com.galnotra.sdk.uni.inde.common;

public interface IDialogResultListener<T> {
    void onDataResult(T result);
}
