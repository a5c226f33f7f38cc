package com.obvizo.v2;

/**
 * Constants only; the private constructor below prevents instances.
 */
public final class CommonConstants {

    /** The app's own scheme, which the notification's deep links start with. */
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "furets://";

    private CommonConstants() {
    }
}
