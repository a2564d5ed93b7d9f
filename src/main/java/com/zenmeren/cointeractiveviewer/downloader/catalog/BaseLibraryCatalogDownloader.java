package com.zenmeren.cointeractiveviewer.downloader.catalog;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageWebZipItem;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;
import com.zenmeren.cointeractiveviewer.parser.sax.WebZipsSaxParser;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.FileUtils;
import com.zenmeren.commons.utils.Zipper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Subclasses fetch a catalog in startDownload and report through downloadListener. libraryCatalog
 * must be set before any process method runs.
 */
public abstract class BaseLibraryCatalogDownloader {

	 private LibraryCatalog libraryCatalog;
	 protected ILibraryCatalogDownloaderListener downloadListener;
	 private LibraryLoadInfo libraryLoadInfo;
	 private boolean isDownloading;
	 
	public LibraryCatalog getLibraryCatalog() {
		return libraryCatalog;
	}
	public void setLibraryCatalog(LibraryCatalog libraryCatalog) {
		this.libraryCatalog = libraryCatalog;
	}
	public ILibraryCatalogDownloaderListener getDownloadListener() {
		return downloadListener;
	}
	public void setDownloadListener(ILibraryCatalogDownloaderListener downloadListener) {
		this.downloadListener = downloadListener;
	}
	public LibraryLoadInfo getLibraryLoadInfo() {
		return libraryLoadInfo;
	}
	public void setLibraryLoadInfo(LibraryLoadInfo libraryLoadInfo) {
		this.libraryLoadInfo = libraryLoadInfo;
	}
	 
	/**
	 * Indica si se está descargando actualmente el catálogo o no con este
	 * downloader
	 */
	public boolean isDownloading() {
		return isDownloading;
	}

	protected void setDownloading(boolean isDownloading) {
		this.isDownloading = isDownloading;
	}
	 
	/**
	 * Procesar el fichero interactivo ya descargado y descomprimirlo así como descomprimir
	 * los webzips que hubiera dentro
	 * @param fileOrFolder
	 */
	public boolean processInteractiveFileOrDirectory(File fileOrFolder) {
		// Compressed resources are unzipped from fileOrFolder, which is then removed unless the
		// downloader keeps it. Otherwise the whole folder containing fileOrFolder is copied. Either
		// way the listener hears finished or error, and the return value repeats that outcome.
		boolean success = false;
		File libraryCatalogBaseDir = libraryCatalog.getLocalBaseDir();
		if (!libraryCatalogBaseDir.exists()) {
			libraryCatalogBaseDir.mkdirs();
		}
		 
		if (this.getLibraryCatalog().getLibrary().isCompressedResources()) {
			Zipper zipper = new Zipper();
			if (!zipper.unzip(fileOrFolder, libraryCatalogBaseDir)) {
				if (downloadListener != null) {
					downloadListener.catalogDownloadError(libraryCatalog, I18nUtils.getTranslatedResource(R.string.TR_ERROR_AL_LEER_EL_FICHERO_LOCAL));
				}
			} else {			 
				removeInteractiveFileAfterSuccess(fileOrFolder);
				// Web zips are unpacked before reporting finished, so the catalog is complete when
				// the listener reacts.
				processWebZipPaths();
				if (downloadListener != null) {
					downloadListener.catalogDownloadFinished(libraryCatalog);
				}
				success = true;
			}
		} else {
			File interactiveFileFolder = fileOrFolder.getParentFile();
			try {
				FileUtils.copyDirectory(interactiveFileFolder, libraryCatalogBaseDir, null, true);
				processWebZipPaths();				
				if (downloadListener != null) {
					downloadListener.catalogDownloadFinished(libraryCatalog);
				}
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
				if (downloadListener != null) {
					downloadListener.catalogDownloadError(libraryCatalog, I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO));
				}
			} 
		}
		
		return success;
	 
	}
	
	/**
	 * Procesar todas los webzips que hubiera en el catalogo
	 * e intentar descomprimir los que ya estén descargados.
	 */
	protected void processWebZipPaths() {
		// Any error here is dropped, so a failure with web zips never turns a finished catalog
		// into an error.
		try {
			WebZipsSaxParser webZipsParser = new WebZipsSaxParser();
			ArrayList<String> webZipPaths = webZipsParser.parseDownloadableResources(new FileInputStream(libraryCatalog.getInteractiveCatalogXMLFile()));
			for (String webZipPath : webZipPaths) {
				PageWebZipItem pageWebZipItem = new PageWebZipItem();
				pageWebZipItem.setZipPath(new File(CatalogParserUtils.processLocalPathInCatalog(webZipPath, libraryCatalog)));
				pageWebZipItem.unzipIfNotExists();
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Descomprimir el fichero interactivo en el directorio del catálogo.
	 * Usado para el caso de la carga inicial de biblioteca, donde
	 * el inputstream vendrá de un recurso local (e.g. assets)
	 * @param inputStream
	 */
	public boolean processInteractiveFileInitialLoad(InputStream inputStream) {
		// Unlike processInteractiveFileOrDirectory, this neither creates the base directory nor
		// notifies the listener. The caller reads the boolean.
		File libraryCatalogBaseDir = libraryCatalog.getLocalBaseDir();		 
		Zipper zipper = new Zipper();
		return zipper.unzip(inputStream, libraryCatalogBaseDir);
	 
	}
	/**
	 * Borrar el fichero interactivo después de su descarga. Es posible que el downloader indique que el fichero no se debe borrar
	 * @param fileOrFolder
	 */
	public boolean removeInteractiveFileAfterSuccess(File fileOrFolder) {
		// File.delete fails on a non-empty directory and returns false then. Subclasses may
		// override this to keep the file.
		return fileOrFolder.delete();
	}
	 
	/**
	 * Este método será el encargado de descargar el catálogo.
	 * Deberá tratar los errores y llamar a los diferentes métodos de {@link ILibraryCatalogDownloaderListener}
	 */
	public abstract void startDownload();
	 
	/**
	 * Abortar la descarga 
	 */
	public abstract void stopDownload();
	
}
