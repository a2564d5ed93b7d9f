/*
 * Stream helpers built on one copy loop. getByteArray and readFile both go through copyStream, so
 * each of them closes every stream it is handed, even when an error occurs. closeQuietly swallows
 * close errors, so cleanup in a finally block never replaces the exception that was already
 * thrown.
 */
package com.zenmeren.commons.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

	private static final int BUFFER_SIZE = 16 * 1024;

	/**
	 * Copies the whole input into the output, then closes both streams (also on error).
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			// The value -1 marks the end of the stream, and only the count actually read is
			// written out.
			while ((read = is.read(buffer)) != -1) {
				os.write(buffer, 0, read);
			}
			os.flush();
		} finally {
			closeQuietly(is);
			closeQuietly(os);
		}
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] getByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		copyStream(is, bos);
		return bos.toByteArray();
	}

	public static byte[] readFile(File file) throws IOException {
		// copyStream closes the FileInputStream. A file that cannot be opened throws from the
		// constructor before any stream exists.
		return getByteArray(new FileInputStream(file));
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
