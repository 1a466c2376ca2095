package io.dcloud.weex;

import android.app.Application;

/**
 * Stand-in for the uni-app SDK's AppHookProxy: the app-start hook named as hooksClass in
 * assets/dcloud_uniplugins.json. The host calls onCreate with the Application.
 */
public interface AppHookProxy {
    void onCreate(Application application);
}
