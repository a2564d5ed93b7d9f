/*
 * Trims a URL back to its directory by removing the query, the fragment and the last path segment.
 */
package com.zenmeren.commons.utils;

public class URLUtils {

	/**
	 * The URL without its last path segment, query and trailing slash:
	 * "http://h/a/library.xml?x=1" gives "http://h/a". A URL with no path is returned as it is.
	 */
	public static String getBaseUrl(String url) {
		if (url == null) {
			return null;
		}
		String base = url;
		int cut = base.indexOf('?');
		if (cut >= 0) {
			base = base.substring(0, cut);
		}
		cut = base.indexOf('#');
		if (cut >= 0) {
			base = base.substring(0, cut);
		}
		int schemeEnd = base.indexOf("://");
		int hostStart = schemeEnd < 0 ? 0 : schemeEnd + 3;
		int slash = base.lastIndexOf('/');
		if (slash < hostStart) {
			return base;
		}
		return base.substring(0, slash);
	}
}
