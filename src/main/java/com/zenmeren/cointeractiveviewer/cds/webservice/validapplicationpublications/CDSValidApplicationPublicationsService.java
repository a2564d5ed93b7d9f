/*
 * Asks a library's CDS which publications the user may see. It posts the credentials, parses the
 * result reply, and returns the text of every publicationId child in reply order. A non-200 status
 * or a non-OK code becomes an error with the server's message or the generic one. URL, network and
 * parse exceptions reach the caller.
 */
package com.zenmeren.cointeractiveviewer.cds.webservice.validapplicationpublications;

import com.zenmeren.cointeractiveviewer.cds.webservice.CDSResultServiceParser;
import com.zenmeren.cointeractiveviewer.cds.webservice.CDSWebServiceHelper;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;

/**
 * {@code POST <CDS>/coicds-valid-application-publications/<libraryId>} with the user's
 * credentials (none for the default user). Reply:
 * {@code <result code="OK"><publicationId>catalogId</publicationId>…</result>} or
 * {@code <result code="…" message="…"/>}.
 */
public class CDSValidApplicationPublicationsService {

    public CDSValidApplicationPublicationsResult retrieveValidApplicationPublications(LibraryLoadInfo libraryLoadInfo, String username, String password) throws Exception {
        // Null username and password send an empty form, because postCredentials leaves out null
        // fields.
        byte[] body = CDSWebServiceHelper.postCredentials(CDSWebServiceHelper.getServiceUrl(libraryLoadInfo, "coicds-valid-application-publications", libraryLoadInfo.getLibraryId()), username, password);
        if (body == null) {
            return CDSValidApplicationPublicationsResult.createErrorResultWithMessage(CDSWebServiceHelper.errorMessage(null));
        }
        CDSResultServiceParser result = CDSWebServiceHelper.parseResult(body);
        if (result.isSuccess()) {
            // An OK reply with no publicationId children gives an empty list, not an error.
            return CDSValidApplicationPublicationsResult.createSuccessResult(result.getValues("publicationId"));
        }
        return CDSValidApplicationPublicationsResult.createErrorResultWithMessage(CDSWebServiceHelper.errorMessage(result.getErrorMessage()));
    }
}
