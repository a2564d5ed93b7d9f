/*
 * Outcome of an availability check, created only through its two factories. A success always has a
 * null message; an error has whatever message was passed, which may be null.
 */
package com.zenmeren.cointeractiveviewer.cds.webservice.checkavailability;

/**
 * Answer of the CDS availability check: available, or blocked with the message to show (null for
 * the default one).
 */
public class CDSCheckAvailabilityResult {

    private boolean success;
    private String errorMessage;

    /**
     * Private, so every instance comes from a factory and the flag always matches the kind of
     * result.
     */
    private CDSCheckAvailabilityResult(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public static CDSCheckAvailabilityResult createSuccessResult() {
        return new CDSCheckAvailabilityResult(true, null);
    }

    public static CDSCheckAvailabilityResult createErrorResultWithMessage(String errorMessage) {
        return new CDSCheckAvailabilityResult(false, errorMessage);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
