/*
 * The two phases share the libraryNew field. After fetching the XML, a subclass calls
 * processLibraryData, which compares it with libraryOld and stores any new library. Later the
 * fetched resources zip goes to processResourcesFile, which unzips it into that stored library's
 * folder. The subclasses set the downloading flag, and the unzip thread clears it.
 */
package com.zenmeren.cointeractiveviewer.downloader.library;

import android.os.Handler;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.Zipper;

import java.io.File;

/**
 * Fetches the newest library XML, decides whether it brings new information and then downloads
 * the library resources. Subclasses fetch; this class judges the fetched XML and installs a
 * resources zip. Results go to the listener, on any thread.
 */
public abstract class BaseLibraryDownloader {

	private LibraryLoadInfo libraryLoadInfo;
	private ILibraryDownloaderListener downloaderListener;
	/**
	 * Volatile because the unzip thread clears it while other threads read isDownloading.
	 */
	private volatile boolean downloading;
	private Library libraryOld;
	private Library libraryNew;

	/**
	 * Fetches the library XML in the background; the handler's thread starts the work.
	 */
	public abstract void startDownload(Handler handler);

	public abstract void stopDownload();

	/**
	 * Downloads the resources of a library that libraryNewInfoFound reported.
	 */
	public abstract void startDownloadLibraryResources(Library library);

	public boolean isDownloading() {
		return downloading;
	}

	protected void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}

	public ILibraryDownloaderListener getDownloaderListener() {
		return downloaderListener;
	}

	public void setDownloaderListener(ILibraryDownloaderListener downloaderListener) {
		this.downloaderListener = downloaderListener;
	}

	public LibraryLoadInfo getLibraryLoadInfo() {
		return libraryLoadInfo;
	}

	public void setLibraryLoadInfo(LibraryLoadInfo libraryLoadInfo) {
		this.libraryLoadInfo = libraryLoadInfo;
	}

	/**
	 * The library the new one is compared with: the one set by the caller, the last new one found
	 * by this downloader, or else the installed one.
	 */
	public Library getLibraryOld() {
		return libraryOld;
	}

	public void setLibraryOld(Library libraryOld) {
		this.libraryOld = libraryOld;
	}

	public Library getLibraryNew() {
		return libraryNew;
	}

	public void setLibraryNew(Library libraryNew) {
		this.libraryNew = libraryNew;
	}

	/**
	 * Judges a fetched library XML. Unparsable: libraryErrorRetrievingNewInfo and false (the
	 * installed library.xml stays). Same version as the old library, which is completely
	 * downloaded: libraryNoNewInfoFound. Otherwise libraryNewInfoFound with the new library, so an
	 * interrupted resources download resumes at the next check. A library that needs a newer app
	 * is reported first with libraryAppUpdateNeeded, as advice only. True (new information) means
	 * the file becomes the installed library.xml; otherwise that file is left as it was.
	 */
	protected boolean processLibraryData(File libraryXMLFile) {
		// A null result is the only failure this method tests for.
		Library newLibrary = COInteractiveViewerApplication.getInstance().getInfoLibraryParser().parseLibraryDataWithLibraryLoadInfo(libraryXMLFile, libraryLoadInfo);
		if (newLibrary == null) {
			if (downloaderListener != null) {
				downloaderListener.libraryErrorRetrievingNewInfo();
			}
			return false;
		}
		// Filled only once: a libraryOld already set, by the caller or by an earlier call, is
		// kept.
		if (libraryOld == null) {
			libraryOld = libraryLoadInfo.getCachedLibrary();
		}
		// Sent before the version test, so it fires even when no new information is found.
		if (newLibrary.updateAppNeeded() && downloaderListener != null) {
			downloaderListener.libraryAppUpdateNeeded(newLibrary);
		}
		// Worked cases: old version 3, completely downloaded, and new 3 give no new info; old 3
		// not completely downloaded and new 3 give new info, so the resources are fetched again;
		// two null versions count as equal, null against 3 as different.
		String oldVersion = libraryOld != null ? libraryOld.getVersion() : null;
		if (libraryOld != null && libraryOld.isCompletelyDownloaded()
				&& (oldVersion == null ? newLibrary.getVersion() == null : oldVersion.equals(newLibrary.getVersion()))) {
			if (downloaderListener != null) {
				downloaderListener.libraryNoNewInfoFound();
			}
			return false;
		}
		// Set before the listener runs, so a listener that starts the resources download finds
		// libraryNew in place.
		setLibraryNew(newLibrary);
		if (downloaderListener != null) {
			downloaderListener.libraryNewInfoFound(newLibrary);
		}
		return true;
	}

	/**
	 * Unzips the downloaded resources zip of the new library into its resources folder, on a
	 * thread of its own, then reports libraryDownloadFinished or libraryDownloadError. The zip is
	 * kept: with its checksum it spares the download next time.
	 */
	protected void processResourcesFile(final File resourcesFile) {
		// The unzip runs on a new thread per call, and the listener hears the result on that
		// thread.
		new Thread() {
			@Override
			public void run() {
				Library library = getLibraryNew();
				// Reads libraryNew when the thread runs, so the new library must have been stored
				// by then.
				boolean unzipped = new Zipper().unzip(resourcesFile, library.getLocalDir());
				// Cleared before the callback, on success and on failure, so a listener that calls
				// isDownloading sees false.
				setDownloading(false);
				if (downloaderListener != null) {
					if (unzipped) {
						downloaderListener.libraryDownloadFinished(library);
					} else {
						downloaderListener.libraryDownloadError(I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO));
					}
				}
			}
		}.start();
	}
}
