// Stand-in for Google's User Messaging Platform SDK, which no registry reachable here serves.
package com.google.android.ump;

import android.content.Context;

public final class ConsentDebugSettings {
    final int debugGeography;

    private ConsentDebugSettings(Builder builder) {
        debugGeography = builder.debugGeography;
    }

    public @interface DebugGeography {
        int DEBUG_GEOGRAPHY_DISABLED = 0;
        int DEBUG_GEOGRAPHY_EEA = 1;
        int DEBUG_GEOGRAPHY_NOT_EEA = 2;
    }

    public static final class Builder {
        private int debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

        public Builder(Context context) {}

        public Builder setDebugGeography(int debugGeography) {
            this.debugGeography = debugGeography;
            return this;
        }

        /**
         * Ignores the id; the real SDK applies debug geography only to test devices so listed.
         */
        public Builder addTestDeviceHashedId(String hashedId) {
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(this);
        }
    }
}
