package com.zenmeren.cointeractiveviewer.model.pageitem;

import com.zenmeren.commons.utils.FileUtils;
import com.zenmeren.commons.utils.IOUtils;
import com.zenmeren.commons.utils.Zipper;

import java.io.File;
import java.io.IOException;

public class PageWebZipItem extends BasePageItem {
	
	private File zipPath;	
	private boolean autoAdaptSize;

	public File getZipPath() {
		return zipPath;
	}
	public void setZipPath(File zipPath) {
		this.zipPath = zipPath;
	}
	
	/**
	 * An existing directory is left as it is. A failed extraction removes the directory again, so
	 * a later call retries it, and returns false.
	 */
	public boolean unzipIfNotExists() {
	
		File fileUnzip = getUnzipBaseDir();
		if (!fileUnzip.exists() && !unzip()) {
			FileUtils.deleteDirectory(fileUnzip, true);
			return false;
		}
		return true;
	}
	
	public boolean unzip() {
		Zipper zippy = new Zipper();	
		if (!getUnzipBaseDir().exists()) {
			getUnzipBaseDir().mkdirs();
		}
		return zippy.unzip(zipPath, getUnzipBaseDir());
	}
	
	/**
	 * zipPath must be set. Extraction goes next to the archive: /x/a.zip becomes /x/a.zip_zip.
	 */
	public File getUnzipBaseDir() {
		return new File(String.format("%s_zip", getZipPath().getAbsolutePath()));
	}
	/**
	 * @return the autoAdaptSize
	 */
	public boolean isAutoAdaptSize() {
		return autoAdaptSize;
	}
	/**
	 * @param autoAdaptSize the autoAdaptSize to set
	 */
	public void setAutoAdaptSize(boolean autoAdaptSize) {
		this.autoAdaptSize = autoAdaptSize;
	}
	
	/**
	 * Picks the launcher in this order: index.html, index.htm, the first .html file, then the
	 * first .htm file. Only the top directory is searched, in listFiles order, which is
	 * unspecified. Returns null when nothing matches or the directory cannot be listed.
	 */
	public File getHtmlIndexFile() {
		try {
			// Buscamos el index.html o primer html que encontremos
			File fileUnzip = getUnzipBaseDir();
			if (fileUnzip == null) {
				return null;
			}

			// Primero buscamos index.html, si hay, este es el lanzador
			File fileUrl = new File(fileUnzip, "index.html");
			if (fileUrl.exists()) {
				return fileUrl;
			}

			// Después buscamos index.htm, si hay, este es el lanzador
			fileUrl = new File(fileUnzip, "index.htm");
			if (fileUrl.exists()) {
				return fileUrl;
			} else {
				// Si no encontramos ninguno, devolvemos el primer html que
				// veamos
				if (fileUnzip.listFiles() == null) {
					return null;
				}

				for (File file : fileUnzip.listFiles()) {
					if (file.getName().endsWith(".html")) {
						return (file);
					}
				}
				for (File file : fileUnzip.listFiles()) {
					if (file.getName().endsWith(".htm")) {
						return (file);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Only ever turns autoAdaptSize on, and only when the text name="viewport" content="width
	 * appears exactly like that. Read errors leave the flag unchanged.
	 */
	public void setAutoAdaptWithIndexFile() {
		
		File index = getHtmlIndexFile();
		if ((index != null) && index.exists()) {
			try {
				String indexData = new String(IOUtils.readFile(index));
				if (indexData.contains("name=\"viewport\" content=\"width")) {
					this.autoAdaptSize = true;
				}
			} catch (IOException e) {}
		}
		
	}
			
}
