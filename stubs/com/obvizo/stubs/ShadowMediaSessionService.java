package com.obvizo.stubs;

import android.media.session.ISession;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

/**
 * Stand-in for Android's media session service, which Robolectric lacks: each session that the
 * framework creates gets an in-process SessionRecord. A plain test double, not the real service.
 */
@Implements(MediaSessionManager.class)
public class ShadowMediaSessionService extends ShadowMediaSessionManager {

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub callback, String tag,
            Bundle sessionInfo) {
        // sessionInfo is ignored here; the real service keeps it for controllers.
        return new SessionRecord(callback, tag).getSession();
    }
}
