/*
 * Registers this device with a server. addDevice stores the URL and listener and starts a thread
 * that posts a form with the sync server's port, the local IP, the device model, a fixed device
 * type and the Android id. A 200 response, gunzipped when the server says so, is parsed as XML by
 * a SAX handler whose result chooses between deviceAdded and errorAddingDevice. Any other status,
 * or any exception, reports errorAddingDevice. Listener callbacks therefore arrive on the
 * background thread, not the caller's.
 */
package com.zenmeren.cointeractiveviewer.webservice.adddevice;

import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.syncserver.COInteractiveSyncServer;
import com.zenmeren.commons.utils.NetworkUtils;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class AddDeviceService {

	private IAddDeviceResultListener resultListener;
	private String serverUrl;

	/**
	 * Returns at once; the worker thread reads the fields when it runs doAddDevice.
	 */
	public void addDevice(String serverUrl, IAddDeviceResultListener resultListener) {
		this.serverUrl = serverUrl;
		this.resultListener = resultListener;
		Thread t = new Thread() {
			@Override
			public void run() {
				doAddDevice();
			}
		};

		t.start();
	}

	protected void doAddDevice() {
		HttpPost postAuth = new HttpPost(serverUrl);
		// A new client is made per call, and its connection manager is shut down in the finally
		// block so the connection is released on success and failure alike.
		DefaultHttpClient client = new DefaultHttpClient();

		try {

			COInteractiveSyncServer syncServer = COInteractiveViewerApplication.getInstance().getSyncServer();

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("PORT", String.format("%d", syncServer.getDefaultPort())));
			params.add(new BasicNameValuePair("IP", NetworkUtils.getLocalIpAddress()));
			params.add(new BasicNameValuePair("NAME", Build.MODEL));
			params.add(new BasicNameValuePair("DEVICETYPE", "ANDROID"));
			params.add(new BasicNameValuePair("DEVICEID", COInteractiveViewerApplication.getInstance().getAndroidId()));


			postAuth.setEntity(new UrlEncodedFormEntity(params));

			// Adds a gzip Accept-Encoding header; the response is decompressed below only when
			// Content-Encoding confirms gzip.
			AndroidHttpClient.modifyRequestToAcceptGzipResponse(postAuth);

			HttpResponse response = client.execute(postAuth);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				InputStream is;

				Header contentEncoding = response.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					is = AndroidHttpClient.getUngzippedContent(response.getEntity());
				} else {
					is = response.getEntity().getContent();
				}

				// parseResult returns null when parsing fails, so result.isSuccess() then throws
				// and the catch block reports errorAddingDevice.
				AddDeviceResult result = parseResult(is);
				if (result.isSuccess()) {
					this.resultListener.deviceAdded();
				} else {
					this.resultListener.errorAddingDevice();
				}


			} else {
				this.resultListener.errorAddingDevice();
			}


		} catch (Exception e) {
			e.printStackTrace();
			this.resultListener.errorAddingDevice();
		} finally {
			client.getConnectionManager().shutdown();
		}


	}


	private AddDeviceResult parseResult(InputStream is) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);

		SAXParser sp = null;
		XMLReader xr = null;
		AddDeviceResult result = null;

		try {
			sp = spf.newSAXParser();
			xr = sp.getXMLReader();
			// External entities are never resolved
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// An empty InputSource makes any external entity reference resolve to no
					// content instead of being fetched.
					return new InputSource(new StringReader(""));
				}
			});
			AddDeviceServiceParser parser = new AddDeviceServiceParser();
			xr.setContentHandler(parser);

			InputSource inputSource = new InputSource(is);

			xr.parse(inputSource);

			result = parser.getResult();
		} catch (Exception e) {
			e.printStackTrace();

		}

		return result;
	}


}
