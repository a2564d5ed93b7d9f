// Stand-in for android.net.http.AndroidHttpClient (gone from the platform since API 23): only the two
// static gzip helpers the app calls, over Apache HttpClient 4.x.
package android.net.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public final class AndroidHttpClient {

	private AndroidHttpClient() {
	}

	/**
	 * Adds "Accept-Encoding: gzip" to the request.
	 */
	public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
		request.addHeader("Accept-Encoding", "gzip");
	}

	/**
	 * The entity's content, ungzipped when its Content-Encoding is gzip; null when it has no content.
	 */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream content = entity.getContent();
		if (content == null) {
			return null;
		}
		Header encoding = entity.getContentEncoding();
		// The encoding is matched here whatever its case, unlike Android's AndroidHttpClient,
		// which looks for lower-case gzip only.
		if (encoding != null && encoding.getValue() != null && encoding.getValue().toLowerCase(Locale.ROOT).contains("gzip")) {
			return new GZIPInputStream(content);
		}
		return content;
	}
}
