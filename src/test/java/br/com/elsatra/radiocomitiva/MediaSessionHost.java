/*
 * Connects each MediaSession to its MediaControllers inside the test process. Every session
 * created through MediaSessionManager gets one Session record holding two reflective proxies: an
 * ISession that the session side writes into, and an ISessionController that controllers read from
 * and send commands through. What the session writes is stored in the record and passed to every
 * registered ISessionControllerCallback. Controller commands become calls on the session's
 * ISessionCallback, chosen by method name. The record is the only state both sides share. A
 * controller hears only changes made after its registerCallback, and reads earlier values through
 * the getters.
 */
package br.com.elsatra.radiocomitiva;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.ParcelableListBinder;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Process;
import android.view.KeyEvent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

/**
 * Stand-in for the part of Android's system server that joins media sessions to their controllers,
 * which Robolectric leaves out: a controller's commands reach the session's callback, and the
 * session's metadata, playback state and queue reach every controller. Registered in
 * robolectric.properties, with the real MediaController code in place of Robolectric's shadow.
 */
@Implements(MediaSessionManager.class)
public class MediaSessionHost extends ShadowMediaSessionManager {

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle sessionInfo) {
        // Each session gets its own record, and only its ISession proxy is returned. The
        // controller side is reached later through that proxy's getController case.
        return new Session(callback).session;
    }

    /** Leaves MediaController's own code in place, so that it talks to the session through the host. */
    @Implements(MediaController.class)
    public static class RealMediaController {
    }

    /**
     * Holds the last metadata, playback state, queue, launch intent and flags the session sent,
     * plus the controller callbacks to notify. Until the session sets them, the getters return
     * null, and getFlags returns 0.
     */
    private static final class Session {
        final ISessionCallback callback;
        /**
         * Copy-on-write, so a callback can be added or removed while a notification loop is
         * iterating; each loop sees the list as it was when the loop began.
         */
        final List<ISessionControllerCallback> controllers = new CopyOnWriteArrayList<>();
        /**
         * Both proxies dispatch into methods of this same record, which is how a controller's
         * getters see what the session stored.
         */
        final ISessionController controller = binder(ISessionController.class, this::control);
        final ISession session = binder(ISession.class, this::update);
        MediaMetadata metadata;
        PlaybackState state;
        List<MediaSession.QueueItem> queue;
        PendingIntent launchIntent;
        long flags;

        Session(ISessionCallback callback) {
            this.callback = callback;
        }

        /** What a session tells the system: kept, and passed on to the controllers. */
        private Object update(Object proxy, Method method, Object[] args) throws Exception {
            switch (method.getName()) {
                case "getController":
                    return controller;
                case "setMetadata":
                    // Stored first, so a later getMetadata returns it, then sent to the current
                    // controllers in registration order.
                    metadata = (MediaMetadata) args[0];
                    for (ISessionControllerCallback c : controllers) c.onMetadataChanged(metadata);
                    return null;
                case "setPlaybackState":
                    state = (PlaybackState) args[0];
                    for (ISessionControllerCallback c : controllers) c.onPlaybackStateChanged(state);
                    return null;
                case "getBinderForSetQueue":
                    // The queue does not arrive as an argument. The session is handed a
                    // ParcelableListBinder, and this lambda receives the item list, stores it, and
                    // gives each controller its own ParceledListSlice over that same list.
                    return new ParcelableListBinder<>(MediaSession.QueueItem.class, items -> {
                        queue = items;
                        for (ISessionControllerCallback c : controllers) {
                            try {
                                c.onQueueChanged(new ParceledListSlice<>(items));
                            } catch (Exception e) {
                                // A checked exception from a controller cannot leave the lambda,
                                // so it is wrapped. Throwing ends the loop, so controllers after
                                // the failing one are not told.
                                throw new IllegalStateException(e);
                            }
                        }
                    });
                case "setLaunchPendingIntent":
                    launchIntent = (PendingIntent) args[0];
                    return null;
                case "setFlags":
                    // The boxed Integer is unboxed and widened into the long field.
                    flags = (Integer) args[0];
                    return null;
                case "destroySession":
                    // Only the controllers are told. The stored values and the callback list stay,
                    // so getters still answer after this.
                    for (ISessionControllerCallback c : controllers) c.onSessionDestroyed();
                    return null;
                default:
                    // Any other session call is ignored. A typed zero is returned so that
                    // primitive return types do not fail when unboxed.
                    return defaultValue(method);
            }
        }

        /** What a controller asks: answered from the session's state, or passed to its callback. */
        private Object control(Object proxy, Method method, Object[] args) throws Exception {
            switch (method.getName()) {
                case "registerCallback":
                    // The callback is the second argument. Nothing stops duplicates, so
                    // registering twice means every change is heard twice.
                    controllers.add((ISessionControllerCallback) args[1]);
                    return null;
                case "unregisterCallback":
                    // Entries are matched on asBinder identity, so every registration with that
                    // binder is removed, duplicates included.
                    controllers.removeIf(c -> c.asBinder() == ((IInterface) args[0]).asBinder());
                    return null;
                case "getMetadata":
                    return metadata;
                case "getPlaybackState":
                    return state;
                case "getQueue":
                    // A new slice over the stored list on each call, or null until the session has
                    // set a queue.
                    return queue == null ? null : new ParceledListSlice<>(queue);
                case "getLaunchPendingIntent":
                    return launchIntent;
                case "getFlags":
                    return flags;
                case "sendMediaButton":
                    // The key event is wrapped in an ACTION_MEDIA_BUTTON intent under
                    // EXTRA_KEY_EVENT. The first argument goes on as the package, and this
                    // process's pid and uid as the caller. The call always reports true.
                    callback.onMediaButtonFromController((String) args[0], Process.myPid(), Process.myUid(),
                            new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]));
                    return true;
                default:
                    break;
            }
            // A command: the callback's method of the same name ("play" -> onPlay, "sendCommand" ->
            // onCommand) takes the caller's package, then its pid and uid, then the rest.
            String name = method.getName().startsWith("send") ? method.getName().substring(4) : method.getName();
            // Worked example: "sendCustomAction" loses "send", leaving "CustomAction", and becomes
            // "onCustomAction". "play" keeps its name and becomes "onPlay".
            String target = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (Method candidate : ISessionCallback.class.getMethods()) {
                // Parameter count separates overloads: a command with n arguments needs an n + 2
                // parameter callback method. If no method matches, nothing is called. If several
                // match, each is invoked.
                if (candidate.getName().equals(target) && candidate.getParameterCount() == args.length + 2) {
                    Object[] callArgs = new Object[args.length + 2];
                    callArgs[0] = args[0];
                    callArgs[1] = Process.myPid();
                    callArgs[2] = Process.myUid();
                    // The package already sits in slot 0, so copying starts at args[1]. For
                    // play(package), nothing is copied and onPlay receives (package, pid, uid).
                    System.arraycopy(args, 1, callArgs, 3, args.length - 1);
                    candidate.invoke(callback, callArgs);
                }
            }
            // Commands return nothing meaningful. Callers get false, 0, 0L, 0f or null according
            // to the return type.
            return defaultValue(method);
        }
    }

    /** An in-process binder whose interface is answered by the handler. */
    private static <T extends IInterface> T binder(Class<T> type, InvocationHandler handler) {
        // The proxy answers asBinder and the Object methods itself and passes the rest to the
        // handler. Attaching the proxy to the Binder under the interface name lets an in-process
        // asInterface lookup on that binder return the proxy directly.
        Binder binder = new Binder();
        T instance = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "hashCode":
                            // Identity hash and reference equality give the proxy normal identity.
                            // Without these cases, hashCode and equals would reach the handler and
                            // get 0 or false.
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return type.getSimpleName();
                        default:
                            return handler.invoke(proxy, method, args);
                    }
                }));
        binder.attachInterface(instance, type.getName());
        return instance;
    }

    /**
     * Typed zeros for boolean, int, long and float return types. Every other type gets null.
     */
    private static Object defaultValue(Method method) {
        Class<?> type = method.getReturnType();
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        return null;
    }
}
