package com.midara.forge.cmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.ump.ConsentDebugSettings.DebugGeography;
import com.google.android.ump.ConsentInformation.ConsentStatus;

import java.lang.reflect.Field;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CMPNativeTest {
    private Activity activity;

    /** Records the one callback: "ok" for success, else the error message. */
    private static class Result implements CMPNative.NativeEvent {
        /**
         * Stays null when no callback has run.
         */
        String value;

        public void OnInvoke() {
            value = "ok";
        }

        public void OnInvoke(String error) {
            value = error;
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // CMPNative keeps its state in statics, which outlive a test: start each one as the app does.
        for (String name : new String[]{"consentInformation", "consentForm"}) {
            // These names must match CMPNative's private fields. After a rename, getDeclaredField
            // throws NoSuchFieldException and every test fails in setUp.
            Field field = CMPNative.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private void setup(int debugGeography) {
        CMPNative.setup(activity, debugGeography, "TEST-DEVICE");
        CMPNative.resetConsent();
    }

    private static String call(Consumer<CMPNative.NativeEvent> job) {
        Result result = new Result();
        job.accept(result);
        return result.value;
    }

    @Test
    public void inTheEeaTheFormLoadsAndShowingItObtainsConsent() {
        setup(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        assertEquals("ok", call(CMPNative::requestConsentInfoUpdate));
        assertTrue(CMPNative.isConsentFormAvailable());
        assertEquals(ConsentStatus.REQUIRED, CMPNative.getConsentStatus());
        assertFalse(CMPNative.canRequestAds());

        assertEquals("ok", call(CMPNative::showConsentForm));
        assertEquals(ConsentStatus.OBTAINED, CMPNative.getConsentStatus());
        assertTrue(CMPNative.canRequestAds());
    }

    @Test
    public void outsideTheEeaNoFormIsNeededAndAdsAreAllowed() {
        setup(DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA);
        assertEquals("ok", call(CMPNative::requestConsentInfoUpdate));
        assertFalse(CMPNative.isConsentFormAvailable());
        assertEquals(ConsentStatus.NOT_REQUIRED, CMPNative.getConsentStatus());
        assertTrue(CMPNative.canRequestAds());
        assertEquals("Consent form is not loaded", call(CMPNative::showConsentForm));
    }

    @Test
    public void withNoGeographyTheUpdateErrorReachesTheEvent() {
        setup(DebugGeography.DEBUG_GEOGRAPHY_DISABLED);
        String error = call(CMPNative::requestConsentInfoUpdate);
        // The error doubles as the assertion's message, so a failure prints what actually came
        // back.
        assertTrue(error, error.contains("region is unknown"));
        assertEquals(ConsentStatus.UNKNOWN, CMPNative.getConsentStatus());
    }

    @Test
    public void privacyOptionsShowOnlyWhereAFormIsAvailable() {
        setup(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        call(CMPNative::requestConsentInfoUpdate);
        assertEquals("ok", call(CMPNative::showPrivacyOptionsForm));

        setup(DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA);
        call(CMPNative::requestConsentInfoUpdate);
        assertEquals("No privacy options form is available", call(CMPNative::showPrivacyOptionsForm));
    }

    @Test
    public void resetConsentWorksBeforeAndAfterSetup() {
        // Runs while consentInformation is still null from setUp, and must not throw.
        CMPNative.resetConsent();

        setup(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        call(CMPNative::requestConsentInfoUpdate);
        call(CMPNative::showConsentForm);
        CMPNative.resetConsent();
        assertEquals(ConsentStatus.UNKNOWN, CMPNative.getConsentStatus());
        assertFalse(CMPNative.isConsentFormAvailable());
    }
}
