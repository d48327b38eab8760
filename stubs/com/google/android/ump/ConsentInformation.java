// Stand-in for Google's User Messaging Platform SDK: decides from the debug geography, since
// Google's consent server can't be reached from here.
package com.google.android.ump;

import android.app.Activity;

public final class ConsentInformation {
    private int consentStatus = ConsentStatus.UNKNOWN;
    private boolean formAvailable;

    ConsentInformation() {}

    /**
     * Calls a listener before returning. The real SDK answers later, after a network request.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        ConsentDebugSettings settings = params.consentDebugSettings;
        int geography = settings == null ? ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED : settings.debugGeography;
        if (geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA) {
            if (consentStatus != ConsentStatus.OBTAINED) consentStatus = ConsentStatus.REQUIRED;
            formAvailable = true;
        } else if (geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA) {
            consentStatus = ConsentStatus.NOT_REQUIRED;
            formAvailable = false;
        } else {
            failureListener.onConsentInfoUpdateFailure(new FormError("The region is unknown: no debug geography is set"));
            return;
        }
        successListener.onConsentInfoUpdateSuccess();
    }

    public boolean isConsentFormAvailable() {
        return formAvailable;
    }

    public boolean canRequestAds() {
        return consentStatus == ConsentStatus.NOT_REQUIRED || consentStatus == ConsentStatus.OBTAINED;
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public void reset() {
        consentStatus = ConsentStatus.UNKNOWN;
        formAvailable = false;
    }

    void obtain() {
        consentStatus = ConsentStatus.OBTAINED;
    }

    public @interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
