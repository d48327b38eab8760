/*
 * Collects device and app facts into static fields and returns them as one string array, and runs
 * blocking HTTP requests on worker threads. fillDeviceInfo reads package, build, telephony,
 * settings, display and storage data through mActivity, so SetActivity must run first.
 * doHttpsRequest starts a Downloader thread, waits on a latch with a payload-sized timeout, then
 * reads the status and body that the thread left in atomics. Active downloaders sit in a shared
 * list, guarded by synchronizing on the list itself, so terminateAll can cut every pending
 * connection.
 */
package com.midara.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HA {

	public static String appVersion = "";
	public static String osVersion = "";
	public static String manufacturer = "";
	public static String model = "";
	public static String carrier = "";
	public static String location = "";
	public static String language = "";
	public static String gaid = "";
	public static String androidId = "";
	public static String appSetId = "";
	public static String deviceType;
	public static int screenWidth;
	public static int screenHeight;
	public static String bundleId;
	public static int freeSpace;
	public static String architecture = "";
	public static String supportedABIs = "";
	/**
	 * Matches a RELEASE string such as "Android OS 9 / API-28 ..." and captures the version
	 * number, here "9".
	 */
	private static final String LONG_OS_VERSION_MATCH = "Android OS ([0-9.]+) \\/ API.*";
	public static String uuid = "";

	/**
	 * Context for the system lookups here; it stays null until SetActivity runs, so fillDeviceInfo
	 * and connectionStatus need it set first.
	 */
	public static Activity mActivity;
	public static void SetActivity(Activity argActivity) {
		mActivity = argActivity;
	}
	/**
	 * Requests currently in flight; each access locks on the list itself.
	 */
	public static ArrayList<Downloader> downloaders = new ArrayList<>();

	/**
	 * Runs one HTTP request on its own thread and hands the result back through the atomic fields,
	 * counting down the latch when it ends.
	 */
	private static class Downloader extends Thread {
		/**
		 * Stays 404 unless run reaches its last step, so any exception, including one thrown while
		 * reading the body, reports 404.
		 */
		public AtomicInteger		errorCode = new AtomicInteger(HttpURLConnection.HTTP_NOT_FOUND);
		public AtomicReference<String>	response = new AtomicReference<String>();
		public CountDownLatch		latch;
		public HttpURLConnection	con = null;
		public OutputStream			os;
		public InputStream			in;

		public	String				endpoint;
		public	String				location;
		public	String				protocol;
		/**
		 * Flat key/value pairs such as {"a","1","b","2"}; both this and headers must be non-null
		 * with an even length, because the loops read two entries at a time.
		 */
		public	String[]			params;
		public	String[]			headers;
		public	byte[]				postPayload;

		public Downloader(CountDownLatch latch, String endpoint, String location, String protocol, String[] params, String[] headers, byte[] postPayload) {
			this.latch		= latch;
			this.endpoint	= endpoint;
			this.location	= location;
			this.protocol	= protocol;
			this.params		= params;
			this.headers	= headers;
			this.postPayload= postPayload;
		}
		public void run() {
			try {
				con = (HttpURLConnection)makeUrl().openConnection();
				// Connecting may take up to 60 s but each read only 10 s; the caller's latch
				// timeout bounds the request as a whole.
				con.setConnectTimeout(60 * 1000);
				con.setReadTimeout(10 * 1000);
				if (postPayload != null) con.setRequestMethod("POST");
				else con.setRequestMethod("GET");
				fillHeaders(con);
				// Opening the output stream already starts the connection; os is cleared after
				// closing so that terminate does not close it a second time.
				if (postPayload != null) {
					con.setDoOutput(true);
					os = con.getOutputStream();
					os.write(postPayload);
					os.close();
					os = null;
				}

				con.connect();
				// The status is stored only after the body has been read in full, so a failure
				// while reading leaves errorCode at its default.
				int ec = con.getResponseCode();
				in = con.getInputStream();
				response.set(read(in));

				errorCode.set(ec);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				terminate();
			}
			// Runs after terminate and releases the waiting caller even when the request failed.
			latch.countDown();
		}
		/**
		 * Also called from the waiting thread on timeout and from terminateAll, so it is
		 * synchronized; disconnecting unblocks a pending read.
		 */
		public synchronized void terminate() {
			if (con != null) {
				con.disconnect();
				con = null;
			}
			if (os != null) {
				try { os.close(); } catch (Exception e) {}
			}
			if (in != null) {
				try { in.close(); } catch (Exception e) {}
			}
		}
		private URL makeUrl()
		throws Exception {
			int			ii;
			Uri.Builder b = new Uri.Builder();

			b.scheme(protocol);
			b.authority(endpoint);
			b.appendEncodedPath(location);
			// Uri.Builder encodes the query keys and values, but location is appended as already
			// encoded, so the caller must escape it.
			for(ii=0; ii < params.length; ii+=2) b.appendQueryParameter(params[ii + 0], params[ii + 1]);

			return new URL(b.build().toString());
		}
		private void fillHeaders(HttpURLConnection con) {
			int			ii;

			for(ii=0; ii < headers.length; ii+=2) con.setRequestProperty(headers[ii + 0], headers[ii + 1]);
		}
		private String read(InputStream stream)
		throws Exception {
			int				rc;
			// Reads 128-byte chunks until end of stream; a 300-byte body takes three reads plus
			// the final read that returns -1.
			byte[]			buf = new byte[128];
			ByteArrayOutputStream	bytes = new ByteArrayOutputStream();

			while(true) {
				rc = stream.read(buf);
				if (rc < 0) break;
				bytes.write(buf, 0, rc);
			}

			// Decoded whole, so a character split between two reads stays intact.
			return bytes.toString();
		}

	}

	/**
	 * Blocks the calling thread until the request ends or times out, then returns {status code as
	 * text, body}, with the body empty when none was read.
	 */
	public static String[]	doHttpsRequest(String endpoint, String location, String protocol, String[] params, String[] headers, byte[] postPayload) {
		CountDownLatch	latch    = new CountDownLatch(1);
		long			timeout  = 60;
		if (postPayload != null) {
			// Integer division counts only full KiB: a 2500-byte payload adds 20 s, giving 80 s in
			// all.
			timeout += (postPayload.length / 1024) * 10; //10 extra seconds per full KiB of payload
		}
		Downloader		download = new Downloader(latch, endpoint, location, protocol, params, headers, postPayload);

		synchronized(downloaders) {
			downloaders.add(download);
		}

		download.start();

		try {
			latch.await(timeout, TimeUnit.SECONDS);
			// Also runs after a timeout, so a request that is still running is disconnected rather
			// than left open; the results read below may then still be the defaults.
			download.terminate();
		} catch (InterruptedException e) {}

		synchronized(downloaders) {
			downloaders.remove(download);
		}

		int			errorCode    = download.errorCode.get();
		String		responseData = download.response.get();

		if (responseData == null) responseData = "";

		return new String[]{Integer.toString(errorCode), responseData};
	}

	/**
	 * Refreshes every static device field and returns them in a fixed 18-entry order that callers
	 * index by position, from appVersion at index 0 to uuid at index 17.
	 */
	public static String[] fillDeviceInfo() {
		try {
			PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
			appVersion = pInfo.versionName;
			bundleId = pInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			//nothing to do
		}
		osVersion = android.os.Build.VERSION.RELEASE;
		if (osVersion.matches(LONG_OS_VERSION_MATCH)) {
			Pattern p = Pattern.compile(LONG_OS_VERSION_MATCH);
			Matcher m = p.matcher(osVersion);
			if (m.find()) {
				osVersion = m.group(1);
			}
		}
		architecture = System.getProperty("os.arch");
		manufacturer = android.os.Build.MANUFACTURER;
		model = android.os.Build.MODEL;
		TelephonyManager manager = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		carrier = manager.getNetworkOperatorName();
		// location is reset to empty on every call.
		location = "";
		language = Locale.getDefault().getLanguage();

		// Both AndroidID calls are skipped when the manufacturer is exactly "Amazon".
		if (!"Amazon".equals(manufacturer)) {
			AndroidID.getGaid();
			AndroidID.getAppSetId();
		}

		androidId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// An empty secure ANDROID_ID falls back to the system settings table; a null result there
		// becomes an empty string.
		if ((androidId == null) || (androidId.length() == 0)) {
			androidId = Settings.System.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidId == null) androidId = "";
		}

		getDisplayMetrics();
		getFreeSpace();
		getSupportedABIs();

		// A fresh random UUID is generated on every call.
		uuid = UUID.randomUUID().toString();

		String[] deviceInfo = new String[]{
				appVersion, osVersion, manufacturer, model,
				carrier, location, language, gaid,
				androidId, appSetId, screenWidth + "", screenHeight + "",
				deviceType, bundleId, freeSpace + "", architecture, supportedABIs, uuid
		};

		// Replaces the tracking list with a new empty one.
		downloaders = new ArrayList<Downloader>();
		return deviceInfo;
	}

	public static void terminateAll() {
		if (downloaders != null) {
			synchronized (downloaders) {
				for (Downloader downloader : downloaders) {
					downloader.terminate();
				}
			}
		}
	}

	/**
	 * Works out the diagonal in inches from pixel counts over dpi: 1080x2400 at 420 dpi gives
	 * about 2.57 by 5.71 inches, a 6.27 diagonal, so "phone"; a diagonal of 6.5 or more gives
	 * "tablet".
	 */
	private static void getDisplayMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		float heightInches = dm.heightPixels / dm.ydpi;
		float widthInches = dm.widthPixels / dm.xdpi;
		double diag = Math.sqrt(widthInches * widthInches + heightInches * heightInches);

		if (diag >= 6.5) {
			deviceType = "tablet";
		} else {
			deviceType = "phone";
		}
	}

	private static void getFreeSpace() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Free space on the data partition in whole MiB, truncated: 1,000,000 blocks of 4096 bytes
		// give 3906.
		freeSpace = (int)(stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / 1024 / 1024);
	}

	/**
	 * Returns 1 if Wi-Fi is connected or connecting, otherwise 2 for mobile, otherwise 0; Wi-Fi
	 * wins when both are up, and a missing permission counts as not connected.
	 */
	public static int connectionStatus() {
		int status = 0;
		ConnectivityManager cm = (ConnectivityManager)mActivity.getSystemService(Activity.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo wifi = null;
			try {
				wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			} catch (SecurityException exc) {
				// thrown without the ACCESS_NETWORK_STATE permission
			}
			NetworkInfo mobile = null;
			try {
				mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			} catch (SecurityException exc) {
				// thrown without the ACCESS_NETWORK_STATE permission
			}

			if ( (wifi != null) && (wifi.isConnectedOrConnecting()) ) status = 1;
			else if ( (mobile != null) && (mobile.isConnectedOrConnecting()) ) status = 2;
		}

		return status;
	}

	private static void getSupportedABIs() {
		supportedABIs = "";
		for (String abi : android.os.Build.SUPPORTED_ABIS) {
			supportedABIs += abi + "|";
		}
		// Drops the trailing separator, giving for example "arm64-v8a|armeabi-v7a"; with no ABIs
		// the string stays empty.
		if (!supportedABIs.isEmpty()) {
			supportedABIs = supportedABIs.substring(0, supportedABIs.length() - 1);
		}
	}
}
