/*
 * Fetches the advertising id by binding to the Play services id service and keeping its answer in
 * a static field. The answer arrives later, on the connection callback, so only a call made after
 * that callback ran returns the id; until then every call binds again.
 */
package com.googleplay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

//Reads the Google advertising id from Google Play services' advertising-id service
public class AdvertisingIdClient {

	private static final String logTag = AdvertisingIdClient.class.getSimpleName() + " ";
	private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
	private static final String SERVICE_PACKAGE = "com.google.android.gms";
	private static final String SERVICE_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
	private static final int TRANSACTION_GET_ID = IBinder.FIRST_CALL_TRANSACTION;

	/**
	 * Shared by all calls and written only by the callback; "" means nothing is kept, so a failed
	 * fetch leaves it "" and the next call retries.
	 */
	private static String advertisingId = "";

	//Never waits for the service: while no id is kept, each call starts a fetch and returns "".
	public static String getGoogleAdvertising_id(Context context) {
		if (advertisingId.isEmpty()) {
			final Context appContext = context.getApplicationContext();
			ServiceConnection connection = new ServiceConnection() {

				@Override public void onServiceConnected(ComponentName name, IBinder service) {
					Parcel data = Parcel.obtain();
					Parcel reply = Parcel.obtain();
					try {
						data.writeInterfaceToken(SERVICE_INTERFACE);
						service.transact(TRANSACTION_GET_ID, data, reply, 0);
						// Throws if the service wrote an exception instead of a result, which
						// skips storing the id.
						reply.readException();
						advertisingId = reply.readString();
						Log.d(logTag, "advertising id = " + advertisingId);
					} catch (Exception e) {
						Log.d(logTag, "getGoogleAdvertising_id Exception: " + e.getMessage());
					} finally {
						data.recycle();
						reply.recycle();
						// Unbinding after one answer, even a failed one, releases the connection,
						// since each fetch makes a new one.
						appContext.unbindService(this);
					}
				}

				@Override public void onServiceDisconnected(ComponentName name) {
				}
			};
			Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
			try {
				appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
				Log.d(logTag, "bindService Exception: " + e.getMessage());
			}
		}
		return advertisingId;
	}
}
