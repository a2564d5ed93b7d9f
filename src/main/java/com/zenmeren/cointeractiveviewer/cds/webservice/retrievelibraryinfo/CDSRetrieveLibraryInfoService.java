/*
 * Fetches a library's info from its CDS with the user's credentials and wraps the raw, unparsed
 * body in a RetrieveLibraryInfoResult. Only a non-200 status becomes an error here. A result reply
 * with an error code still counts as success and must be recognised by whatever reads the stream.
 */
package com.zenmeren.cointeractiveviewer.cds.webservice.retrievelibraryinfo;

import com.zenmeren.cointeractiveviewer.cds.webservice.CDSWebServiceHelper;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;

import java.io.ByteArrayInputStream;

/**
 * {@code POST <CDS>/coicds-retrieve-library-info/<libraryId>} with the user's credentials. The
 * reply is the user's library XML, or {@code <result code="…" message="…"/>}, which CDSManager
 * tells apart.
 */
public class CDSRetrieveLibraryInfoService {

    public RetrieveLibraryInfoResult retrieveLibraryInfo(LibraryLoadInfo libraryLoadInfo, String username, String password) throws Exception {
        // libraryLoadInfo must not be null, because its library id is read directly to build the
        // URL.
        byte[] body = CDSWebServiceHelper.postCredentials(CDSWebServiceHelper.getServiceUrl(libraryLoadInfo, "coicds-retrieve-library-info", libraryLoadInfo.getLibraryId()), username, password);
        if (body == null) {
            return RetrieveLibraryInfoResult.createErrorResultWithMessage(CDSWebServiceHelper.errorMessage(null));
        }
        return RetrieveLibraryInfoResult.createSuccessResult(new ByteArrayInputStream(body));
    }
}
