/*
 * Outcome of the valid publications request, built through its two factories. A success carries
 * the id list from the reply; that list may be empty but is never null when
 * CDSValidApplicationPublicationsService creates it. An error carries a message and a null list.
 */
package com.zenmeren.cointeractiveviewer.cds.webservice.validapplicationpublications;

import java.util.ArrayList;

/**
 * The catalog ids the CDS allows the user to see, or the error message.
 */
public class CDSValidApplicationPublicationsResult {

    private boolean success;
    private ArrayList<String> publicationIds;
    private String errorMessage;

    private CDSValidApplicationPublicationsResult(boolean success, ArrayList<String> publicationIds, String errorMessage) {
        this.success = success;
        this.publicationIds = publicationIds;
        this.errorMessage = errorMessage;
    }

    public static CDSValidApplicationPublicationsResult createSuccessResult(ArrayList<String> publicationIds) {
        return new CDSValidApplicationPublicationsResult(true, publicationIds, null);
    }

    public static CDSValidApplicationPublicationsResult createErrorResultWithMessage(String errorMessage) {
        return new CDSValidApplicationPublicationsResult(false, null, errorMessage);
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Returns the stored list itself, so any change the caller makes to it also shows in this
     * result.
     */
    public ArrayList<String> getPublicationIds() {
        return publicationIds;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
