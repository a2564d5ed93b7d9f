/*
 * Describes where one library comes from and where its installed files live, and builds the parsed
 * Library and the downloaders that work on those files. createFromApplicationExtras derives an
 * instance from the manifest meta-data and the bundled assets. Instances then move between screens
 * through writeToParcel and CREATOR, which must keep the same field order. getCachedLibrary parses
 * the installed library.xml through a process-wide map keyed by file path, and parses again only
 * when the file's timestamp or size changes. processInitialLibraryPackage and
 * processInitialCatalog install the bundled copies, and the library install stages its XML in a
 * temporary file before refreshing that map.
 */
package com.zenmeren.cointeractiveviewer.model.library;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.downloader.catalog.BaseLibraryCatalogDownloader;
import com.zenmeren.cointeractiveviewer.downloader.catalog.LocalLibraryCatalogDownloader;
import com.zenmeren.cointeractiveviewer.downloader.catalog.RemoteLibraryCatalogDownloader;
import com.zenmeren.cointeractiveviewer.downloader.library.BaseLibraryDownloader;
import com.zenmeren.cointeractiveviewer.downloader.library.RemoteLibraryDownloader;
import com.zenmeren.commons.utils.FileUtils;
import com.zenmeren.commons.utils.IOUtils;
import com.zenmeren.commons.utils.ParcelableUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.zenmeren.commons.utils.Zipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Where and how one library is loaded: its id, the URL of its library XML, its CDS settings and
 * the copy bundled in the app's assets. It travels between screens as a Parcelable.
 *
 * Local files: {@code <app data dir>/libraries/<libraryId>/library.xml}, with the resources and
 * the catalogs beside it (see Library.getLocalDir / getLocalCatalogsDir).
 *
 * Bundled copy (only for the app's own library): {@code assets/initial/library.xml}, its resources
 * {@code assets/initial/resources.zip} and interactive catalogs
 * {@code assets/initial/catalogs/<catalogId>.zip}.
 */
public class LibraryLoadInfo implements Parcelable {

	/**
	 * Paths are relative to the assets root; createFromApplicationExtras probes them to set
	 * initialLibraryXML and initialLoadCatalog.
	 */
	private static final String INITIAL_LIBRARY_XML_ASSET = "initial/library.xml";
	private static final String INITIAL_RESOURCES_ASSET = "initial/resources.zip";
	private static final String INITIAL_CATALOGS_ASSET_DIR = "initial/catalogs";

	/**
	 * Parsed libraries by library.xml path, shared by every screen and service of the process, so
	 * that state set on a library (valid CDS ids, open folders, intelligent folder contents) is
	 * seen by all of them. An entry is parsed again when the file changes.
	 */
	private static final HashMap<String, CachedLibrary> cachedLibraries = new HashMap<String, CachedLibrary>();

	/**
	 * REMOTE unless a constructor, createFromApplicationExtras or readFromParcel sets another
	 * type; only the no-argument constructor leaves this default in place.
	 */
	private LibraryLoadInfoType type = LibraryLoadInfoType.REMOTE;
	private String libraryId;
	private String remotePath;
	private String cdsBaseUrl;
	private boolean cdsStrict;
	private boolean cdsUsesDefaultUsername;
	/**
	 * Holds an asset path, not file content; it stays null when the bundled library.xml asset is
	 * absent, and hasInitialLibraryXML and processInitialLibraryPackage test for that.
	 */
	private String initialLibraryXML;
	/**
	 * True when the bundled catalogs folder lists at least one entry; it does not say which
	 * catalogs are there, so processInitialCatalog still looks for each one.
	 */
	private boolean initialLoadCatalog;

	/**
	 * Used by CREATOR, which calls readFromParcel right after to fill every field.
	 */
	public LibraryLoadInfo() {
	}

	public LibraryLoadInfo(LibraryLoadInfoType type, String libraryId, String remotePath) {
		this.type = type;
		this.libraryId = libraryId;
		this.remotePath = remotePath;
	}

	/**
	 * The app's own library, from the manifest meta-data: LIBRARY_ID and LIBRARY_URL (the library
	 * XML); with CDS_BASE_URL and CDS_LIBRARY_ID both set, a CDS library with that id whose
	 * catalogs the CDS filters per user (CDS_USES_DEFAULT_USERNAME allows the anonymous user).
	 */
	public static LibraryLoadInfo createFromApplicationExtras(Context context) throws PackageManager.NameNotFoundException {
		// metaData is null when the manifest declares none; it is then replaced by an empty
		// Bundle, so every lookup below yields null or false.
		Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		if (metaData == null) {
			metaData = new Bundle();
		}
		// Starts as a REMOTE library; remotePath keeps LIBRARY_URL even when the CDS branch below
		// switches the type and replaces the id.
		LibraryLoadInfo result = new LibraryLoadInfo(LibraryLoadInfoType.REMOTE, metaData.getString("LIBRARY_ID"), metaData.getString("LIBRARY_URL"));
		String cdsBaseUrl = metaData.getString("CDS_BASE_URL");
		String cdsLibraryId = metaData.getString("CDS_LIBRARY_ID");
		// Both values must be non-empty, otherwise the library stays REMOTE with LIBRARY_ID. For
		// example, CDS_BASE_URL set and CDS_LIBRARY_ID missing gives a REMOTE library.
		if (!StringUtils.isEmpty(cdsBaseUrl) && !StringUtils.isEmpty(cdsLibraryId)) {
			result.type = LibraryLoadInfoType.CDS;
			result.libraryId = cdsLibraryId;
			result.cdsBaseUrl = cdsBaseUrl;
			// Bundle.getBoolean gives false for a missing key, so the anonymous user is off unless
			// the manifest turns it on.
			result.cdsUsesDefaultUsername = metaData.getBoolean("CDS_USES_DEFAULT_USERNAME");
		}
		if (assetExists(context, INITIAL_LIBRARY_XML_ASSET)) {
			result.initialLibraryXML = INITIAL_LIBRARY_XML_ASSET;
		}
		try {
			// An empty folder or a null listing gives false, and so does an IOException below.
			String[] catalogAssets = context.getAssets().list(INITIAL_CATALOGS_ASSET_DIR);
			result.initialLoadCatalog = catalogAssets != null && catalogAssets.length > 0;
		} catch (IOException e) {
			result.initialLoadCatalog = false;
		}
		return result;
	}

	/**
	 * Probes by opening and closing the stream; any IOException, a missing asset included, counts
	 * as absent.
	 */
	private static boolean assetExists(Context context, String assetPath) {
		try {
			context.getAssets().open(assetPath).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public LibraryLoadInfoType getType() {
		return type;
	}

	public String getLibraryId() {
		return libraryId;
	}

	/**
	 * URL of the library XML. Relative catalog and resource paths are resolved against its folder.
	 */
	public String getRemotePath() {
		return remotePath;
	}

	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	/**
	 * Base URL of the CDS web services for this library; null means the app's CDS_BASE_URL.
	 */
	public String getCdsBaseUrl() {
		return cdsBaseUrl;
	}

	public void setCdsBaseUrl(String cdsBaseUrl) {
		this.cdsBaseUrl = cdsBaseUrl;
	}

	public boolean useCDS() {
		return type == LibraryLoadInfoType.CDS || type == LibraryLoadInfoType.LOCAL_CDS;
	}

	/**
	 * Strict: the CDS serves the library itself, already filtered, so the app does not filter
	 * catalogs by the valid publication ids.
	 */
	public boolean isCdsStrict() {
		return cdsStrict;
	}

	public void setCdsStrict(boolean cdsStrict) {
		this.cdsStrict = cdsStrict;
	}

	public boolean isCdsUsesDefaultUsername() {
		return cdsUsesDefaultUsername;
	}

	public void setCdsUsesDefaultUsername(boolean cdsUsesDefaultUsername) {
		this.cdsUsesDefaultUsername = cdsUsesDefaultUsername;
	}

	/**
	 * Falls back to the cache dir when the application has no app data dir, so the location
	 * changes if getAppDataDir starts returning a folder. Example: libraryId "abc" gives
	 * <appDataDir>/libraries/abc.
	 */
	public File getLibraryLocalCacheBaseDir() {
		COInteractiveViewerApplication application = COInteractiveViewerApplication.getInstance();
		File appDataDir = application.getAppDataDir() != null ? application.getAppDataDir() : application.getCacheDir();
		return new File(new File(appDataDir, "libraries"), libraryId);
	}

	public File getLibraryXMLFile() {
		return new File(getLibraryLocalCacheBaseDir(), "library.xml");
	}

	/**
	 * Checks only that library.xml exists, not that it parses, so getCachedLibrary can still
	 * return null when this is true.
	 */
	public boolean hasCachedLibrary() {
		return getLibraryXMLFile().exists();
	}

	/**
	 * The installed library (library.xml), parsed once per version of the file; null when there is
	 * none or it does not parse. Intelligent folders come filled with their cached contents.
	 */
	public Library getCachedLibrary() {
		File libraryXMLFile = getLibraryXMLFile();
		// The whole check, parse and store runs under the map's lock, so concurrent callers get
		// the same Library instance, and parses of different libraries also wait on each other.
		synchronized (cachedLibraries) {
			// A deleted file drops its entry too, so a later install starts from a fresh parse.
			if (!libraryXMLFile.exists()) {
				cachedLibraries.remove(libraryXMLFile.getAbsolutePath());
				return null;
			}
			CachedLibrary cached = cachedLibraries.get(libraryXMLFile.getAbsolutePath());
			// A change in either lastModified or length triggers a new parse; the new Library
			// replaces the old one, so state set on the old object is not carried over.
			if (cached == null || cached.lastModified != libraryXMLFile.lastModified() || cached.length != libraryXMLFile.length()) {
				Library library = COInteractiveViewerApplication.getInstance().getInfoLibraryParser().parseLibraryDataWithLibraryLoadInfo(libraryXMLFile, this);
				// A failed parse stores nothing; an older entry stays in the map, but its stale
				// figures make every later call try to parse again.
				if (library == null) {
					return null;
				}
				// Filled before the entry is stored, so every caller gets the intelligent folders
				// with their contents.
				library.fillIntelligentFoldersFromCache();
				cached = new CachedLibrary(library, libraryXMLFile);
				cachedLibraries.put(libraryXMLFile.getAbsolutePath(), cached);
			}
			return cached.library;
		}
	}

	/**
	 * Forgets the parsed library, so that the next getCachedLibrary parses library.xml again (for
	 * instance in a newly chosen language).
	 */
	public void clearCacheInfo() {
		// Takes the same lock as getCachedLibrary, so an entry is never removed halfway through a
		// parse.
		synchronized (cachedLibraries) {
			cachedLibraries.remove(getLibraryXMLFile().getAbsolutePath());
		}
	}

	/**
	 * Asset path of the library XML bundled with the app, or null.
	 */
	public String getInitialLibraryXML() {
		return initialLibraryXML;
	}

	public boolean hasInitialLibraryXML() {
		return getInitialLibraryXML() != null;
	}

	public boolean hasInitialLoadCatalog() {
		return initialLoadCatalog;
	}

	/**
	 * Installs the bundled library: its XML becomes library.xml and its resources zip, if any, is
	 * unzipped into the library's resources folder. The library is then completely downloaded.
	 */
	public boolean processInitialLibraryPackage(Context context) {
		// Without a bundled XML there is nothing to install.
		if (initialLibraryXML == null) {
			return false;
		}
		// Locks the class, so installs of all libraries run one at a time; clearCacheInfo and
		// getCachedLibrary then take the cachedLibraries lock inside this one, always in that
		// order.
		synchronized (LibraryLoadInfo.class) {
			File libraryXMLFile = getLibraryXMLFile();
			// The XML goes to library.xml.tmp first and replaces library.xml only after it parses
			// and its resources unzip, so a failed install does not overwrite an existing
			// library.xml.
			File libraryXMLTmpFile = new File(libraryXMLFile.getAbsolutePath() + ".tmp");
			try {
				libraryXMLFile.getParentFile().mkdirs();
				IOUtils.copyStream(context.getAssets().open(initialLibraryXML), new FileOutputStream(libraryXMLTmpFile));
				// Parsing the temporary copy yields the Library whose getLocalDir is the unzip
				// target.
				Library library = COInteractiveViewerApplication.getInstance().getInfoLibraryParser().parseLibraryDataWithLibraryLoadInfo(libraryXMLTmpFile, this);
				if (library == null) {
					return false;
				}
				// A bundled resources zip is optional; when there is one and unzipping it fails,
				// the install stops before library.xml is replaced.
				if (assetExists(context, INITIAL_RESOURCES_ASSET) && !new Zipper().unzip(context.getAssets().open(INITIAL_RESOURCES_ASSET), library.getLocalDir())) {
					return false;
				}
				FileUtils.moveFile(libraryXMLTmpFile, libraryXMLFile);
				// Dropping the entry forces a new parse of the moved file, so the flag below is
				// set on the same Library object that later getCachedLibrary calls return, as long
				// as the file does not change again.
				clearCacheInfo();
				Library installed = getCachedLibrary();
				if (installed != null) {
					installed.setIsCompletelyDownloaded(true);
				}
				return installed != null;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * Installs the bundled copy of an interactive catalog, if the app has one, as if it had been
	 * downloaded. False when nothing is bundled for it or it cannot be installed.
	 */
	public boolean processInitialCatalog(Context context, LibraryCatalog catalog) {
		// Only interactive catalogs with an id are looked up; any other catalog returns false
		// without touching the assets.
		if (catalog == null || catalog.getCatalogId() == null
				|| !(CatalogType.INTERACTIVE.equals(catalog.getCatalogType()) || CatalogType.INTERACTIVE_PACKAGE.equals(catalog.getCatalogType()))) {
			return false;
		}
		InputStream catalogZip;
		try {
			// Example: catalog id 42 opens the asset initial/catalogs/42.zip; a missing asset
			// throws, which means nothing is bundled for that catalog.
			catalogZip = context.getAssets().open(String.format("%s/%s.zip", INITIAL_CATALOGS_ASSET_DIR, catalog.getCatalogId()));
		} catch (IOException e) {
			return false;
		}
		// The catalog's local base dir is created before the downloader receives the zip stream.
		catalog.getLocalBaseDir().mkdirs();
		boolean installed = getCatalogDownloaderForCatalog(catalog).processInteractiveFileInitialLoad(catalogZip);
		if (installed) {
			catalog.setIsDownloaded(true);
		}
		// True only when the downloader succeeds and the catalog then reports itself downloaded.
		return installed && catalog.isDownloaded();
	}

	/**
	 * A new downloader for this library on every call, since each caller sets its own listener.
	 */
	public BaseLibraryDownloader getLibraryDownloader() {
		// Always a RemoteLibraryDownloader, whatever the type, and bound to this instance.
		BaseLibraryDownloader downloader = new RemoteLibraryDownloader();
		downloader.setLibraryLoadInfo(this);
		return downloader;
	}

	/**
	 * A copying downloader for a catalog whose path is local, a remote one otherwise.
	 */
	public BaseLibraryCatalogDownloader getCatalogDownloaderForCatalog(LibraryCatalog catalog) {
		BaseLibraryCatalogDownloader downloader;
		// A null path goes to the remote downloader without isPathLocal being called.
		if (catalog.getPath() != null && catalog.isPathLocal()) {
			downloader = new LocalLibraryCatalogDownloader();
		} else {
			downloader = new RemoteLibraryCatalogDownloader();
		}
		downloader.setLibraryCatalog(catalog);
		downloader.setLibraryLoadInfo(this);
		return downloader;
	}

	/**
	 * The downloaded catalogs of the installed library, at every level, that the CDS allows.
	 */
	public ArrayList<LibraryCatalog> getDownloadedCatalogsAndValid() {
		ArrayList<LibraryCatalog> result = new ArrayList<LibraryCatalog>();
		// Reads through the parsed-library cache, so the list is empty, never null, when no
		// library is installed or it does not parse.
		Library library = getCachedLibrary();
		if (library != null) {
			for (LibraryCatalog catalog : library.getAllValidDescendantCatalogs()) {
				if (catalog.isDownloaded()) {
					result.add(catalog);
				}
			}
		}
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The enum is written by name, so readFromParcel's valueOf needs the same constant names
		// on both sides; every field must be read back in exactly this order.
		dest.writeString(type.name());
		dest.writeString(libraryId);
		dest.writeString(remotePath);
		dest.writeString(cdsBaseUrl);
		ParcelableUtils.encodeBoolean(dest, cdsStrict);
		ParcelableUtils.encodeBoolean(dest, cdsUsesDefaultUsername);
		dest.writeString(initialLibraryXML);
		ParcelableUtils.encodeBoolean(dest, initialLoadCatalog);
	}

	protected void readFromParcel(Parcel in) {
		// valueOf throws when the string is null or not a constant name.
		this.type = LibraryLoadInfoType.valueOf(in.readString());
		this.libraryId = in.readString();
		this.remotePath = in.readString();
		this.cdsBaseUrl = in.readString();
		this.cdsStrict = ParcelableUtils.decodeBoolean(in);
		this.cdsUsesDefaultUsername = ParcelableUtils.decodeBoolean(in);
		this.initialLibraryXML = in.readString();
		this.initialLoadCatalog = ParcelableUtils.decodeBoolean(in);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public LibraryLoadInfo createFromParcel(Parcel in) {
			LibraryLoadInfo libraryLoadInfo = new LibraryLoadInfo();
			libraryLoadInfo.readFromParcel(in);
			return libraryLoadInfo;
		}

		@Override
		public Object[] newArray(int size) {
			return new LibraryLoadInfo[size];
		}
	};

	/**
	 * Records the file's lastModified and length at parse time; getCachedLibrary compares them
	 * with the file on disk to detect a change.
	 */
	private static class CachedLibrary {
		private final Library library;
		private final long lastModified;
		private final long length;

		CachedLibrary(Library library, File file) {
			this.library = library;
			this.lastModified = file.lastModified();
			this.length = file.length();
		}
	}
}
