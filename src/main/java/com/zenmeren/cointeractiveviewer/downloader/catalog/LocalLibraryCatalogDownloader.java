/*
 * Handles catalogs that are already on the device. startDownload spawns a thread that reports a
 * start with one item. Interactive catalogs then go to processInteractiveFileOrDirectory; any
 * other catalog is a single file copied to its local location. Each path ends with finished or
 * error on the listener, and the source is never deleted.
 */
package com.zenmeren.cointeractiveviewer.downloader.catalog;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.model.library.CatalogType;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class LocalLibraryCatalogDownloader extends BaseLibraryCatalogDownloader {
	
	/**
	 * Left empty, so a started copy cannot be aborted.
	 */
	@Override
	public void stopDownload() {
	}

	@Override
	public void startDownload() {
		//Si se trata de un fichero simplemente copiará el fichero
		Thread t = new Thread() {
	        public void run() {
	        	if (getDownloadListener() != null) {
    				getDownloadListener().catalogDownloadStarted(getLibraryCatalog(), 1);
    			}		        	
	        	// INTERACTIVE and INTERACTIVE_PACKAGE catalogs go through the base class, which
	        	// unzips the file or copies its folder and reports to the listener itself.
	        	if (getLibraryCatalog().getCatalogType().equals(CatalogType.INTERACTIVE) || getLibraryCatalog().getCatalogType().equals(CatalogType.INTERACTIVE_PACKAGE)) {
	        		//Se procesará el fichero o directorio interactivo.
	        		processInteractiveFileOrDirectory(new File(getLibraryCatalog().getPath()));
	        	} else {
	        	
		        	File destFile = getLibraryCatalog().getLocalFile();
		        	File srcFile = new File(getLibraryCatalog().getPath());
		        	if (srcFile.exists()) {
			        	// Passes when the destination is absent or was deleted. An existing file
			        	// that cannot be deleted ends with the _1_ error message.
			        	if ((destFile.exists() && destFile.delete()) || !destFile.exists()) {
			        		File destFileDir = destFile.getParentFile();
			        		// The second exists() accepts a directory that exists even though
			        		// mkdirs returned false. If neither check passes, the _2_ error
			        		// message is reported.
			        		if (destFileDir.exists() || destFileDir.mkdirs() || destFileDir.exists()) {
			        			
			        			
				        		//Copiar el fichero
				        		try {
									// Any IOException from the copy is reported as an unexpected
									// error instead of finished.
									FileUtils.copyFile(srcFile, destFile);
									if (downloadListener!=null) {
										downloadListener.catalogDownloadFinished(getLibraryCatalog());
									}
								} catch (IOException e) {
									if (downloadListener!=null) {
										downloadListener.catalogDownloadError(getLibraryCatalog(), I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO));
									}
									
								}
			        		} else {
			        			if (getDownloadListener() != null) {
					    				getDownloadListener().catalogDownloadError(getLibraryCatalog(), I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO_2_AL_PROCESAR_EL_CATALOGO));
					    			}
			        		}
			        	} else {
			        		if (getDownloadListener() != null) {
			    				getDownloadListener().catalogDownloadError(getLibraryCatalog(), I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO_1_AL_PROCESAR_EL_CATALOGO));
			    			}
			        	}
			        	
		        	} else {
		        		if (getDownloadListener() != null) {
		    				getDownloadListener().catalogDownloadError(getLibraryCatalog(), I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO_4_AL_PROCESAR_EL_CATALOGO));
		    			}
		        		
		        	}
	        	}
	        	
	        }
	    };
    
	    t.start();
		
	}

	/**
	 * Returns true without deleting, so after unzipping, the base class leaves the local source
	 * archive in place.
	 */
	@Override
	public boolean removeInteractiveFileAfterSuccess(File fileOrFolder) {
		//No se elimina el fichero local, ya que es el original
		return true;
	}

}
