// Stand-in for Google's User Messaging Platform SDK, which no registry reachable here serves.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    private static final ConsentInformation consentInformation = new ConsentInformation();

    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    /**
     * Answers at once; the real SDK loads the form over the network and calls back later.
     */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener successListener,
                                       OnConsentFormLoadFailureListener failureListener) {
        if (consentInformation.isConsentFormAvailable()) {
            successListener.onConsentFormLoadSuccess(new ConsentForm());
        } else {
            failureListener.onConsentFormLoadFailure(new FormError("No consent form is available"));
        }
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        if (consentInformation.isConsentFormAvailable()) {
            new ConsentForm().show(activity, listener);
        } else {
            listener.onConsentFormDismissed(new FormError("No privacy options form is available"));
        }
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }
}
