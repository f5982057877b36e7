/*
 * Dispatches the messages the search service sends back, turning each known Message.what id into a
 * typed call on one Callback after unpacking its Bundle extras. DorratroBarService passes this
 * handler's Messenger as replyTo when it registers, so replies arrive here on the Looper this
 * handler was created on, one message at a time. Any id without its own case reaches onBarMessage
 * with the raw message.
 */
package com.dorratro;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class BarIncomingHandler extends Handler {

    private Callback callback;

    /**
     * handleMessage uses callback without a null check, so this must be called before any reply
     * can arrive.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        // getData never returns null, so a message sent with no data yields an empty Bundle and
        // missing keys read as null, 0 or false.
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case DorratroBarService.MSG_ON_QUERY_CHANGED:
                callback.onQueryChanged(bundle.getString("com.dorratro.query"));
                break;
            case DorratroBarService.MSG_ON_QUERY_REWRITTEN:
                callback.onQueryRewritten(
                        bundle.getString("com.dorratro.oldQuery"),
                        bundle.getString("com.dorratro.newQuery")
                );
                break;
            case DorratroBarService.MSG_HIDE_ACTION_BAR:
                callback.onBarHidden();
                break;
            case DorratroBarService.MSG_SAVE_DORRATRO_BAR_STATE:
                callback.onSaveDorratroBarState(bundle);
                break;
            case DorratroBarService.MSG_DORRATRO_BAR_IS_HIDING:
                callback.onBarIsHidding();
                break;
            case DorratroBarService.MSG_ON_DORRATRO_BAR_ANIMATION_FINSHED:
                callback.onBarAnimationFinished();
                break;
            case DorratroBarService.MSG_DORRATRO_BAR_RECT_CHANGED:
                // If the rect is absent, barRect is null and is passed on as it is.
                Rect barRect = bundle.getParcelable("com.dorratro.bar.rect");
                int windowGravity = bundle.getInt("com.dorratro.bar.gravity");
                callback.onBarRectChanged(barRect, windowGravity);
                break;
            case DorratroBarService.MSG_ON_VISIBILITY_RECEIVED:
                int visibility = bundle.getInt("com.dorratro.bar.visibility");
                callback.onBarVisibilityChanged(visibility);
                break;
            case DorratroBarService.MSG_ON_DORRATRO_DISABLED:
                // A missing flag counts as not forced.
                callback.onDorratroDisabled(bundle.getBoolean("com.dorratro.force.disabled", false));
                break;
            case DorratroBarService.MSG_ON_USER_AGREEMENT_NOT_ACCEPTED:
                callback.onUserAgreementNotAccepted();
                break;

            // Unrecognised ids are handed over whole so the callback can read what and data
            // itself.
            default:
                callback.onBarMessage(msg);
                break;
        }
    }

    /**
     * Every method runs on the handler's thread, in the order the messages were sent.
     */
    public static interface Callback {
        public void onBarHidden();
        public void onBarIsHidding();
        public void onBarAnimationFinished();
        public void onQueryRewritten(String oldQuery, String newQuery);
        public void onQueryChanged(String query);
        public void onSaveDorratroBarState(Bundle bundle);
        public void onBarRectChanged(Rect rect, int gravity);
        public void onBarVisibilityChanged(int visibility);
        public void onBarMessage(Message msg);
        public void onDorratroDisabled(boolean forceDisabled);
        public void onUserAgreementNotAccepted();
    }
}
