/*
 * Outcome of a library info request, created only through its two factories. A success holds the
 * given stream and no message; an error holds the message and a null stream. getInputStream
 * returns the same stream object on every call, so all readers share its read position.
 */
package com.zenmeren.cointeractiveviewer.cds.webservice.retrievelibraryinfo;

import java.io.InputStream;

/**
 * The body the CDS sent for a library (held in memory), or the error message.
 */
public class RetrieveLibraryInfoResult {

    private boolean success;
    private InputStream inputStream;
    private String errorMessage;

    private RetrieveLibraryInfoResult(boolean success, InputStream inputStream, String errorMessage) {
        this.success = success;
        this.inputStream = inputStream;
        this.errorMessage = errorMessage;
    }

    public static RetrieveLibraryInfoResult createSuccessResult(InputStream inputStream) {
        return new RetrieveLibraryInfoResult(true, inputStream, null);
    }

    public static RetrieveLibraryInfoResult createErrorResultWithMessage(String errorMessage) {
        return new RetrieveLibraryInfoResult(false, null, errorMessage);
    }

    public boolean isSuccess() {
        return success;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
