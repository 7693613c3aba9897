/*
 * Keeps three boolean flags in one private SharedPreferences file: feedback given, feedback prompt
 * shown and session active. Each setter writes its key at once with commit(). Only the
 * feedback-given flag can be read back through this class.
 */
package com.bramerel.collagemaker.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved flags, kept in one SharedPreferences file. Writes use commit() so a screen
 * started right after reads the new value.
 */
public class AppPreferences {

    private static final String PREFS_NAME = "collage_maker_prefs";
    private static final String KEY_FEEDBACK_GIVEN = "feedback_given";
    private static final String KEY_FEEDBACK_PROMPT_SHOWN = "feedback_prompt_shown";
    private static final String KEY_SESSION_ACTIVE = "session_active";

    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isFeedbackGiven() {
        // A key never written reads as false, so on a fresh install no feedback counts as given.
        return prefs.getBoolean(KEY_FEEDBACK_GIVEN, false);
    }

    public void setFeedbackGiven(boolean given) {
        prefs.edit().putBoolean(KEY_FEEDBACK_GIVEN, given).commit();
    }

    public void setFeedbackPromptShown(boolean shown) {
        prefs.edit().putBoolean(KEY_FEEDBACK_PROMPT_SHOWN, shown).commit();
    }

    public void setSessionActive(boolean active) {
        prefs.edit().putBoolean(KEY_SESSION_ACTIVE, active).commit();
    }
}
