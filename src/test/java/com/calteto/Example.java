/*
 * Replays a file of calls against the real AppsFlyer SDK with its debug log on, then prints the
 * conversion data and the saved event cache.
 */
package com.calteto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdBinder;
import com.pokercity.common.GlobalMethod;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

//Plays the game's part: mvn -q test -Dtest=Example [-Dcalls=FILE], one call a line: func,params1,params2,params3,params4
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AdvertisingIdBinder.install(app);
		// Prints every android.util.Log call to the console.
		ShadowLog.stream = System.out;
		AppsFlyerLib.getInstance().setDebugLog(true);

		AppsFlyerApi.Ini(app);
		// Runs the posted service callback so the advertising id is fetched before the calls are
		// replayed.
		shadowOf(Looper.getMainLooper()).idle();

		File calls = new File(System.getProperty("calls", "src/test/java/com/calteto/example-calls.txt"));
		for (String line : Files.readAllLines(calls.toPath())) {
			if (line.trim().length() > 0) {
				// The -1 limit keeps trailing empty fields, and copyOf pads short lines with null,
				// so "login_game,u1" gives null for params2 to params4; fields past the fifth are
				// dropped.
				String[] p = Arrays.copyOf(line.split(",", -1), 5);
				AppsFlyerApi.trackEvent(p[0], p[1], p[2], p[3], p[4]);
			}
		}

		System.out.println("getAfConversionData() = " + AppsFlyerApi.getAfConversionData());
		File saved = new File(GlobalMethod.GetSDResPath(app) + "AppsFlyer.cf");
		System.out.println("AppsFlyer.cf = " + (saved.exists() ? new String(Files.readAllBytes(saved.toPath()), "UTF-8") : "(not saved)"));
	}
}
