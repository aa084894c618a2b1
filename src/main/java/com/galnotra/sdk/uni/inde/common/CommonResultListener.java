/*
 * Callback delivering a typed result, or an error code explaining a null one.
 */
package com.galnotra.sdk.uni.inde.common;

public interface CommonResultListener<T> {
    /**
     * @param errCode 指示T为null时错误原因
     */
    void onDataResult(T result, String errCode);
}
