/*
 * Outcome of resolving a share token, built by CDSResolveApplicationService through the two
 * factories. A success holds the three values read from the reply, and any of them is null when
 * the reply lacks that element. An error leaves them null.
 */
package com.zenmeren.cointeractiveviewer.cds.webservice.resolveapplication;

/**
 * The application a share token stands for (its id, manager URL and CDS configuration URL), or
 * the error message.
 */
public class CDSResolveApplicationResult {

    private boolean success;
    private String applicationId;
    private String applicationManagerUrl;
    private String cdsConfigUrl;
    private String errorMessage;

    public static CDSResolveApplicationResult createSuccessResult(String applicationId, String applicationManagerUrl, String cdsConfigUrl) {
        CDSResolveApplicationResult result = new CDSResolveApplicationResult();
        result.success = true;
        result.applicationId = applicationId;
        result.applicationManagerUrl = applicationManagerUrl;
        result.cdsConfigUrl = cdsConfigUrl;
        return result;
    }

    public static CDSResolveApplicationResult createErrorResultWithMessage(String errorMessage) {
        CDSResolveApplicationResult result = new CDSResolveApplicationResult();
        // success keeps its default of false, which is how isSuccess tells the two kinds apart.
        result.errorMessage = errorMessage;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getApplicationManagerUrl() {
        return applicationManagerUrl;
    }

    public String getCdsConfigUrl() {
        return cdsConfigUrl;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
