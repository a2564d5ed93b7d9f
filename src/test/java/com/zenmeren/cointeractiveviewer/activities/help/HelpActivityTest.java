/*
 * Checks how HelpActivity picks its info images. helpFor writes a minimal library XML straight to
 * the file the load info points at and starts the activity on it, so no download is involved. In
 * portrait the view flow gets the vertical images and shows its indicator. With no images the flow
 * is empty, the placeholder image is shown and the indicator is made invisible rather than gone.
 * The application's sync server is stopped after each test.
 */
package com.zenmeren.cointeractiveviewer.activities.help;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfoType;
import com.zenmeren.genericviewflow.ViewFlow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	@After
	public void stopSyncServer() {
		COInteractiveViewerApplication.getInstance().getSyncServer().stop();
	}

	private static HelpActivity helpFor(String libraryId, String visualTemplate) throws Exception {
		// A remote load info with a null URL; only its local XML path is used here.
		LibraryLoadInfo info = new LibraryLoadInfo(LibraryLoadInfoType.REMOTE, libraryId, null);
		File xml = info.getLibraryXMLFile();
		xml.getParentFile().mkdirs();
		// The XML holds the id, version 1 and whatever visual template text the caller passes,
		// which may be empty.
		Files.write(xml.toPath(), ("<library><libraryId>" + libraryId + "</libraryId><version>1</version>" + visualTemplate + "</library>").getBytes(StandardCharsets.UTF_8));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("EXTRA_LIBRARY_LOAD_INFO", info);
		return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
	}

	/**
	 * The port qualifier forces portrait, so the two vertical images count and the single
	 * horizontal image is ignored.
	 */
	@Test
	@Config(qualifiers = "port")
	public void showsTheInfoImagesOfTheOrientationOrThePlaceholder() throws Exception {
		HelpActivity help = helpFor("help", "<visualTemplate><horizontalLibraryInfoImage>h.png</horizontalLibraryInfoImage>"
				+ "<verticalLibraryInfoImage>v1.png</verticalLibraryInfoImage><verticalLibraryInfoImage>v2.png</verticalLibraryInfoImage></visualTemplate>");
		assertEquals(2, ((ViewFlow) help.findViewById(R.id.help_viewflow)).getAdapter().getCount());
		assertEquals(View.VISIBLE, help.findViewById(R.id.help_viewflow_indicator).getVisibility());
		assertEquals(View.GONE, help.findViewById(R.id.help_viewflow_default_image).getVisibility());

		// A second library id gets its own XML file, so this activity sees no visual template at
		// all.
		HelpActivity empty = helpFor("nohelp", "");
		assertEquals(0, ((ViewFlow) empty.findViewById(R.id.help_viewflow)).getAdapter().getCount());
		assertEquals(View.VISIBLE, empty.findViewById(R.id.help_viewflow_default_image).getVisibility());
		assertEquals(View.INVISIBLE, empty.findViewById(R.id.help_viewflow_indicator).getVisibility());
	}
}
