/*
 * calculateSize starts a new thread per call and returns at once. On it, requestSizes builds the
 * form, posts it, reads the whole reply into memory and parses it with SAX into a URL-to-size map,
 * and run then writes each size into its item and sums them. Exactly one listener method runs per
 * call, on that thread. Any exception, from the network, the XML or a bad number, becomes
 * errorCalculatingSizes with the same item list.
 */
package com.zenmeren.commons.downloader.size;

import com.zenmeren.commons.downloader.FileDownloadItem;
import com.zenmeren.commons.utils.IOUtils;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

/**
 * Asks a size service for the sizes of several files in one call, on its own thread. The request is
 * a form POST with one "url" field per item; the answer is
 * {@code <files><file url="http://..." size="1234"/>...</files>}. Every item gets the size answered
 * for its URL (0 when none), and the listener the total.
 */
public class FileDownloaderSizeService {

	private final String serviceUrl;
	private final IFileDownloaderSizeServiceListener listener;

	public FileDownloaderSizeService(String serviceUrl, IFileDownloaderSizeServiceListener listener) {
		this.serviceUrl = serviceUrl;
		this.listener = listener;
	}

	public void calculateSize(final ArrayList<FileDownloadItem> downloadItems) {
		// A plain thread per call, not a pool, so several calls can run at once.
		new Thread() {
			@Override
			public void run() {
				try {
					HashMap<String, Long> sizeByUrl = requestSizes(downloadItems);
					HashMap<FileDownloadItem, Long> sizeByItem = new HashMap<FileDownloadItem, Long>();
					long total = 0;
					for (FileDownloadItem item : downloadItems) {
						// Lookup uses the exact URL string sent; an answer that writes the URL
						// differently leaves that item at 0.
						Long size = sizeByUrl.get(item.getUrl());
						// A missing answer gives null, which sets the size to 0 even when one was
						// known before.
						item.setSize(size);
						// Keys compare by identity, so two items with the same URL are separate
						// entries.
						sizeByItem.put(item, item.getSize());
						total += item.getSize();
					}
					listener.successCalculatingSizes(FileDownloaderSizeService.this, total, sizeByItem);
				} catch (Exception e) {
					// The message may be null, as for a NullPointerException.
					listener.errorCalculatingSizes(FileDownloaderSizeService.this, e.getMessage(), downloadItems);
				}
			}
		}.start();
	}

	private HashMap<String, Long> requestSizes(ArrayList<FileDownloadItem> downloadItems) throws Exception {
		StringBuilder form = new StringBuilder();
		for (FileDownloadItem item : downloadItems) {
			// Repeated url fields, each form-encoded ("a b" becomes "a+b"); two items give
			// "url=...&url=...".
			form.append(form.length() == 0 ? "" : "&").append("url=").append(URLEncoder.encode(item.getUrl(), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
		byte[] answer;
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = connection.getOutputStream();
			os.write(form.toString().getBytes("UTF-8"));
			os.close();
			// The status is read again only to build the message.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + serviceUrl);
			}
			// The body is read in full before disconnect, so parsing needs no open connection.
			answer = IOUtils.getByteArray(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
		final HashMap<String, Long> sizeByUrl = new HashMap<String, Long>();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness fills localName, which the file test below compares.
		factory.setNamespaceAware(true);
		try {
			// External entities are switched off so the parser does not fetch other resources; a
			// parser that rejects these features still parses with its defaults.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ignored) {
			// not supported by this parser
		}
		factory.newSAXParser().parse(new InputSource(new ByteArrayInputStream(answer)), new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				String url = attributes.getValue("url");
				String size = attributes.getValue("size");
				// A URL answered twice keeps the last size; a non-numeric size throws
				// NumberFormatException out of parse and fails the whole call.
				if ("file".equals(localName) && url != null && size != null) {
					sizeByUrl.put(url, Long.parseLong(size.trim()));
				}
			}
		});
		return sizeByUrl;
	}
}
