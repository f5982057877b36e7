/*
 * Manages one bound connection to the search service and the two Messengers that carry requests
 * out and replies in. connect binds; onServiceConnected stores the outgoing Messenger, registers
 * this client with its reply Messenger and flushes requests queued during the bind; disconnect
 * unbinds. Request methods build a Bundle and go through the private sendMessage, which succeeds
 * only once connected and queues some requests while a bind is pending. The state flags are
 * guarded by this object's lock and the queue by its own lock, taken in that order where both are
 * held.
 */
package com.dorratro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.dorratro.selection.Selection;
import com.dorratro.theme.ThemeDetector;

import java.util.ArrayList;

/**
 * Client end of a Messenger link to the service bound with action "com.dorratro.DorratroSearchService".
 * Every outgoing message carries this instance's key so the service can tell clients apart.
 */
public class DorratroBarService implements ServiceConnection {

    private static final String TAG = "DorratroBarService";

    /**
     * Created in a field initializer, so the handler binds to the Looper of the thread that
     * constructs this object, and replies run there.
     */
    private BarIncomingHandler incomingHandler = new BarIncomingHandler();
    private Messenger incomingMessenger = new Messenger(incomingHandler);
    /**
     * Null until onServiceConnected, and null again after onServiceDisconnected.
     */
    private Messenger outgoingMessenger;

    private String key;
    private Context context;

    /**
     * connecting is true from a successful bindService until onServiceConnected; bound tracks the
     * binding itself, which only disconnect clears.
     */
    private boolean connected;
    private boolean connecting;
    private boolean bound;
    private ServiceStateListener serviceStateListener;
    /**
     * Requests held while connecting, sent in insertion order once connected.
     */
    private ArrayList<DelayedMessage> messages = new ArrayList<DelayedMessage>();


    public interface ServiceStateListener {
        void onServiceConnected();

        void onServiceDisconnected();
    }

    public DorratroBarService(Context context) {
        super();
        this.context = context;
        // The millisecond count modulo 10^9 keeps the first part to at most nine digits, and the
        // identity hash helps tell apart instances created in the same millisecond; e.g.
        // 5000000042 ms and hash 77 give "42.77".
        this.key = System.currentTimeMillis() % 1000000000L + "." + System.identityHashCode(this);
    }

    public void setServiceStateListener(ServiceStateListener listener) {
        serviceStateListener = listener;
    }

    public void setBarIncomingListener(BarIncomingHandler.Callback callback) {
        incomingHandler.setCallback(callback);
    }

    public void connect() {
        synchronized (this) {
            // Repeated calls while bound or binding do nothing.
            if (connected || connecting) {
                return;
            }
            Intent intent = new Intent("com.dorratro.DorratroSearchService");
            intent.setPackage("com.dorratro");
            // BIND_AUTO_CREATE starts the service if needed. On failure no flag changes, so
            // connect can be called again.
            boolean result = this.context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            if (!result) {
                Log.e(TAG, "failed to bind service");
            } else {
                connecting = true;
                bound = true;
            }
        }
    }

    public void disconnect() {
        synchronized (this) {
            // Unbinding a connection that was never bound throws IllegalArgumentException, hence
            // the guard. A binding outlives a lost connection, so it is unbound then too.
            if (bound) {
                bound = false;
                connected = false;
                connecting = false;
                this.context.unbindService(this);
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        synchronized (this) {
            outgoingMessenger = new Messenger(service);
            // Both flags change before the queue is flushed, because each DelayedMessage goes back
            // through sendMessage, which queues or drops anything sent while connecting.
            connected = true;
            connecting = false;

            // Registration is sent before any queued request, so the service gets this key and the
            // reply Messenger first.
            registerClient();
            if (serviceStateListener != null) {
                serviceStateListener.onServiceConnected();
            }

            // Each send re-enters synchronized(this), which this thread already holds.
            synchronized (messages) {
                for (DelayedMessage message : messages) {
                    message.send();
                }

                messages.clear();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        synchronized (this) {
            outgoingMessenger = null;
            connected = false;
            // Clearing connecting means requests sent after a lost connection are dropped rather
            // than queued, until onServiceConnected runs again.
            connecting = false;

            if (serviceStateListener != null) {
                serviceStateListener.onServiceDisconnected();
            }
        }
    }

    public boolean sendMessage(int mid) {
        return sendMessage(mid, null, false);
    }

    public boolean sendMessage(int mid, Bundle data) {
        return sendMessage(mid, data, false);
    }

    public void removeAllDelayedMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }

    public void addDelayedMessage(int mid, Bundle bundle) {
        synchronized (messages) {
            messages.add(new DelayedMessage(mid, bundle));
        }
    }

    /**
     * Returns true only when the message was handed to the service. While a bind is pending, a
     * runOnConnect request is queued but still returns false; with neither flag set the request is
     * dropped.
     */
    private boolean sendMessage(int msgId, Bundle bundle, boolean runOnConnect) {

        synchronized (this) {
            try {
                if (connecting || !connected) {
                    if (connecting && runOnConnect) {
                        addDelayedMessage(msgId, bundle);
                    }
                    return false;
                }

                if (bundle == null)
                    bundle = new Bundle();

                // The caller's bundle is changed in place, and any "key" entry it had is
                // overwritten with this client's key.
                bundle.putString("key", key);
                Message msg = Message.obtain(null, msgId);
                msg.setData(bundle);
                outgoingMessenger.send(msg);

                return true;
            } catch (Throwable e) {
                Log.e(TAG, "failed to send message (" + msgId + ")", e);
                return false;
            }
        }
    }

    /**
     * Bypasses sendMessage because registration must set replyTo, which sendMessage doesn't, and
     * it runs from onServiceConnected.
     */
    public boolean registerClient() {
        try {
            ComponentName componentName = null;
            if (context instanceof Activity) {
                componentName = ((Activity) context).getComponentName();
            }

            // Contexts that aren't Activities are identified by package name plus the placeholder
            // class "unknown".
            if (componentName == null) {
                componentName = new ComponentName(context.getPackageName(), "unknown");
            }

            Message message = Message.obtain(null, MSG_REGISTER_CLIENT);
            message.getData().putString("key", key);
            message.getData().putParcelable("componentName", componentName);
            // replyTo is what lets the service answer into incomingHandler.
            message.replyTo = incomingMessenger;
            outgoingMessenger.send(message);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "failed to register client", e);
        }
        return false;
    }

    public boolean unregisterClient() {
        return sendMessage(MSG_UNREGISTER_CLIENT);
    }

    /**
     * theme and openState travel as enum ordinals, so reordering either enum's constants changes
     * what the service receives. The request is queued if a bind is still pending.
     */
    public boolean show(IBinder parentWindowToken, Selection selection, Bundle requestSettings, Rect barRect, Rect activityRect, ThemeDetector.DorratroTheme theme, DorratroBarState openState, Bundle state, boolean runOnConnect) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("selection", selection.toBundle());
        bundle.putParcelable("requestSettings", requestSettings);
        bundle.putIBinder("windowToken", parentWindowToken);
        bundle.putParcelable("barRect", barRect);
        bundle.putParcelable("windowRect", activityRect);
        bundle.putInt("theme", theme.ordinal());
        bundle.putInt("openState", openState.ordinal());
        if (state != null) {
            bundle.putParcelable("state", state);
        }
        return sendMessage(MSG_SHOW_DORRATRO_BAR, bundle, true);
    }

    public boolean sendContainerRect(Rect rect) {
        Bundle args = new Bundle();
        args.putParcelable("rect", rect);

        return sendMessage(MSG_ON_ACTION_BAR_HEIGHT_CHANGE, args);
    }


    /**
     * Sent only when already connected; otherwise it returns false and nothing is queued.
     */
    public boolean hide(boolean shouldRestore) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("shouldRestore", shouldRestore);
        return sendMessage(MSG_HIDE_DORRATRO_BAR, bundle);
    }

    public boolean doSearch(Selection selection) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("selection", selection.toBundle());
        return sendMessage(MSG_DO_SEARCH, bundle);
    }


    public boolean sendActivityRestarted() {
        return sendMessage(MSG_ACTIVITY_RESTARTED);
    }

    public boolean showEditQueryWindow(IBinder token, int cabHeight) {
        Bundle args = new Bundle();
        args.putInt("cabHeight", cabHeight);
        args.putIBinder("windowToken", token);

        return sendMessage(MSG_SHOW_EDIT_QUERY_WINDOW, args);
    }

    /**
     * runOnConnect decides whether the token is queued during a pending bind or dropped.
     */
    public boolean sendCabWindowToken(IBinder windowToken, boolean runOnConnect) {
        Bundle args = new Bundle();
        args.putIBinder("windowToken", windowToken);
        return sendMessage(MSG_CAB_WINDOW_TOKEN, args, runOnConnect);
    }

    /**
     * Queued during a pending bind, like show.
     */
    public boolean playDorratroSound() {
        return sendMessage(MSG_PLAY_DORRATRO_SOUND, null, true);
    }

    /**
     * Reaches the service through startService, with the message id as an intent extra, so it
     * needs no bound connection or registered key.
     */
    public static void showDorratroDisabledToast(Context context, Bundle searchArgs) {
        try {
            Intent intent = new Intent("com.dorratro.DorratroSearchService");
            intent.setPackage("com.dorratro");
            intent.putExtra("requestSettings", searchArgs);
            intent.putExtra("message", MSG_SHOW_DORRATRO_DISABLED_TOAST);
            context.startService(intent);
        } catch (Exception e) {
            Log.e(TAG, "failed to show toast [dorratro bar service]", e);
        }
    }

    /**
     * These values travel as Message.what: outgoing ones are read by the service and incoming ones
     * are matched in BarIncomingHandler, so a changed value changes which request or reply the
     * other side sees.
     */
    public static final int MSG_HIDE_ACTION_BAR = 1;
    public static final int MSG_ON_QUERY_REWRITTEN = 2;
    public static final int MSG_ON_QUERY_CHANGED = 3;
    public static final int MSG_REGISTER_CLIENT = 4;
    public static final int MSG_SHOW_DORRATRO_BAR = 5;
    public static final int MSG_HIDE_DORRATRO_BAR = 6;
    public static final int MSG_DO_SEARCH = 7;
    public static final int MSG_SAVE_DORRATRO_BAR_STATE = 8;
    public static final int MSG_DORRATRO_BAR_IS_HIDING = 10;
    public static final int MSG_ACTIVITY_RESTARTED = 11;
    public static final int MSG_DORRATRO_BAR_RECT_CHANGED = 12;
    public static final int MSG_GET_VISIBILITY = 13;
    public static final int MSG_ON_VISIBILITY_RECEIVED = 14;
    public static final int MSG_ON_ACTION_BAR_HEIGHT_CHANGE = 15;
    public static final int MSG_SHOW_EDIT_QUERY_WINDOW = 16;
    public static final int MSG_ON_DORRATRO_BAR_ANIMATION_FINSHED = 17;
    public static final int MSG_ON_DORRATRO_DISABLED = 18;
    public static final int MSG_UNREGISTER_CLIENT = 19;
    public static final int MSG_SHOW_DORRATRO_DISABLED_TOAST = 20;
    public static final int MSG_PLAY_DORRATRO_SOUND = 21;
    public static final int MSG_CAB_WINDOW_TOKEN = 22;
    public static final int MSG_ON_USER_AGREEMENT_NOT_ACCEPTED = 23;

    /**
     * Holds one request for replay. send uses the two-argument sendMessage, so a replayed message
     * is never queued a second time.
     */
    private class DelayedMessage {

        private Bundle data;
        private int what;

        public DelayedMessage(int what, Bundle data) {
            this.data = data;
            this.what = what;
        }

        public void send() {
            sendMessage(what, data);
        }
    }
}
