// Stand-in for Google's User Messaging Platform SDK: showing the form records consent at once.
package com.google.android.ump;

import android.app.Activity;

public final class ConsentForm {
    ConsentForm() {}

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        // Nothing is displayed, unlike the real SDK's form.
        UserMessagingPlatform.getConsentInformation(activity).obtain();
        listener.onConsentFormDismissed(null);
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
