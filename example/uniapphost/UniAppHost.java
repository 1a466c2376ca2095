package uniapphost;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;
import io.dcloud.weex.AppHookProxy;

import static org.robolectric.Shadows.shadowOf;

/**
 * The uni-app runtime's part under Robolectric: reads assets/dcloud_uniplugins.json, calls the
 * hooksClass, opens a host Activity, creates modules, calls their JS methods, answers permission
 * requests, starts the pages asked for and hands their results back, as Android would.
 */
public class UniAppHost {

    /** The Activity that modules get as context; it hands results on to each module. */
    public static class HostActivity extends Activity {
        public final List<UniModule> modules = new ArrayList<>();

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            for (UniModule module : new ArrayList<>(modules)) {
                module.onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            for (UniModule module : new ArrayList<>(modules)) {
                module.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /** A global event as a JS listener gets it. */
    public static class Event {
        public final String name;
        public final Map<String, Object> params;

        Event(String name, Map<String, Object> params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + JSON.toJSONString(params);
        }
    }

    public final Application application;
    public final Map<String, String> moduleClasses = new HashMap<>(); // registered name -> class
    public final HostActivity host;
    public final List<Event> events = new ArrayList<>(); // global events fired, in order
    public boolean printEvents;

    private final Map<Activity, Activity> startedFrom = new IdentityHashMap<>();
    private ShadowActivity.PermissionsRequest answeredRequest;

    /** Reads the registration, calls each hooksClass's onCreate, and opens the host Activity. */
    public UniAppHost() throws Exception {
        application = RuntimeEnvironment.getApplication();
        InputStream in = application.getAssets().open("dcloud_uniplugins.json");
        JSONArray nativePlugins = JSON.parseObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("nativePlugins");
        in.close();
        for (int i = 0; i < nativePlugins.size(); i++) {
            JSONObject entry = nativePlugins.getJSONObject(i);
            JSONArray plugins = entry.getJSONArray("plugins");
            for (int j = 0; j < plugins.size(); j++) {
                moduleClasses.put(plugins.getJSONObject(j).getString("name"), plugins.getJSONObject(j).getString("class"));
            }
            if (entry.getString("hooksClass") != null) {
                Object hook = Class.forName(entry.getString("hooksClass")).getDeclaredConstructor().newInstance();
                ((AppHookProxy) hook).onCreate(application);
            }
        }
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        idle();
    }

    /** Creates the registered module; its instance's context is the host, its events go to events. */
    public UniModule createModule(String name) throws Exception {
        String className = moduleClasses.get(name);
        if (className == null) {
            throw new IllegalArgumentException("no module registered as " + name);
        }
        UniModule module = (UniModule) Class.forName(className).getDeclaredConstructor().newInstance();
        module.mUniSDKInstance = new UniSDKInstance(host, (eventName, params) -> {
            Event event = new Event(eventName, params);
            events.add(event);
            if (printEvents) {
                System.out.println("event: " + event);
            }
        });
        host.modules.add(module);
        return module;
    }

    /** Calls the @UniJSMethod with a JSON array's items converted to its parameter types, as JS would. */
    public Object call(UniModule module, String methodName, String jsonArgs) throws Exception {
        JSONArray args = JSON.parseArray(jsonArgs == null ? "[]" : jsonArgs);
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length && i < args.size(); i++) {
                    values[i] = args.getObject(i, types[i]);
                }
                try {
                    return method.invoke(module, values);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                } finally {
                    idle();
                }
            }
        }
        throw new NoSuchMethodException("@UniJSMethod " + module.getClass().getName() + "." + methodName);
    }

    /** Grants the host's last unanswered permission request and hands the answer on; null if none. */
    public String[] grantRequestedPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        if (request == null || request == answeredRequest) {
            return null;
        }
        answeredRequest = request;
        dropPermissionDialog();
        String[] permissions = request.requestedPermissions;
        shadowOf(application).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        host.onRequestPermissionsResult(request.requestCode, permissions, results);
        idle();
        return permissions;
    }

    /** Starts the page that the host asked for; see startNextFrom. */
    public ActivityController<? extends Activity> startNext() throws Exception {
        return startNextFrom(host);
    }

    /** Builds the Activity last started (by from, which gets its result) up to visible; null if none. */
    public ActivityController<? extends Activity> startNextFrom(Activity from) throws Exception {
        dropPermissionDialog();
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        if (started == null) {
            return null;
        }
        Class<? extends Activity> pageClass =
                Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(pageClass, started.intent);
        startedFrom.put(controller.get(), from);
        controller.create().start().postCreate(null).resume().visible();
        idle();
        return controller;
    }

    /** Hands the page's result (its setResult code and Intent) back to the Activity that started it. */
    public void handBack(Activity page) {
        ShadowActivity shadowPage = shadowOf(page);
        shadowOf(startedFrom.get(page)).receiveResult(page.getIntent(), shadowPage.getResultCode(), shadowPage.getResultIntent());
        idle();
    }

    /** Android's permission dialog, which Robolectric records as a started Activity, is not a page. */
    private void dropPermissionDialog() {
        ShadowActivity.IntentForResult top = shadowOf(host).peekNextStartedActivityForResult();
        if (top != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(top.intent.getAction())) {
            shadowOf(host).getNextStartedActivityForResult();
        }
    }

    /** Runs the work posted to the main looper. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the Activity's window (laid out by the idle looper) into a PNG file. */
    public static void savePicture(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
