// Stand-in for the Dorratro app's search service: it answers the bar protocol from what it is sent,
// with a bar that has no window of its own.
package com.dorratro;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.dorratro.view.bar.ActionBarViewState;

import java.util.LinkedHashMap;
import java.util.Map;

public class DorratroSearchService extends Service {

    /** Registered clients by key, and the component each registered with. */
    public final Map<String, Messenger> clients = new LinkedHashMap<>();
    public final Map<String, ComponentName> components = new LinkedHashMap<>();
    /** Every message id received, in order. */
    public final StringBuilder received = new StringBuilder();

    public Bundle lastShow;
    public String query;
    public DorratroBarState openState = DorratroBarState.FULL_CLOSE;
    public Rect containerRect;
    public Rect barRect;
    public int visibility = View.GONE;
    public int editQueryCabHeight = -1;
    public IBinder cabWindowToken;
    public int soundsPlayed;
    public int activityRestarts;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            receive(msg);
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getIntExtra("message", 0)
                == DorratroBarService.MSG_SHOW_DORRATRO_DISABLED_TOAST) {
            Toast.makeText(this, "Dorratro is disabled", Toast.LENGTH_LONG).show();
        }
        return START_NOT_STICKY;
    }

    /** Sends what the bar's own user or the Dorratro server starts to every client. */
    public void sendToClients(int what, Bundle data) {
        for (String key : clients.keySet()) {
            reply(key, what, data);
        }
    }

    private void receive(Message msg) {
        Bundle data = msg.getData();
        String key = data.getString("key");
        received.append(msg.what).append(' ');
        switch (msg.what) {
            case DorratroBarService.MSG_REGISTER_CLIENT:
                clients.put(key, msg.replyTo);
                components.put(key, data.getParcelable("componentName"));
                break;
            case DorratroBarService.MSG_UNREGISTER_CLIENT:
                clients.remove(key);
                break;
            case DorratroBarService.MSG_SHOW_DORRATRO_BAR:
                lastShow = data;
                if (!DorratroGlobal.hasUserAgreedDorratroTerms(this)) {
                    reply(key, DorratroBarService.MSG_ON_USER_AGREEMENT_NOT_ACCEPTED, null);
                    break;
                }
                containerRect = data.getParcelable("barRect");
                openState = DorratroBarState.values()[data.getInt("openState")];
                query = data.getBundle("selection").getString("hl");
                Bundle state = data.getBundle("state");
                ActionBarViewState restored = state == null ? null : (ActionBarViewState) state.getSerializable("barViewState");
                if (restored != null) {
                    query = restored.query;
                    openState = restored.openState;
                }
                visibility = View.VISIBLE;
                sendBarRect(key);
                replyVisibility(key);
                break;
            case DorratroBarService.MSG_DO_SEARCH:
                String text = data.getBundle("selection").getString("hl");
                query = text.trim().replaceAll("\\s+", " ");
                Bundle queries = new Bundle();
                if (query.equals(text)) {
                    queries.putString("com.dorratro.query", query);
                    reply(key, DorratroBarService.MSG_ON_QUERY_CHANGED, queries);
                } else {
                    queries.putString("com.dorratro.oldQuery", text);
                    queries.putString("com.dorratro.newQuery", query);
                    reply(key, DorratroBarService.MSG_ON_QUERY_REWRITTEN, queries);
                }
                break;
            case DorratroBarService.MSG_HIDE_DORRATRO_BAR:
                // The bar reports its state each time it hides; the client keeps it only for a restore.
                Bundle saved = new Bundle();
                saved.putSerializable("barViewState", new ActionBarViewState(query, openState));
                reply(key, DorratroBarService.MSG_SAVE_DORRATRO_BAR_STATE, saved);
                visibility = View.GONE;
                reply(key, DorratroBarService.MSG_DORRATRO_BAR_IS_HIDING, null);
                reply(key, DorratroBarService.MSG_ON_DORRATRO_BAR_ANIMATION_FINSHED, null);
                replyVisibility(key);
                break;
            case DorratroBarService.MSG_GET_VISIBILITY:
                replyVisibility(key);
                break;
            case DorratroBarService.MSG_ON_ACTION_BAR_HEIGHT_CHANGE:
                containerRect = data.getParcelable("rect");
                if (visibility == View.VISIBLE) {
                    sendBarRect(key);
                }
                break;
            case DorratroBarService.MSG_SHOW_EDIT_QUERY_WINDOW:
                editQueryCabHeight = data.getInt("cabHeight");
                break;
            case DorratroBarService.MSG_CAB_WINDOW_TOKEN:
                cabWindowToken = data.getIBinder("windowToken");
                break;
            case DorratroBarService.MSG_PLAY_DORRATRO_SOUND:
                soundsPlayed++;
                break;
            case DorratroBarService.MSG_ACTIVITY_RESTARTED:
                activityRestarts++;
                break;
            default:
                break;
        }
    }

    /** The bar opens across the top of the container, as tall as its open state makes it. */
    private void sendBarRect(String key) {
        int height = containerRect.height();
        if (openState == DorratroBarState.FULL_CLOSE) {
            height /= 8;
        } else if (openState == DorratroBarState.HALF_OPEN) {
            height /= 2;
        }
        barRect = new Rect(containerRect.left, containerRect.top, containerRect.right,
                containerRect.top + height);
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.dorratro.bar.rect", barRect);
        bundle.putInt("com.dorratro.bar.gravity", Gravity.TOP);
        reply(key, DorratroBarService.MSG_DORRATRO_BAR_RECT_CHANGED, bundle);
    }

    private void replyVisibility(String key) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.dorratro.bar.visibility", visibility);
        reply(key, DorratroBarService.MSG_ON_VISIBILITY_RECEIVED, bundle);
    }

    private void reply(String key, int what, Bundle data) {
        Messenger client = clients.get(key);
        if (client == null) {
            return;
        }
        Message msg = Message.obtain(null, what);
        if (data != null) {
            msg.setData(data);
        }
        try {
            client.send(msg);
        } catch (RemoteException e) {
            clients.remove(key);
        }
    }
}
