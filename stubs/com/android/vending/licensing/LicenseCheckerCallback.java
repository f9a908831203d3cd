package com.android.vending.licensing;

/**
 * Stand-in for the store's licence callback, with the members the app implements.
 */
public interface LicenseCheckerCallback {

    /** Errors of the checking itself, not of the licence. */
    public enum ApplicationErrorCode {
        CHECK_IN_PROGRESS,
        MISSING_PERMISSION
    }

    public void resp1();

    public void resp2();

    public void applicationError(ApplicationErrorCode errorCode);
}
