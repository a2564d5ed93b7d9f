/*
 * Shared plumbing of the CDS service classes. getServiceUrl builds the endpoint, postCredentials
 * sends the form and returns the raw body or null, parseResult turns the body into a
 * CDSResultServiceParser, and errorMessage picks the text to show. The services call them in that
 * order and turn null bodies and non-OK codes into error results. Every method is static and keeps
 * no state between calls, and each post uses its own HTTP client.
 */
package com.zenmeren.cointeractiveviewer.cds.webservice;

import android.net.http.AndroidHttpClient;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * What the CDS calls share: {@code POST <CDS base URL>/<service>/<id>} with the user's
 * credentials as a form, and the parse of a {@code <result>} reply.
 */
public class CDSWebServiceHelper {

    /**
     * The URL of a CDS service for an id, on the library's CDS (the app's CDS_BASE_URL when the
     * library has none of its own or is null).
     */
    public static String getServiceUrl(LibraryLoadInfo libraryLoadInfo, String service, String id) throws Exception {
        String baseUrl = libraryLoadInfo != null && libraryLoadInfo.getCdsBaseUrl() != null ? libraryLoadInfo.getCdsBaseUrl() : COInteractiveViewerApplication.getInstance().getCDSBaseUrl();
        // Only the id is URL-encoded; the base URL and the service name are used as given.
        // Example: base B, service s and id "a b" give "B/s/a+b". A null id makes
        // URLEncoder.encode throw NullPointerException.
        return String.format("%s/%s/%s", baseUrl, service, URLEncoder.encode(id, "UTF-8"));
    }

    /**
     * POSTs the form fields username and password (each left out when null). Returns the body of a
     * 200 reply, ungzipped, or null for any other status.
     */
    public static byte[] postCredentials(String url, String username, String password) throws Exception {
        HttpPost request = new HttpPost(url);
        ArrayList<NameValuePair> form = new ArrayList<NameValuePair>();
        if (username != null) {
            form.add(new BasicNameValuePair("username", username));
        }
        if (password != null) {
            form.add(new BasicNameValuePair("password", password));
        }
        // When both credentials are null, the POST still goes out, with an empty url-encoded body.
        request.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
        // Adds a gzip Accept-Encoding header, so the reply may arrive compressed and has to be
        // checked below.
        AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(request);
            // Any status other than 200 becomes null, and callers then report the generic message.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            InputStream is;
            // The gzip check ignores case. A body with any other encoding is read as sent.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                is = AndroidHttpClient.getUngzippedContent(response.getEntity());
            } else {
                is = response.getEntity().getContent();
            }
            return IOUtils.getByteArray(is);
        } finally {
            // Shuts down the client's connections after the body has been fully read into memory,
            // whether the method returns the body, returns null or throws.
            client.getConnectionManager().shutdown();
        }
    }

    public static CDSResultServiceParser parseResult(byte[] body) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes localName the unprefixed element name, which is what
        // CDSResultServiceParser compares against.
        factory.setNamespaceAware(true);
        try {
            // With this feature off, the parser does not load outside content named by external
            // general entities in the reply. A factory that rejects the feature throws, the
            // exception is swallowed, and parsing goes on with the parser's defaults.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Exception e) {
            // El parser no soporta la característica; no resuelve entidades externas
        }
        XMLReader xmlReader = factory.newSAXParser().getXMLReader();
        CDSResultServiceParser handler = new CDSResultServiceParser();
        xmlReader.setContentHandler(handler);
        // A malformed body throws here, and the exception passes out through the calling service.
        xmlReader.parse(new InputSource(new ByteArrayInputStream(body)));
        return handler;
    }

    /**
     * The message to show for a failed call: the server's, or the generic one.
     */
    public static String errorMessage(String serverMessage) {
        return serverMessage != null ? serverMessage : I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO);
    }
}
