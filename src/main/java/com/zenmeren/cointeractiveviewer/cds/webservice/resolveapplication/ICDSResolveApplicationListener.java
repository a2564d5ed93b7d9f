package com.zenmeren.cointeractiveviewer.cds.webservice.resolveapplication;

/**
 * Callbacks for the two outcomes of resolving a share token, matching the success and error cases
 * of CDSResolveApplicationResult.
 */
public interface ICDSResolveApplicationListener {

    public void applicationResolved(String applicationId, String applicationManagerUrl, String cdsConfigUrl);

    public void applicationResolvedWithError(String errorMessage);

}
