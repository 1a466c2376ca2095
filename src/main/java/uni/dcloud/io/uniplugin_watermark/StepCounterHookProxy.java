/*
 * Initializes EasyHttpUtils with the Application when the host app's creation hook runs.
 */
package uni.dcloud.io.uniplugin_watermark;

import android.app.Application;

import io.dcloud.weex.AppHookProxy;

public class StepCounterHookProxy implements AppHookProxy {

    @Override
    public void onCreate(Application application) {
        EasyHttpUtils.init(application);
    }
}
