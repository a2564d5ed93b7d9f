/*
 * Runs the app's launch path under Robolectric as a manual tool. The runner first swaps in a
 * repacked manifest when -Dlaunch.mode is set. start() then brings up the stub content server,
 * registers every manifest service through hostServices, and follows the chain of activities from
 * the launcher intent. For each screen, settle pumps the looper, turns the device on orientation
 * requests, feeds queued service starts to the hosted controllers and returns the next activity
 * intent, after which draw writes the decor view to a PNG. hostServices must run before any
 * activity starts, because settle reads the services map and startId it fills.
 */
package com.zenmeren.cointeractiveviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipFile;

import stubs.contentserver.ContentServer;

/**
 * Starts the app under Robolectric in the launch mode of -Dlaunch.mode (LIBRARY, CATALOG,
 * LIBRARY_MENU; default: the manifest's), with the content server of stubs/ on the port of the
 * manifest's LIBRARY_URL. The mode reaches the app through a copy of the manifest that differs only
 * in LAUNCH_MODE. Each screen reached is followed to the next one it starts (services of the manifest
 * are bound and started, and a requested orientation turns the screen, as Android would); each is
 * printed and drawn to target/screens/&lt;mode&gt;-&lt;n&gt;-&lt;class&gt;.png.
 * Run: {@code mvn -o -q test -Dtest=StartApp -Dlaunch.mode=CATALOG}. Not part of the test suite
 * (surefire's default includes do not match its name).
 */
@RunWith(StartApp.ManifestLaunchModeRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * Caps the followed chain, so screens that keep starting each other still end the run; at most
	 * four PNGs are written.
	 */
	private static final int MAX_SCREENS = 4;
	/**
	 * Upper bound on each settle call, walked in 100 ms steps: 8000 gives at most 80 rounds of
	 * idling and sleeping.
	 */
	private static final long SETTLE_MILLIS = 8000;

	/**
	 * Controllers keyed by the manifest's class name, filled by hostServices and looked up by
	 * settle; every service the app starts is expected to be listed here.
	 */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * Pre-incremented in settle, so the first start command gets id 1 and ids keep counting across
	 * all screens of the run.
	 */
	private static int startId;

	@Test
	public void start() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// The server listens on the port of LIBRARY_URL, so the app's own requests reach it
		// without any change to the setting.
		String libraryUrl = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("LIBRARY_URL");
		String mode = COInteractiveViewerApplication.getInstance().getLaunchMode();
		System.out.println("Launch mode " + mode + ", content server " + ContentServer.start(new java.net.URL(libraryUrl).getPort()));
		File screens = new File("target/screens");
		// The path is relative to the working directory; mkdirs also returns false when the
		// directory already exists, so its result is not checked.
		screens.mkdirs();
		try {
			// Registered before the first activity, so bindService calls made during its setup
			// already find a binder.
			hostServices(application);
			// A null launcher intent skips the loop and draws no screen.
			Intent next = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
			for (int n = 1; next != null && n <= MAX_SCREENS; n++) {
				// asSubclass throws if the started component is not an Activity.
				Class<? extends Activity> activityClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				// setup() carries the activity through create, start, resume and visible, so the
				// screen is laid out before settle polls it.
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, next).setup();
				Activity activity = controller.get();
				// A null result ends the loop once this screen is drawn.
				next = settle(controller);
				// For example, mode CATALOG on the second screen of class X gives CATALOG-2-X.png.
				File png = new File(screens, String.format("%s-%d-%s.png", mode, n, activityClass.getSimpleName()));
				draw(activity.getWindow().getDecorView(), png);
				System.out.println("Screen " + n + ": " + activityClass.getName() + " -> " + png.getPath());
			}
		} finally {
			// Done in finally, so a failing screen still releases both servers.
			COInteractiveViewerApplication.getInstance().getSyncServer().stop();
			ContentServer.stop();
		}
	}

	/**
	 * Android's part for the manifest's services: binding hands out the service's binder, a start
	 * runs its start command (see settle).
	 */
	private static void hostServices(Application application) throws Exception {
		for (ServiceInfo info : application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_SERVICES).services) {
			// Each service is created once here and reused for every bind and start during the
			// run.
			ServiceController<? extends Service> service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create();
			ComponentName name = new ComponentName(application, info.name);
			// The binder is fetched once, so every bindService for this component receives the
			// same one.
			shadowOf(application).setComponentNameAndServiceForBindService(name, service.get().onBind(new Intent().setComponent(name)));
			services.put(info.name, service);
		}
	}

	/**
	 * Lets the main looper and the app's threads run until the screen starts another one, or for
	 * SETTLE_MILLIS. A landscape or portrait orientation the screen requests turns the device, which
	 * hands the activity the configuration change (handled in place if its manifest entry says so).
	 */
	private static Intent settle(ActivityController<? extends Activity> controller) throws InterruptedException {
		Activity activity = controller.get();
		// Each round advances the main looper by 100 ms of virtual time and then sleeps 100 ms of
		// real time, so posted runnables and the app's worker threads both progress.
		for (long waited = 0; waited < SETTLE_MILLIS; waited += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			int requested = activity.getRequestedOrientation();
			// Only the two fixed orientations turn the device; any other request leaves the
			// qualifiers as they are.
			String turn = requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "land" : requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "port" : null;
			// The qualifier string holds the orientation between dashes, so once the device
			// matches, the turn is not repeated on later rounds.
			if (turn != null && !RuntimeEnvironment.getQualifiers().contains("-" + turn + "-")) {
				// The leading + applies the orientation on top of the current qualifiers instead
				// of replacing them.
				RuntimeEnvironment.setQualifiers("+" + turn);
				controller.configurationChange();
			}
			Intent service;
			// Drains every start queued since the last round, in order, and runs its start command
			// on the matching controller with a fresh id.
			while ((service = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
				services.get(service.getComponent().getClassName()).withIntent(service).startCommand(0, ++startId);
			}
			Intent started = shadowOf(activity).getNextStartedActivity();
			// An implicit intent has no component and so no class to build; it is ignored and
			// polling goes on.
			if (started != null && started.getComponent() != null) {
				return started;
			}
			Thread.sleep(100);
		}
		return null;
	}

	private static void draw(View view, File png) throws Exception {
		// A view that was never laid out has zero size; clamping to 1 keeps createBitmap from
		// rejecting it and yields a 1x1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Boots the app from a copy of the manifest whose LAUNCH_MODE meta-data is -Dlaunch.mode,
	 * packed by aapt as scripts/aapt.sh packs the app (the resource table must come out the same).
	 */
	public static class ManifestLaunchModeRunner extends RobolectricTestRunner {

		public ManifestLaunchModeRunner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected Properties getBuildSystemApiProperties() {
			// The entries are copied into a new Properties, so overriding two paths leaves the
			// superclass's result untouched.
			Properties properties = new Properties();
			properties.putAll(super.getBuildSystemApiProperties());
			String mode = System.getProperty("launch.mode");
			// Without a mode, Robolectric gets the build's own manifest and resource APK.
			if (mode == null || mode.isEmpty()) {
				return properties;
			}
			try {
				File manifest = new File(properties.getProperty("android_merged_manifest"));
				File apk = new File(properties.getProperty("android_resource_apk"));
				// One directory per mode next to the build's APK, for example start-CATALOG, so
				// runs with different modes keep separate copies.
				File dir = new File(apk.getParentFile(), "start-" + mode);
				File manifestCopy = new File(dir, "AndroidManifest.xml");
				File apkCopy = new File(dir, "resources.ap_");
				dir.mkdirs();
				// Only the first LAUNCH_MODE element whose android:value directly follows
				// android:name is rewritten; group 1 keeps the attribute prefix, and the whole old
				// value is replaced.
				String xml = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8)
						.replaceFirst("(android:name=\"LAUNCH_MODE\"\\s+android:value=\")[^\"]*\"", "$1" + mode + "\"");
				Files.write(manifestCopy.toPath(), xml.getBytes(StandardCharsets.UTF_8));
				// -f overwrites an earlier copy; --auto-add-overlay lets later -S directories add
				// resources that the first one lacks.
				List<String> command = new ArrayList<String>(Arrays.asList("aapt", "package", "-f", "--auto-add-overlay", "-M", manifestCopy.getPath(),
						"-S", new File(manifest.getParentFile(), "res").getPath()));
				File[] aars = new File(apk.getParentFile(), "aar-res").listFiles();
				// Sorting fixes the overlay order, so resource IDs come out the same on every run.
				Arrays.sort(aars);
				for (File aar : aars) {
					String[] res = new File(aar, "res").list();
					// Library folders with an empty res directory are left out of the command.
					if (res != null && res.length > 0) {
						command.addAll(Arrays.asList("-S", new File(aar, "res").getPath()));
					}
				}
				File assets = new File(properties.getProperty("android_merged_assets"));
				if (assets.isDirectory()) {
					command.addAll(Arrays.asList("-A", assets.getPath()));
				}
				// -Daapt.framework overrides the framework APK that aapt links against.
				command.addAll(Arrays.asList("-I", System.getProperty("aapt.framework", "/usr/share/android-framework-res/framework-res.apk"), "-F", apkCopy.getPath()));
				// Matching CRCs of resources.arsc show that the copy got the same resource table
				// as the build's APK; a different table could assign IDs other than those in the
				// compiled R class, so startup is refused.
				if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0 || resourceTableCrc(apk) != resourceTableCrc(apkCopy)) {
					throw new IllegalStateException("aapt did not repack " + apk + " with " + manifestCopy);
				}
				// Absolute paths, so Robolectric finds the copies regardless of the working
				// directory.
				properties.setProperty("android_merged_manifest", manifestCopy.getAbsolutePath());
				properties.setProperty("android_resource_apk", apkCopy.getAbsolutePath());
			} catch (Exception e) {
				// Checked exceptions are wrapped because the override cannot declare them.
				throw new IllegalStateException(e);
			}
			return properties;
		}

		private static long resourceTableCrc(File apk) throws Exception {
			try (ZipFile zip = new ZipFile(apk)) {
				// Reads the CRC stored in the zip directory without unpacking the table.
				return zip.getEntry("resources.arsc").getCrc();
			}
		}
	}
}
