/*
 * Drives the plug-in end to end under Robolectric. It makes an activity and hands it to HA, then
 * runs the device-info, network, HTTP and consent calls in turn and prints each result. The
 * consent steps depend on order: setup must come first, and the form and status checks read the
 * state left by requestConsentInfoUpdate.
 */
package com.midara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.midara.analytics.HA;
import com.midara.forge.cmp.CMPNative;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part: calls each job of the plug-in as the game's C# does and prints what comes
 * back. Not a test; run it with mvn test -Dtest=UnityExample (see the README for its properties).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HA.SetActivity(activity);

        System.out.println("HA.fillDeviceInfo: " + Arrays.toString(fillDeviceInfo()));
        System.out.println("HA.connectionStatus: " + HA.connectionStatus());

        // example.params is a comma list of name,value pairs. The empty check matters because
        // "".split(",") yields one empty string, not an empty array.
        String params = System.getProperty("example.params", "");
        // With no headers and a null body the request goes out as a GET over "http". The endpoint
        // defaults to localhost.
        String[] reply = HA.doHttpsRequest(System.getProperty("example.endpoint", "localhost"),
                System.getProperty("example.path", ""), "http",
                params.isEmpty() ? new String[0] : params.split(","), new String[0], null);
        System.out.println("HA.doHttpsRequest: " + Arrays.toString(reply));

        // Geography defaults to 1, which is DEBUG_GEOGRAPHY_EEA. Under it the consent form is
        // available and consent stays required until the form is shown.
        CMPNative.setup(activity, Integer.getInteger("example.geography", 1), System.getProperty("example.testDevice", "TEST-DEVICE"));
        CMPNative.requestConsentInfoUpdate(print("CMPNative.requestConsentInfoUpdate"));
        printConsent();
        CMPNative.showConsentForm(print("CMPNative.showConsentForm"));
        printConsent();
        CMPNative.showPrivacyOptionsForm(print("CMPNative.showPrivacyOptionsForm"));
        CMPNative.resetConsent();
        // print, not println, so the consent line that follows lands on the same output line.
        System.out.print("after CMPNative.resetConsent: ");
        printConsent();
    }

    /** As Unity calls it: off Android's main thread, while the main looper runs Play services' callbacks. */
    public static String[] fillDeviceInfo() throws InterruptedException {
        AtomicReference<String[]> info = new AtomicReference<>();
        Thread unity = new Thread(() -> info.set(HA.fillDeviceInfo()));
        unity.start();
        // Robolectric runs main-looper tasks only when the test thread idles the looper. This loop
        // therefore idles it and waits up to 10 ms per turn until the worker ends. Blocking on
        // join alone would leave unrun any callback the worker waits on.
        while (unity.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            unity.join(10);
        }
        // Null if HA.fillDeviceInfo threw, because the worker then never sets info.
        return info.get();
    }

    private static void printConsent() {
        System.out.println("CMPNative.isConsentFormAvailable: " + CMPNative.isConsentFormAvailable()
                + ", getConsentStatus: " + CMPNative.getConsentStatus() + ", canRequestAds: " + CMPNative.canRequestAds());
    }

    /**
     * Builds an event that prints success for the no-argument OnInvoke and prints the error text
     * for the other.
     */
    private static CMPNative.NativeEvent print(String job) {
        return new CMPNative.NativeEvent() {
            public void OnInvoke() {
                System.out.println(job + ": success");
            }

            public void OnInvoke(String error) {
                System.out.println(job + ": error: " + error);
            }
        };
    }
}
