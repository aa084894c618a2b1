/*
 * Stand-in for the store's billing service (not part of this SDK): a failed blocking billing call.
 */
package com.galnotra.uni.inde.google.util;

public class IabException extends Exception {
    private final IabResult mResult;

    public IabException(int response, String message) {
        super(message);
        mResult = new IabResult(response, message);
    }

    public IabResult getResult() {
        return mResult;
    }
}
