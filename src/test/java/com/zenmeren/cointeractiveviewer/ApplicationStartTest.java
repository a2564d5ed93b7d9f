package com.zenmeren.cointeractiveviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenmeren.cointeractiveviewer.activities.library.LibraryMenuActivity;
import com.zenmeren.cointeractiveviewer.activities.splash.BaseSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

	@Test
	public void manifestApplicationStartsTheLauncherActivityThenTheLibrary() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof COInteractiveViewerDefaultApplication);
		BaseSplashActivity splash = Robolectric.buildActivity(BaseSplashActivity.class).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LibraryMenuActivity.class.getName(), next.getComponent().getClassName());
	}
}
