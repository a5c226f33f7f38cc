/*
 * Backs both the ISession and the ISessionController proxies with this one handler, so a call on
 * either is routed by method name alone, and both share the same metadata, playback state, queue
 * and callback list. The MediaSession gets the ISession from ShadowMediaSessionService, and a
 * controller reaches the same record through getController.
 */
package com.obvizo.stubs;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the media session service's record of one session, in process: the ISession that
 * the session writes to and the ISessionController of its token. Transport controls, custom
 * actions and media buttons go to the session's CallbackStub; the last metadata, playback state
 * and queue are kept for controllers, and registered controller callbacks hear of each change.
 * Other calls fall back to Robolectric's deep proxy. A plain test double, not the real service.
 */
final class SessionRecord implements InvocationHandler {

    private final MediaSession.CallbackStub mCallback;
    private final String mTag;
    private final ISession mSession;
    private final ISessionController mController;
    private final Binder mControllerBinder = new Binder();
    private final List<ISessionControllerCallback> mControllerCallbacks =
            new CopyOnWriteArrayList<>();
    private MediaMetadata mMetadata;
    private PlaybackState mPlaybackState;
    private List<MediaSession.QueueItem> mQueue;
    private List<MediaSession.QueueItem> mIncomingQueue;
    private int mIncomingQueueSize;

    /** Receives the queue as MediaSession.setQueue sends it: its size, then each item behind a true. */
    private final Binder mQueueBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (mIncomingQueue == null) {
                mIncomingQueueSize = data.readInt();
                mIncomingQueue = new ArrayList<>();
            }
            while (mIncomingQueue.size() < mIncomingQueueSize && data.readBoolean()) {
                mIncomingQueue.add(data.readParcelable(MediaSession.QueueItem.class.getClassLoader(),
                        MediaSession.QueueItem.class));
            }
            if (mIncomingQueue.size() == mIncomingQueueSize) {
                mQueue = mIncomingQueue;
                mIncomingQueue = null;
            }
            return true;
        }
    };

    SessionRecord(MediaSession.CallbackStub callback, String tag) {
        mCallback = callback;
        mTag = tag;
        mSession = (ISession) Proxy.newProxyInstance(ISession.class.getClassLoader(),
                new Class<?>[] {ISession.class}, this);
        mController = (ISessionController) Proxy.newProxyInstance(
                ISessionController.class.getClassLoader(),
                new Class<?>[] {ISessionController.class}, this);
    }

    ISession getSession() {
        return mSession;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String pkg = args != null && args.length > 0 && args[0] instanceof String
                ? (String) args[0] : null;
        // The real service passes the calling client's pid and uid to the session. This stub
        // always passes its own process's pid and uid, and takes the package from whatever string
        // argument comes first.
        int pid = Process.myPid();
        int uid = Process.myUid();
        switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "SessionRecord(" + mTag + ")";
            case "asBinder":
                if (proxy == mController) {
                    return mControllerBinder;
                }
                break;
            case "getController":
                return mController;
            case "getTag":
                return mTag;
            case "play":
                mCallback.onPlay(pkg, pid, uid);
                return null;
            case "pause":
                mCallback.onPause(pkg, pid, uid);
                return null;
            case "stop":
                mCallback.onStop(pkg, pid, uid);
                return null;
            case "next":
                mCallback.onNext(pkg, pid, uid);
                return null;
            case "previous":
                mCallback.onPrevious(pkg, pid, uid);
                return null;
            case "seekTo":
                mCallback.onSeekTo(pkg, pid, uid, (Long) args[1]);
                return null;
            case "playFromMediaId":
                mCallback.onPlayFromMediaId(pkg, pid, uid, (String) args[1], (Bundle) args[2]);
                return null;
            case "sendCustomAction":
                mCallback.onCustomAction(pkg, pid, uid, (String) args[1], (Bundle) args[2]);
                return null;
            case "sendMediaButton":
                mCallback.onMediaButtonFromController(pkg, pid, uid,
                        new Intent(Intent.ACTION_MEDIA_BUTTON)
                                .putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]));
                return true;
            case "registerCallback":
                mControllerCallbacks.add((ISessionControllerCallback) args[1]);
                return null;
            case "unregisterCallback":
                mControllerCallbacks.remove(args[0]);
                return null;
            case "getMetadata":
                return mMetadata;
            case "getPlaybackState":
                return mPlaybackState;
            case "getQueue":
                return mQueue == null ? null : new ParceledListSlice<>(mQueue);
            case "setMetadata":
                mMetadata = (MediaMetadata) args[0];
                for (ISessionControllerCallback callback : mControllerCallbacks) {
                    callback.onMetadataChanged(mMetadata);
                }
                return null;
            case "setPlaybackState":
                mPlaybackState = (PlaybackState) args[0];
                for (ISessionControllerCallback callback : mControllerCallbacks) {
                    callback.onPlaybackStateChanged(mPlaybackState);
                }
                return null;
            case "getBinderForSetQueue":
                return mQueueBinder;
            case "resetQueue":
                mQueue = null;
                return null;
            case "destroySession":
                for (ISessionControllerCallback callback : mControllerCallbacks) {
                    callback.onSessionDestroyed();
                }
                mControllerCallbacks.clear();
                return null;
            default:
        }
        return method.invoke(ReflectionHelpers.createDeepProxy(method.getDeclaringClass()), args);
    }
}
