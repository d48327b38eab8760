/*
 * Looks up the advertising ID and the app set ID through Google Play services and stores each in a
 * static field of HA, using HA.mActivity as the context, so that field must be set before either
 * call.
 */
package com.midara.analytics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.TimeUnit;

/**
 * Fills HA.gaid and HA.appSetId from Google Play services for HA.mActivity. Both calls block and
 * refuse Android's main thread; on failure the field keeps its value.
 */
public class AndroidID {

	public static void getGaid() {
		try {
			HA.gaid = AdvertisingIdClient.getAdvertisingIdInfo(HA.mActivity).getId();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void getAppSetId() {
		try {
			// Tasks.await gives up after 10 seconds with a TimeoutException, which the catch
			// swallows like any other failure.
			HA.appSetId = Tasks.await(AppSet.getClient(HA.mActivity).getAppSetIdInfo(), 10, TimeUnit.SECONDS).getId();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
