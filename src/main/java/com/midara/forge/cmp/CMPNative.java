/*
 * Wraps the Google User Messaging Platform consent flow behind static calls that report back
 * through NativeEvent. setup must run first, because it stores the activity, the
 * ConsentInformation and the request parameters that the later calls read. The usual order is
 * requestConsentInfoUpdate, which loads the form when one is available, then showConsentForm,
 * which needs that loaded form. The query methods read the stored consent state directly.
 */
package com.midara.forge.cmp;

import android.app.Activity;
import android.util.Log;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class CMPNative {
    private static ConsentInformation consentInformation;
    /**
     * Set only by a successful loadConsentForm; showConsentForm reports an error while it is null.
     */
    private static ConsentForm consentForm;
    private static ConsentRequestParameters consentRequestParameters;
    private static Activity unityActivity;
    
    public static void setup(Activity unityActivity, int debugGeography, String testDeviceHashedId) {
        CMPNative.unityActivity = unityActivity;
        consentInformation = UserMessagingPlatform.getConsentInformation(unityActivity);
        ConsentDebugSettings debugSettings = null;
        // With debugging disabled, the settings carry no geography and no test device; otherwise
        // the given geography applies to the device identified by testDeviceHashedId.
        if(debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED) {            
            debugSettings = new ConsentDebugSettings.Builder(unityActivity).build();
        } else {
            debugSettings = new ConsentDebugSettings.Builder(unityActivity)
                .setDebugGeography(debugGeography)
                .addTestDeviceHashedId(testDeviceHashedId)
                .build();
        }
        consentRequestParameters = new ConsentRequestParameters.Builder()
            .setConsentDebugSettings(debugSettings)
            .build();
    }

    /**
     * On success with a form available, this chains into loadConsentForm, so the event fires only
     * when that load ends; with no form, it fires at once with no argument. A failure is logged
     * and passed on as the error message.
     */
    public static void requestConsentInfoUpdate(NativeEvent event) {
        consentInformation.requestConsentInfoUpdate(
            unityActivity,
            consentRequestParameters,
            () -> {
              // The consent information state was updated.
              // You are now ready to check if a form is available.
              if (consentInformation.isConsentFormAvailable()) {
                loadConsentForm(event);
              } else
              {
                event.OnInvoke();
              }
            },
            (FormError formError) -> {
                Log.e("CMP", "ConsentInfoUpdateFailure: " + formError.getMessage());
                event.OnInvoke(formError.getMessage());
            });
    } 

    /**
     * Stores the loaded form for showConsentForm and reports success with no argument, or passes
     * the error message on failure.
     */
    public static void loadConsentForm(NativeEvent event) {
        UserMessagingPlatform.loadConsentForm(
            unityActivity,
            (ConsentForm form) -> {
              consentForm = form;
              event.OnInvoke();
            },
            (FormError formError) -> event.OnInvoke(formError.getMessage()));
    }

    /**
     * Shows the form on the UI thread and reports the result when it is dismissed; with no form
     * loaded, it fails at once on the calling thread.
     */
    public static void showConsentForm(NativeEvent eventListener) {
        if(consentForm != null) {
            unityActivity.runOnUiThread(new Runnable() {
                public void run() {
                    consentForm.show(unityActivity, (error) -> {
                        if(error != null) {
                            eventListener.OnInvoke(error.getMessage());
                        }
                        else {
                            eventListener.OnInvoke();
                        }
                    });
                }
            });
        }
        else {
            eventListener.OnInvoke("Consent form is not loaded");
        }
    }

    /**
     * Unlike showConsentForm, this needs no loaded form; it runs on the UI thread and reports
     * through the same success-or-message convention.
     */
    public static void showPrivacyOptionsForm(NativeEvent eventListener) {        
        unityActivity.runOnUiThread(new Runnable() {
            public void run() {
                UserMessagingPlatform.showPrivacyOptionsForm(unityActivity, 
                    (error) -> {
                        if(error != null) {
                            eventListener.OnInvoke(error.getMessage());
                        }
                        else {
                            eventListener.OnInvoke();
                        }
                    }
                );
            }
        });
    }

    /**
     * This and the two queries below read consentInformation without a null check, so setup must
     * already have run.
     */
    public static boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    public static boolean isConsentFormAvailable() {
        return consentInformation.isConsentFormAvailable();
    }

    public static int getConsentStatus() {
        return consentInformation.getConsentStatus();
    }

    public static void resetConsent() {
        // The null check makes a call before setup do nothing.
        if(consentInformation != null)
            consentInformation.reset();
    }

    /**
     * The no-argument call signals success; the string call carries an error message.
     */
    public interface NativeEvent {
        void OnInvoke();
        void OnInvoke(String error);
    }
}
