// Stand-in for Google's User Messaging Platform SDK, which no registry reachable here serves.
package com.google.android.ump;

public final class FormError {
    private final String message;

    FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
