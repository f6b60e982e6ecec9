/*
 * A stand-in for Google Play services' advertising-id service, a device service these machines lack; only tests
 * and the example see it. Like the service, it answers transaction 1 of IAdvertisingIdService with the device's
 * advertising id, here one it makes once per run.
 */
package com.google.android.gms.ads.identifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

public class AdvertisingIdBinder extends Binder {

	public static final String ID = UUID.randomUUID().toString();

	//Answers a bind to the service as a phone with Play services does
	public static void install(Application application) {
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
		ComponentName service = new ComponentName("com.google.android.gms", AdvertisingIdBinder.class.getName());
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, service, new AdvertisingIdBinder());
	}

	@Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		// Only the id transaction is answered here; any other code, such as the limit-ad-tracking
		// query the real service also answers, falls to Binder's default handling.
		if (code != FIRST_CALL_TRANSACTION) {
			return super.onTransact(code, data, reply, flags);
		}
		data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
		reply.writeNoException();
		reply.writeString(ID);
		return true;
	}
}
