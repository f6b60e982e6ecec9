/*
 * Before each test, setup installs the fake advertising-id service, calls Ini and runs the main
 * looper. It then swaps AppsFlyerLib.getInstance for a mock, so every later trackEvent is checked
 * against that mock. The helpers build expected parameter maps and read the cache file the library
 * saves. Tests that need the real SDK close the static mock first.
 */
package com.calteto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.google.android.gms.ads.identifier.AdvertisingIdBinder;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

//Each test starts the library as the game does, with AppsFlyer's real SDK, then watches what reaches the SDK.
//The library's state is static and outlives a test, so each test has user ids of its own.
@RunWith(RobolectricTestRunner.class)
public class AppsFlyerApiTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final AppsFlyerLib sdk = mock(AppsFlyerLib.class);
	private MockedStatic<AppsFlyerLib> sdks;

	@Before public void iniThenWatchSdk() {
		AdvertisingIdBinder.install(app);
		AppsFlyerApi.Ini(app);
		// Robolectric posts service-connection callbacks to the main looper, so idling here lets
		// the advertising id arrive before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
		// Watching starts after Ini, so whatever Ini hands the real SDK is not counted.
		watchSdk();
	}

	@After public void stopWatching() {
		// Mockito allows only one open static mock of a class per thread, so it must be closed
		// before the next test; a test that closed it and did not reopen it is skipped here.
		if (!sdks.isClosed()) {
			sdks.close();
		}
	}

	private void watchSdk() {
		sdks = mockStatic(AppsFlyerLib.class);
		sdks.when(AppsFlyerLib::getInstance).thenReturn(sdk);
	}

	/**
	 * Pairs each key at an even index with the value after it, e.g. ("mac", "mac-1") gives
	 * {mac=mac-1} and no arguments give an empty map; an odd count throws.
	 */
	private static Map<String, Object> values(Object... keysAndValues) {
		Map<String, Object> values = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			values.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return values;
	}

	private void sent(int times, String event, Object... keysAndValues) {
		// The map must equal what the library built, value types included, so a revenue expected
		// as 9.99f would not match a Double.
		verify(sdk, times(times)).trackEvent(app, event, values(keysAndValues));
	}

	private JSONObject savedEvents() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(cacheFile().toPath()), "UTF-8"));
	}

	private File cacheFile() {
		return new File(app.getExternalFilesDir(null), "AppsFlyer.cf");
	}

	@Test public void iniSetsMacAsCustomerIdOnlyWhenNoneIsSetAndLoadsSavedEvents() throws Exception {
		// Runs Ini against the real SDK so the customer id it sets can be read back from
		// AppsFlyerProperties.
		sdks.close();
		AppsFlyerProperties.getInstance().remove("AppUserId");
		AppsFlyerApi.Ini(app);
		assertTrue(AppsFlyerProperties.getInstance().getString("AppUserId").matches("([0-9A-F]{2}:)+[0-9A-F]{2}"));

		AppsFlyerLib.getInstance().setCustomerUserId("player-7");
		AppsFlyerApi.Ini(app);
		assertEquals("player-7", AppsFlyerProperties.getInstance().getString("AppUserId"));

		// A saved register flag for u-saved, loaded by the next Ini, makes the register_account
		// call below count as already sent.
		Files.write(cacheFile().toPath(), "{\"register_account_u-saved\":\"1\"}".getBytes("UTF-8"));
		AppsFlyerApi.Ini(app);
		watchSdk();
		AppsFlyerApi.trackEvent("register_account", "u-saved", "mac-1", "", "");
		verifyNoMoreInteractions(sdk);
	}

	@Test public void clickGameSendsMacFromParams2() {
		AppsFlyerApi.trackEvent("click_game", "ignored", "mac-1", "", "");
		sent(1, "click_game", "mac", "mac-1");
		verifyNoMoreInteractions(sdk);
	}

	@Test public void registerAccountIsSentOncePerUid() throws Exception {
		AppsFlyerApi.trackEvent("register_account", "u-reg", "mac-1", "", "");
		// The repeat for u-reg is dropped, while the new uid that follows is still sent.
		AppsFlyerApi.trackEvent("register_account", "u-reg", "mac-1", "", "");
		AppsFlyerApi.trackEvent("register_account", "u-reg2", "mac-2", "", "");
		sent(1, "register_account", "user_id", "u-reg", "mac", "mac-1");
		sent(1, "register_account", "user_id", "u-reg2", "mac", "mac-2");
		verifyNoMoreInteractions(sdk);
		// Once-only events are saved under event name, underscore and uid, with the value "1".
		assertEquals("1", savedEvents().getString("register_account_u-reg"));
	}

	@Test public void loginGameIsSentEveryTime() {
		AppsFlyerApi.trackEvent("login_game", "u-login", "mac-1", "", "");
		AppsFlyerApi.trackEvent("login_game", "u-login", "mac-1", "", "");
		sent(2, "login_game", "user_id", "u-login", "mac", "mac-1");
	}

	@Test public void effectiveAccountIsSentOncePerUid() throws Exception {
		AppsFlyerApi.trackEvent("effective_account", "u-eff", "mac-1", "", "");
		AppsFlyerApi.trackEvent("effective_account", "u-eff", "mac-1", "", "");
		sent(1, "effective_account", "user_id", "u-eff", "mac", "mac-1");
		verifyNoMoreInteractions(sdk);
		assertEquals("1", savedEvents().getString("effective_account_u-eff"));
	}

	@Test public void gameRechargeSkipsARepeatOfTheLastRechargeAndANonNumericPrice() throws Exception {
		AppsFlyerApi.trackEvent("game_recharge", "u-pay", "mac-1", "9.99", "r1");
		// This repeats the saved last recharge id r1, so nothing is sent; the "five" call below
		// fails the number check and sends nothing either.
		AppsFlyerApi.trackEvent("game_recharge", "u-pay", "mac-1", "9.99", "r1");
		AppsFlyerApi.trackEvent("game_recharge", "u-pay", "mac-1", "5", "r2");
		AppsFlyerApi.trackEvent("game_recharge", "u-pay", "mac-1", "five", "r3");
		sent(1, "game_recharge", "user_id", "u-pay", "recharge_id", "r1", "amount", "392E3939", "currency", "USD", "mac", "mac-1");
		// Each accepted recharge adds af_purchase, with the price parsed as a float, the mac as
		// content type and the uid as content id.
		sent(1, "af_purchase", "af_revenue", 9.99f, "af_content_type", "mac-1", "af_content_id", "u-pay", "af_currency", "USD");
		sent(1, "game_recharge", "user_id", "u-pay", "recharge_id", "r2", "amount", "352E30", "currency", "USD", "mac", "mac-1");
		sent(1, "af_purchase", "af_revenue", 5f, "af_content_type", "mac-1", "af_content_id", "u-pay", "af_currency", "USD");
		verifyNoMoreInteractions(sdk);
		// Only the last recharge id per uid is kept, so r2 replaced r1.
		assertEquals("r2", savedEvents().getString("game_recharge_u-pay"));
	}

	@Test public void shareSendsShareAndAfShare() {
		AppsFlyerApi.trackEvent("share", "u-share", "mac-1", "facebook", "");
		// params3 becomes the platfrom value, and the same map goes out under both share and
		// af_share.
		sent(1, "share", "user_id", "u-share", "mac", "mac-1", "platfrom", "facebook");
		sent(1, "af_share", "user_id", "u-share", "mac", "mac-1", "platfrom", "facebook");
		verifyNoMoreInteractions(sdk);
	}

	@Test public void namedEventsNeedANumericPriceAndAddTheirOwnValues() {
		String[] plainEvents = { "login", "login_fb", "register_mobile", "register_fb", "play_rummy_cash", "play_tp_cash",
				"play_rummy_practice", "play_tp_practice", "click_topup" };
		for (String event : plainEvents) {
			AppsFlyerApi.trackEvent(event, "u-xhy", "mac-1", "0", "");
			sent(1, event, "user_id", "u-xhy", "mac", "mac-1");
		}
		// Two different params4 values give one has_upi "1" and one "0"; the checks below don't
		// fix which call gave which.
		AppsFlyerApi.trackEvent("has_upi_client", "u-xhy", "mac-1", "0", "2");
		AppsFlyerApi.trackEvent("has_upi_client", "u-xhy", "mac-1", "0", "1");
		AppsFlyerApi.trackEvent("choose_pay_client", "u-xhy", "mac-1", "0", "upi");
		AppsFlyerApi.trackEvent("paid", "u-xhy", "mac-1", "100", "r9");
		// With an empty price, login fails the number check, so it stays at the one call counted
		// in the loop above.
		AppsFlyerApi.trackEvent("login", "u-xhy", "mac-1", "", "");
		sent(1, "has_upi_client", "user_id", "u-xhy", "mac", "mac-1", "has_upi", "1");
		sent(1, "has_upi_client", "user_id", "u-xhy", "mac", "mac-1", "has_upi", "0");
		sent(1, "choose_pay_client", "user_id", "u-xhy", "mac", "mac-1", "payment", "upi");
		sent(1, "paid", "user_id", "u-xhy", "mac", "mac-1", "recharge_id", "r9", "amount", "3130302E30", "currency", "INR");
		sent(1, "af_purchase", "af_revenue", 100f, "af_content_type", "mac-1", "af_content_id", "u-xhy", "af_currency", "INR");
		verifyNoMoreInteractions(sdk);
	}

	@Test public void anyOtherNameIsSentAsIsWithInfo() {
		AppsFlyerApi.trackEvent("level_up", "7", "mac-1", "", "");
		// Any unlisted name sends only params1 under info, without the mac.
		sent(1, "level_up", "info", "7");
		verifyNoMoreInteractions(sdk);
	}

	@Test public void conversionDataIsAppsFlyerIdAndAdvertisingId() {
		sdks.close();
		String appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(app);
		assertTrue(appsFlyerId.length() > 0);
		// The advertising id part is the value the stub answered during setup, so it must have
		// been fetched there.
		assertEquals(appsFlyerId + "," + AdvertisingIdBinder.ID, AppsFlyerApi.getAfConversionData());
	}
}
