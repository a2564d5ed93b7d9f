package com.zenmeren.cointeractiveviewer.cds.webservice.validapplicationpublications;

import java.util.ArrayList;

/**
 * Callbacks for the valid publications request: the permitted ids, an error message to show, or a
 * login the user cancelled.
 */
public interface ICDSValidApplicationPublicationsListener {

    public void validApplicationPublicationsRetrieved(ArrayList<String> validPublicationApplicationIds);

    public void validApplicationPublicationsErrorRetrieving(String errorMessage);

    public void validApplicationPublicationsCancelledLogin();

}
