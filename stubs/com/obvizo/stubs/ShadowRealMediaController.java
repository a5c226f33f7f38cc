package com.obvizo.stubs;

import android.media.session.MediaController;

import org.robolectric.annotation.Implements;

/**
 * Part of the media session stand-in: a shadow with no methods, so that Robolectric's canned
 * ShadowMediaController gives way and the real MediaController talks to the SessionRecord.
 */
@Implements(MediaController.class)
public class ShadowRealMediaController {
}
