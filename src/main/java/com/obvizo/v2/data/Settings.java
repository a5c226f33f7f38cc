/*
 * Answers per-section settings from res/raw/settings.json. getSection parses the file's "sections"
 * object on the first call and keeps it, and each getter looks up one section by id and reads one
 * field.
 */
package com.obvizo.v2.data;

import com.obvizo.furets.R;
import com.obvizo.v2.ObvizoApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's section settings, read once from res/raw/settings.json, by section id. An unknown id
 * gives a null type and false flags.
 */
public final class Settings {

    private static JSONObject sSections;

    private Settings() {
    }

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        JSONObject section = getSection(sectionId);
        // A missing section or type gives null; a type that names no ModuleType constant makes
        // valueOf throw IllegalArgumentException.
        String type = section == null ? null : section.optString("type", null);
        return type == null ? null : SettingsConstants.ModuleType.valueOf(type);
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return getFlag(sectionId, "livenobufferwhenstopped");
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        return getFlag(sectionId, "disablenotificationplayer");
    }

    private static boolean getFlag(String sectionId, String name) {
        JSONObject section = getSection(sectionId);
        // False when the section or the field is missing.
        return section != null && section.optBoolean(name);
    }

    /**
     * Synchronized, so concurrent first calls parse the file only once.
     */
    private static synchronized JSONObject getSection(String sectionId) {
        if (sSections == null) {
            InputStream in = ObvizoApplication.getContext().getResources()
                    .openRawResource(R.raw.settings);
            // The \A delimiter makes next() return the whole stream as one token.
            try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                sSections = new JSONObject(scanner.next()).getJSONObject("sections");
            } catch (JSONException e) {
                // sSections stays null here, so each later call reads the file and fails again.
                throw new IllegalStateException("Could not read the section settings", e);
            }
        }
        return sSections.optJSONObject(sectionId);
    }
}
