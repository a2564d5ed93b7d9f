package com.zenmeren.cointeractiveviewer.cds.webservice.retrievelibraryinfo;

import org.w3c.dom.Document;

/**
 * Callbacks for a library info request: the parsed document, a message to show, or the user
 * abandoning the login.
 */
public interface ICDSRetrieveLibraryInfoListener {

    public void libraryInfoRetrieved(Document libraryDocument);

    public void libraryInfoErrorRetrieving(String errorMessage);

    public void libraryInfoCancelledLogin();

}
