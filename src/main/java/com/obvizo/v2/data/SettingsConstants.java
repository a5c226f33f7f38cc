package com.obvizo.v2.data;

public final class SettingsConstants {

    /** The type of a section of the app, as its settings give it. */
    public enum ModuleType {
        /**
         * The type strings in the settings must match these names exactly, case included.
         */
        SOUND,
        LIVE
    }

    private SettingsConstants() {
    }
}
