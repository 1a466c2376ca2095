package io.dcloud.feature.uniapp.common;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the uni-app SDK's instance that a module reaches through mUniSDKInstance. Only the
 * members that the plugins call: the host's context, and global events, which go to the listener
 * that the host gave (JS listeners, in the real runtime).
 */
public class UniSDKInstance {

    /**
     * Receives the global events that modules fire.
     */
    public interface GlobalEventListener {
        void onGlobalEvent(String eventName, Map<String, Object> params);
    }

    private final Context context;
    private final GlobalEventListener listener;

    public UniSDKInstance(Context context, GlobalEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        if (listener != null) {
            listener.onGlobalEvent(eventName, params);
        }
    }
}
