/*
 * Resolves a share token by posting the credentials to the resolve-application service on the
 * app-wide CDS, then turns the reply into a CDSResolveApplicationResult. A failed status or a
 * non-OK code becomes an error result. Exceptions from building the URL, posting or parsing reach
 * the caller.
 */
package com.zenmeren.cointeractiveviewer.cds.webservice.resolveapplication;

import com.zenmeren.cointeractiveviewer.cds.webservice.CDSResultServiceParser;
import com.zenmeren.cointeractiveviewer.cds.webservice.CDSWebServiceHelper;

/**
 * {@code POST <CDS_BASE_URL>/coicds-resolve-application/<shareToken>} with the user's
 * credentials. Reply: {@code <result code="OK"><applicationId/><applicationManagerUrl/>
 * <cdsConfigUrl/></result>} or {@code <result code="…" message="…"/>}.
 */
public class CDSResolveApplicationService {

    public CDSResolveApplicationResult resolveApplication(String shareToken, String username, String password) throws Exception {
        // Passing null as LibraryLoadInfo makes getServiceUrl fall back to the app-wide CDS base
        // URL.
        byte[] body = CDSWebServiceHelper.postCredentials(CDSWebServiceHelper.getServiceUrl(null, "coicds-resolve-application", shareToken), username, password);
        if (body == null) {
            // A non-200 reply carries no server message, so the generic one is shown.
            return CDSResolveApplicationResult.createErrorResultWithMessage(CDSWebServiceHelper.errorMessage(null));
        }
        CDSResultServiceParser result = CDSWebServiceHelper.parseResult(body);
        if (result.isSuccess()) {
            return CDSResolveApplicationResult.createSuccessResult(result.getValue("applicationId"), result.getValue("applicationManagerUrl"), result.getValue("cdsConfigUrl"));
        }
        return CDSResolveApplicationResult.createErrorResultWithMessage(CDSWebServiceHelper.errorMessage(result.getErrorMessage()));
    }
}
