package com.obvizo.v2.core.common.activities;

import android.app.Activity;

/**
 * The app's entry screen. The music notification opens it with a deep link in its data.
 */
public class SplashscreenActivity extends Activity {
}
