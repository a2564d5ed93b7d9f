/*
 * Asks the CDS server whether an application is blocked by sending a GET to the base URL followed
 * by /coicds-check-availability/ and the id, and accepts a gzip-compressed reply. A 200 reply is
 * parsed into a result by CDSCheckAvailabilityServiceParser. Any other status code, and any
 * exception from the request, yields a success result, so only an explicit blocked reply marks the
 * application unavailable.
 */
package com.zenmeren.cointeractiveviewer.cds.webservice.checkavailability;

import android.net.http.AndroidHttpClient;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class CDSCheckAvailabilityService {

    public CDSCheckAvailabilityService() {

    }

    /**
     * The HTTP client is created per call, and its connection manager is shut down in finally,
     * after the body has been read and parsed.
     */
    public CDSCheckAvailabilityResult checkApplication(String applicationId) {
        HttpGet request = new HttpGet(String.format("%s/coicds-check-availability/%s", COInteractiveViewerApplication.getInstance().getCDSBaseUrl(), applicationId));

        CDSCheckAvailabilityResult result;
        DefaultHttpClient client = new DefaultHttpClient();
        
        try {

             AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);

             HttpResponse response = client.execute(request);

             if (response.getStatusLine().getStatusCode() == 200) {
                 Header contentEncoding = response.getFirstHeader("Content-Encoding");
                 InputStream is;
                 // The body is decompressed only when the server actually sent Content-Encoding
                 // gzip; the accept header on the request does not guarantee it.
                 if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                     is = AndroidHttpClient.getUngzippedContent(response.getEntity());
                 } else {
                     is = response.getEntity().getContent();
                 }
                 result = parseResult(is);
	
	         } else {
	
	             result = CDSCheckAvailabilityResult.createSuccessResult();
	
	         }
        	
        }catch (Exception e) {
			e.printStackTrace();
			result = CDSCheckAvailabilityResult.createSuccessResult();
		} finally {
			client.getConnectionManager().shutdown();
		}

        return result;
    }

    /**
     * Returns null rather than throwing when the XML cannot be parsed, and checkApplication
     * returns that null as its result.
     */
    private CDSCheckAvailabilityResult parseResult(InputStream is) throws Exception {

        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);

        CDSCheckAvailabilityResult result = null;
        
        try {

            SAXParser saxParser = factory.newSAXParser();

            XMLReader xmlReader = saxParser.getXMLReader();

            CDSCheckAvailabilityServiceParser handler = new CDSCheckAvailabilityServiceParser();
            xmlReader.setContentHandler(handler);

            xmlReader.parse(new InputSource(is));

            result = handler.getResult();

        } catch (Exception ex) {

        	ex.printStackTrace();
        	
            return null;

        }
        
        return result;
        
    }
}
