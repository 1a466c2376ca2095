package uniapphost;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import io.dcloud.feature.uniapp.common.UniModule;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: the uni-app host's part for one JS call, named by the system properties
 * example.module, example.method and example.args (a JSON array). It prints the events, the
 * permissions granted and the page that opened with its extras, and saves target/example-METHOD.png.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        String moduleName = System.getProperty("example.module", "uniplugin_module_watermark");
        String method = System.getProperty("example.method", "toPhoto1");
        String args = System.getProperty("example.args", "[{\"floderId\":\"12\",\"title\":\"示例项目\"}]");

        UniAppHost app = new UniAppHost();
        app.printEvents = true;
        UniModule module = app.createModule(moduleName);
        System.out.println("call: " + moduleName + "." + method + " " + args);
        app.call(module, method, args);
        String[] granted = app.grantRequestedPermissions();
        if (granted != null) {
            System.out.println("granted: " + Arrays.toString(granted));
        }

        if (shadowOf(app.host).peekNextStartedActivityForResult() == null) {
            System.out.println("no page opened");
            return;
        }
        Intent intent = shadowOf(app.host).peekNextStartedActivityForResult().intent;
        System.out.println("page: " + intent.getComponent().getClassName());
        for (String key : new TreeSet<>(intent.getExtras().keySet())) {
            System.out.println("  " + key + " = " + intent.getExtras().get(key));
        }
        File picture = new File("target", "example-" + method + ".png");
        UniAppHost.savePicture(app.startNext().get(), picture);
        System.out.println("picture: " + picture.getPath());
    }
}
