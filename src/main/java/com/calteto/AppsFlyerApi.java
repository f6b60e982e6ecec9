/*
 * Sends the game's analytics events to AppsFlyer, and for some of them keeps a small JSON file on
 * storage so an event is sent only once per user. Ini must run first: it stores the Context,
 * starts the SDK with a conversion listener and loads the file into trackedEvents. trackEvent then
 * routes a caller-supplied name and four string parameters to one tracking helper. The once-only
 * helpers check trackedEvents through hasTrackedEvent and record a send through saveTrackedEvent,
 * which rewrites the whole file from the in-memory object.
 */
package com.calteto;

import android.content.Context;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.googleplay.AdvertisingIdClient;
import com.pokercity.common.AndroidApi;
import com.pokercity.common.GlobalMethod;
import com.pokercity.common.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppsFlyerApi {
	
	/**
	 * Starts as "" in Ini. The conversion listener replaces it with the map's text form, and
	 * getAfConversionData replaces it again with the id pair it returns.
	 */
	private static String conversionData;	
	private static final String logTag = AppsFlyerApi.class.getSimpleName() + " ";
	/**
	 * Every tracking method dereferences this, so calling any of them before Ini throws
	 * NullPointerException; each method catches and logs that exception, and no event is sent.
	 */
	private static Context appContext = null;
	/**
	 * In-memory copy of the JSON file: keys are "<event>_<uid>" and values are the last recorded
	 * marker. It stays null until the file is read or the first save.
	 */
	private static JSONObject trackedEvents = null;
	
	/**
	 * These strings are both the func values trackEvent matches on and the event names sent to
	 * AppsFlyer.
	 */
	public static final String CLICK_GAME = "click_game";
	public static final String REGISTER_ACCOUNT = "register_account";	
	public static final String LOGIN_GAME = "login_game";
	public static final String EFFECTIVE_ACCOUNT = "effective_account";	
	public static final String GAME_RECHARGE = "game_recharge";
	public static final String SHARE = "share";
	
	
	/**
	 * Order matters here: appContext is assigned before anything uses it, init runs before
	 * setCustomerUserId and startTracking, and the file is loaded last because its path is built
	 * from appContext. If any step throws, the remaining steps are skipped and only a log line
	 * records it.
	 */
	public static void Ini(Context context) {
		appContext = context;
		conversionData = "";
		try {			
			AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
				
				@Override public void onConversionDataSuccess(Map<String, Object> conversionData) {					
					if (conversionData != null) {
						AppsFlyerApi.conversionData = conversionData.toString();
						Log.d(logTag, "onConversionDataSuccess() conversionData = " + conversionData.toString());
					}
					else {
						Log.d(logTag, "onConversionDataSuccess() conversionData = null");
					}
				}
				
				@Override public void onConversionDataFail(String errorMessage) {
					Log.d(logTag, "error getting conversion data: " + errorMessage);
				}		 
				
				@Override public void onAppOpenAttribution(Map<String, String> attributionData) {
					if (attributionData != null) {
						Log.d(logTag, "onAppOpenAttribution() conversionData = " + attributionData.toString());
					}
					else {
						Log.d(logTag, "onAppOpenAttribution() conversionData = null");
					}			
				}
				
				@Override public void onAttributionFailure(String errorMessage) {
					Log.d(logTag, "error onAttributionFailure : " + errorMessage);	
				}
			};
			
			// The user id is read before init and only decides whether the fallback id below is
			// set.
			String AppUserId = AppsFlyerProperties.getInstance().getString("AppUserId");
			Log.d(logTag, "Ini() af_APP_USER_ID= " + AppUserId);
			
		    AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, appContext.getApplicationContext());
		    
		    //IF user's id is null, use machine id
		    if (Tools.strIsNullOrEmpty(AppUserId) == true) {
		    	String macId = AndroidApi.GetMacAddr();
		    	AppsFlyerLib.getInstance().setCustomerUserId(macId);
		    }
		    
		    //Important: start app tracking
		    AppsFlyerLib.getInstance().startTracking(appContext);		    
		    
		    // These ids are only logged here; getAfConversionData reads them again when asked.
		    String appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(appContext);
		    String googleAdvertising_id = AdvertisingIdClient.getGoogleAdvertising_id(appContext);
			Log.d(logTag, "Ini() appsFlyerId= " + appsFlyerId + ",googleAdvertising_id= " + googleAdvertising_id);
			
			loadTrackedEvents();
			
		} 
		catch (Exception e) {
			Log.d(logTag, "Ini Exception: " + e.getMessage());
			e.printStackTrace();
		}		
	}	
	
	/**
	 * The fixed names are checked first and the Xhy names after, and anything else goes to the
	 * generic branch. Parameter meaning depends on func: click_game uses only params2 as the mac.
	 * A non-numeric or null params3 makes Float.valueOf throw for game_recharge and the Xhy names,
	 * so nothing is sent and only a log line remains.
	 */
	public static void trackEvent(String func, String params1, String params2, String params3, String params4) {
		try {
			if (CLICK_GAME.equals(func)) {
				trackClickGame(params2);
			}
			else if (REGISTER_ACCOUNT.equals(func)) {
				trackRegisterAccount(params1, params2);
			}
			else if (LOGIN_GAME.equals(func)) {
				trackLoginGame(params1, params2);
			}
			else if (EFFECTIVE_ACCOUNT.equals(func)) {
				trackEffectiveAccount(params1, params2);
			}
			else if (GAME_RECHARGE.equals(func)) {
				trackGameRecharge(params1, params2, Float.valueOf(params3).floatValue(), params4);
			}
			else if (SHARE.equals(func)) {
				trackShare(params1, params2, params3);
			}
			else if (XhyAfEvent_Login.equals(func) ||
					XhyAfEvent_LoginFB.equals(func) ||
					XhyAfEvent_Register_mobile.equals(func) ||
					XhyAfEvent_Register_fb.equals(func) ||
					XhyAfEvent_Play_rummy_cash.equals(func) ||
					XhyAfEvent_Play_tp_cash.equals(func) ||
					XhyAfEvent_Play_rummy_practice.equals(func) ||
					XhyAfEvent_Play_tp_practice.equals(func) ||
					XhyAfEvent_Click_topup.equals(func) ||
					XhyAfEvent_Paid.equals(func) ||
					XhyAfEvent_Has_Upi.equals(func) ||
					XhyAfEvent_Payment.equals(func)) {
				
				trackXhyEvent(func, params1, params2, Float.valueOf(params3).floatValue(), params4);
			}
			else {
				// Fallback for unknown names: the name is sent unchanged, with params1 as its only
				// value under "info".
				Map<String, Object> eventValue = new HashMap<String, Object>();
				eventValue.put("info", params1);	
				AppsFlyerLib.getInstance().trackEvent(appContext.getApplicationContext(), func, eventValue);
			}
		} 
		catch (Exception e) {
			Log.d(logTag, "trackEvent Exception: " + e.getMessage());
			e.printStackTrace();
		}		
	}
	
	//用户点击游戏
	private static void trackClickGame(String macId) {
		try {
			Log.d(logTag, "trackClickGame mac: " + macId);
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put("mac", macId);
	        AppsFlyerLib.getInstance().trackEvent(appContext.getApplicationContext(), CLICK_GAME, eventValue);
		} catch (Exception e) {
			Log.d(logTag, "trackClickGame Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	//第一次注册账户
	private static void trackRegisterAccount(String uid, String macId) {
		try {
			Log.d(logTag, "trackRegisterAccount userId: " + uid);
	    	// One key per user: for uid "42" this is "register_account_42", and its stored value
	    	// "1" marks it as sent.
	    	String logKey = REGISTER_ACCOUNT + "_" + uid;
	    	
			if (hasTrackedEvent(logKey, "1") == false) {
				Map<String, Object> eventValue = new HashMap<String, Object>();
				eventValue.put("user_id", uid);
				eventValue.put("mac", macId);
				AppsFlyerLib.getInstance().trackEvent(appContext.getApplicationContext(), REGISTER_ACCOUNT, eventValue);
				
				// The file is written only after trackEvent returns, so if tracking throws, the
				// key is not stored and a later call tries again.
				saveTrackedEvent(logKey, "1");
			}
		} catch (Exception e) {
			Log.d(logTag, "trackRegisterAccount Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	//游戏账户登录
	private static void trackLoginGame(String uid, String macId) {
		try {
			Log.d(logTag, "trackLoginGame userId: " + uid);
	    	
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put("user_id", uid);
			eventValue.put("mac", macId);	        	
			AppsFlyerLib.getInstance().trackEvent(appContext.getApplicationContext(), LOGIN_GAME, eventValue);		
			
		} catch (Exception e) {
			Log.d(logTag, "trackLoginGame Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	//有效玩家，每个用户只记录一次
	private static void trackEffectiveAccount(String uid, String macId) {
		try {
			Log.d(logTag, "trackEffectiveAccount userId: " + uid);
	    	String logKey = EFFECTIVE_ACCOUNT + "_" + uid;
	    	
			if (hasTrackedEvent(logKey, "1") == false) {
				Map<String, Object> eventValue = new HashMap<String, Object>();
				eventValue.put("user_id", uid);
				eventValue.put("mac", macId);
				AppsFlyerLib.getInstance().trackEvent(appContext.getApplicationContext(), EFFECTIVE_ACCOUNT, eventValue);
				
				saveTrackedEvent(logKey, "1");
			}
		} catch (Exception e) {
			Log.d(logTag, "trackEffectiveAccount Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	//充值记录	
	private static void trackGameRecharge(String uid, String macId, float price, String rechargeId) {
		try {
			Log.d(logTag, "trackGameRecharge userId: " + uid + " rechargeId: " + rechargeId + " Price: " + price);
	    	// The key holds only the last recharge id per user. With "game_recharge_42" set to
	    	// "R1", a repeat of R1 is skipped; R2 is sent and replaces R1, after which R1 would be
	    	// sent again.
	    	String logKey = GAME_RECHARGE + "_" + uid;
	    	
			if (hasTrackedEvent(logKey, rechargeId) == false) {
				Map<String, Object> eventValue = new HashMap<String, Object>();
				eventValue.put("user_id", uid);
				eventValue.put("recharge_id", rechargeId);  
				// The custom event carries the price as hex text of its decimal string, while the
				// PURCHASE event below carries the raw float. For 9.99f the string is "9.99" and
				// the amount is "392E3939".
				String hexString = toHexString(String.valueOf(price).getBytes());
				Log.d(logTag, "price = " + price + ", " + String.valueOf(price) + ", " + hexString);
				eventValue.put("amount", hexString);
				eventValue.put("currency", "USD");
				eventValue.put("mac", macId);		
				AppsFlyerLib.getInstance().trackEvent(appContext.getApplicationContext(), GAME_RECHARGE, eventValue);
				
				saveTrackedEvent(logKey, rechargeId);
				
				// This second event is sent only when the custom event was new, so both stay in
				// step with the once-per-recharge check.
				Map<String, Object> eventValueAF = new HashMap<String, Object>();
				eventValueAF.put(AFInAppEventParameterName.REVENUE, price);
				eventValueAF.put(AFInAppEventParameterName.CONTENT_TYPE, macId);
				eventValueAF.put(AFInAppEventParameterName.CONTENT_ID, uid);			
				eventValueAF.put(AFInAppEventParameterName.CURRENCY, "USD");
				AppsFlyerLib.getInstance().trackEvent(appContext.getApplicationContext(), AFInAppEventType.PURCHASE, eventValueAF);
			}
		} catch (Exception e) {
			Log.d(logTag, "trackGameRecharge Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	//Sends both the custom share event and the AppsFlyer share event
	private static void trackShare(String uid, String macId, String appPlatform) {
		try {
			Log.d(logTag, "trackShare() userId: " + uid);
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put("user_id", uid);
			eventValue.put("mac", macId);
			// Key spelled as written here; anything reading these events must use the same
			// spelling.
			eventValue.put("platfrom", appPlatform);			
			AppsFlyerLib.getInstance().trackEvent(appContext.getApplicationContext(), SHARE, eventValue);
			// The same value map is sent under the custom name and under the SDK's share type.
			AppsFlyerLib.getInstance().trackEvent(appContext.getApplicationContext(), AFInAppEventType.SHARE, eventValue);		
		} catch (Exception e) {
			Log.d(logTag, "trackShare() Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	//Check tracked event
	private static boolean hasTrackedEvent(String logKey, String value) {
		// Returns false when the file was never loaded or the key is missing. Otherwise the stored
		// value must equal value exactly, so "1" and "1.0" differ.
		boolean trackStatus = false;
		try {	    	
	    	if (trackedEvents != null) {
	    		if (trackedEvents.has(logKey) && trackedEvents.optString(logKey).equals(value)) {			
	    			trackStatus = true;
	    		}
	    	}			    	
		} catch (Exception e) {
			Log.d(logTag, "checkAppsFlyerTrackEvent Exception: " + e.getMessage());
			e.printStackTrace();
		}
    	
    	return trackStatus;
	}
	
	private static void loadTrackedEvents() {
		try {	 
		    File file = new File(GlobalMethod.GetSDResPath(appContext) + "AppsFlyer.cf");
		    if (file.exists() == true) {
		        FileInputStream in = new FileInputStream(file);
		        byte[] b;
				// The buffer is sized from available(), and the whole file is expected to be one
				// JSON object; text that does not parse leaves trackedEvents as it was and only
				// logs.
				b = new byte[in.available()];
				in.read(b);
			    in.close();
				String EventData = new String(b, "UTF-8");
				Log.d(logTag, "getAppsFlyerTrackEvent Success " + EventData);
			    
				trackedEvents = new JSONObject(EventData);
		    }	        
		} 
		catch (Exception e) {
			Log.d(logTag, "getAppsFlyerTrackEvent Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	//Save event to cache file
	private static void saveTrackedEvent(String logKey, String logValue) {
		try {		
		    // recreate the data file
		    File file = new File(GlobalMethod.GetSDResPath(appContext) + "AppsFlyer.cf");
		    if (file.exists() == true) {
		    	// Deleting and recreating the file, then writing with append false, means each
		    	// save writes the full current object, never a partial append.
		    	file.delete();
		    }
		    file.createNewFile();
		    
		    if (trackedEvents == null) {
		    	trackedEvents = new JSONObject();
		    }
		    trackedEvents.put(logKey, logValue);	    
		    
		    FileOutputStream out = new FileOutputStream(file, false);
		    out.write(trackedEvents.toString().getBytes("UTF-8"));
		    out.close();
		    
		    Log.d(logTag, "SaveAppsFlyerTrackEvent Success " + trackedEvents.toString());
		} 
		catch (Exception e) {
			Log.d(logTag, "SaveAppsFlyerTrackEvent Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Each byte becomes two uppercase hex digits, high nibble first. For byte 0x2E, (0x2E & 0xF0)
	 * >> 4 = 2 and 0x2E & 0xF = 14, giving "2E". The masks keep the index within 0..15 even for
	 * negative bytes, which are sign-extended to int first.
	 */
	private static String toHexString(byte[] raw) {		
		int length = raw.length;
		StringBuilder hs = new StringBuilder(2 * length);

		for (int n = 0; n < length; n++) {
			hs.append("0123456789ABCDEF".charAt((raw[n] & 0xF0) >> 4));
			hs.append("0123456789ABCDEF".charAt((raw[n] & 0xF) >> 0));
		}

		Log.d(logTag, "GetHexString hex: " + hs.toString());

		return hs.toString();
	}	
	
	/**
	 * Returns "<AppsFlyer id>,<advertising id>", not the listener's conversion map, and overwrites
	 * the field the listener fills.
	 */
	public static String getAfConversionData() {
		String appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(appContext);
	    String googleAdvertising_id = AdvertisingIdClient.getGoogleAdvertising_id(appContext);
		Log.d(logTag, "getAfConversionData() appsFlyerId= " + appsFlyerId + ",googleAdvertising_id= " + googleAdvertising_id);
		
		AppsFlyerApi.conversionData = appsFlyerId + "," + googleAdvertising_id;
		return AppsFlyerApi.conversionData;
	}
	
	//***************************************************
	//*  Xhy EVENTS
	//***************************************************
	public static final String XhyAfEvent_Login = "login";
	public static final String XhyAfEvent_LoginFB = "login_fb";
	public static final String XhyAfEvent_Register_mobile = "register_mobile";
	public static final String XhyAfEvent_Register_fb = "register_fb";	
	public static final String XhyAfEvent_Play_rummy_cash = "play_rummy_cash";
	public static final String XhyAfEvent_Play_tp_cash = "play_tp_cash";
	public static final String XhyAfEvent_Play_rummy_practice = "play_rummy_practice";
	public static final String XhyAfEvent_Play_tp_practice = "play_tp_practice";
	public static final String XhyAfEvent_Click_topup = "click_topup";
	public static final String XhyAfEvent_Paid = "paid";
	public static final String XhyAfEvent_Has_Upi = "has_upi_client";
	public static final String XhyAfEvent_Payment = "choose_pay_client";	
	
	/**
	 * All of these names share one payload of user_id and mac, and a few add fields:
	 * has_upi_client adds a flag, choose_pay_client adds the payment value from rechargeId, and
	 * paid adds the amount fields. Nothing here is deduplicated, unlike game_recharge.
	 */
	private static void trackXhyEvent(String eventName, String uid, String macId, float price, String rechargeId) {
		try {
			Log.d(logTag, "afTrackEvent_Xhy() eventName = " + eventName + " ,userId = " + uid + " ,mac = " + macId + " ,price = " + price + " ,rechargeId = " + rechargeId);
	  	
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put("user_id", uid);
			eventValue.put("mac", macId);
			if (XhyAfEvent_Has_Upi.equals(eventName)) {
				// The flag is "1" only when rechargeId is exactly "2"; any other value gives "0",
				// and null throws, so nothing is sent.
				eventValue.put("has_upi", rechargeId.equals("2") ? "1" : "0");
			}
			else if (XhyAfEvent_Payment.equals(eventName)) {
				eventValue.put("payment", rechargeId);
			}
			// This is a separate if, not part of the chain above, but the names cannot overlap, so
			// at most one branch adds fields.
			if (XhyAfEvent_Paid.equals(eventName)) {
				eventValue.put("recharge_id", rechargeId);  
				String hexString = toHexString(String.valueOf(price).getBytes());
				Log.d(logTag, "price = " + price + ", " + String.valueOf(price) + ", " + hexString);
				eventValue.put("amount", hexString);
				eventValue.put("currency", "INR");
			}			
			AppsFlyerLib.getInstance().trackEvent(appContext.getApplicationContext(), eventName, eventValue);
			
			// The custom paid event is sent before the PURCHASE event, so if the first call
			// throws, the second is never sent.
			if (XhyAfEvent_Paid.equals(eventName)) {
				Map<String, Object> eventValueAF = new HashMap<String, Object>();
				eventValueAF.put(AFInAppEventParameterName.REVENUE, price);
				eventValueAF.put(AFInAppEventParameterName.CONTENT_TYPE, macId);
				eventValueAF.put(AFInAppEventParameterName.CONTENT_ID, uid);			
				eventValueAF.put(AFInAppEventParameterName.CURRENCY, "INR");
				AppsFlyerLib.getInstance().trackEvent(appContext.getApplicationContext(), AFInAppEventType.PURCHASE, eventValueAF);
			}
		} catch (Exception e) {
			Log.d(logTag, "afTrackEvent_Xhy() Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
