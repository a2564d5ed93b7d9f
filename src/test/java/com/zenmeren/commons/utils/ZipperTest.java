/*
 * Builds small zip files in a temporary folder and checks Zipper.unzip on them. Nested entries
 * must come out under a destination that did not exist yet. An entry whose name climbs out with
 * ../ must make unzip return false and write nothing outside the destination.
 */
package com.zenmeren.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Arguments alternate entry name and text, written as UTF-8; an odd count fails with an index
	 * error on the missing last text.
	 */
	private File zip(String... namesAndTexts) throws Exception {
		File zip = tmp.newFile();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				zos.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zos.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return zip;
	}

	@Test
	public void unpacksSubfolders() throws Exception {
		// out/new does not exist yet, so unzip must create the destination and its parent folders.
		File dest = new File(tmp.getRoot(), "out/new");
		assertTrue(new Zipper().unzip(zip("index.html", "root", "sub/deeper/page.txt", "inner"), dest));
		assertEquals("root", new String(IOUtils.readFile(new File(dest, "index.html")), StandardCharsets.UTF_8));
		assertEquals("inner", new String(IOUtils.readFile(new File(dest, "sub/deeper/page.txt")), StandardCharsets.UTF_8));
	}

	@Test
	public void refusesEntriesOutsideTheDestination() throws Exception {
		File dest = new File(tmp.getRoot(), "out");
		assertFalse(new Zipper().unzip(zip("../evil.txt", "x"), dest));
		// ../evil.txt resolved against out lands in the temporary root, which is where this checks
		// that no file appeared.
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
	}
}
