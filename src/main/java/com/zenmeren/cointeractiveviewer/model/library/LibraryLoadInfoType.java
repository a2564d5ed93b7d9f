/*
 * LibraryLoadInfo.useCDS treats CDS and LOCAL_CDS as CDS libraries and the other two types as not.
 */
package com.zenmeren.cointeractiveviewer.model.library;

/**
 * Where a library comes from: a remote library XML, a remote library filtered by the CDS, or a
 * library shared through files or a local CDS (these two report item counts while loading).
 */
public enum LibraryLoadInfoType {
	REMOTE, CDS, FILE_SHARING, LOCAL_CDS
}
