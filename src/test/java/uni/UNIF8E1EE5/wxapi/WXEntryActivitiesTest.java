/*
 * Checks that both WeChat entry activities resolve under the application's own package, are
 * exported, and are already finishing once they have been created and resumed.
 */
package uni.UNIF8E1EE5.wxapi;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivitiesTest {

    /** WeChat opens <application id>.wxapi.WXEntryActivity and .WXPayEntryActivity by name. */
    @Test
    public void bothOpenByTheirWeChatNamesAndClose() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String name : new String[]{".wxapi.WXEntryActivity", ".wxapi.WXPayEntryActivity"}) {
            // The class name is the package name plus the suffix, so a package of com.example
            // gives com.example.wxapi.WXEntryActivity.
            ComponentName component = new ComponentName(app.getPackageName(), app.getPackageName() + name);
            assertTrue(app.getPackageManager().getActivityInfo(component, 0).exported);
            Class<? extends Activity> page = Class.forName(component.getClassName()).asSubclass(Activity.class);
            // setup runs create, start and resume, and the activity must be finishing once that is
            // done.
            assertTrue(Robolectric.buildActivity(page, new Intent().setComponent(component)).setup().get().isFinishing());
        }
    }
}
