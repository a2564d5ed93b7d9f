/*
 * Plugs into the Universal Image Loader disk cache, which calls generate to get the file name of
 * each image URI it stores.
 */
package com.zenmeren.cointeractiveviewer;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.zenmeren.commons.utils.MD5Utils;

/**
 * Names the image loader's cached files: the MD5 of the image URI, always the same for one URI and
 * safe on any file system.
 */
public class COIImageLoaderFileNameGenerator implements FileNameGenerator {

	@Override
	public String generate(String imageUri) {
		return MD5Utils.calculateMD5(imageUri);
	}
}
