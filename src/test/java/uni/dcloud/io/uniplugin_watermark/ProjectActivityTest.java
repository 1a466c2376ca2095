/*
 * Drives ProjectActivity under Robolectric against an AlbumServer that each test starts on a free
 * local port. The tests pick a project and a type in the page's two MaterialSpinners and read the
 * JSON the page returns in the projectJSONObjectStr extra. One test starts from the plugin's
 * takePhoto call and follows the result back into the camera page. The other tests open the page
 * straight from an intent that carries a base URL and the raw project text. The spinner lists
 * arrive asynchronously, so every step that needs them idles the main looper through
 * Capture.waitUntil before it clicks.
 */
package uni.dcloud.io.uniplugin_watermark;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import albumserver.AlbumServer;
import io.dcloud.feature.uniapp.common.UniModule;
import uniapphost.Capture;
import uniapphost.UniAppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProjectActivityTest {

    /**
     * A fresh server for each test; tearDown stops it.
     */
    private AlbumServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which baseUrl reads back. The server compares
        // tok with each request's X-Dts-Token header and answers code 401 on a mismatch.
        server = AlbumServer.start(0, "tok");
        // The static token is set to the same value before any activity is built.
        CameraActivity.token = "tok";
    }

    @After
    public void tearDown() {
        // stop(0) closes the listener at once, so the port is released before the next test starts
        // its own server.
        server.stop();
    }

    @Test
    public void pickedProjectAndTypeGoBackToTheCameraPanel() throws Exception {
        UniAppHost app = new UniAppHost();
        UniModule module = app.createModule("uniplugin_watermark");
        // takePhoto takes one JSON array of arguments: the base URL, the token, u1 and a project
        // object that holds only a title.
        app.call(module, "takePhoto", "[\"" + server.baseUrl() + "\",\"tok\",\"u1\",{\"title\":\"巡检\"}]");
        app.grantRequestedPermissions();
        Activity camera = app.startNext().get();
        // Tapping the watermark info area starts the project page from the camera, and
        // startNextFrom picks that page up.
        camera.findViewById(R.id.ll_watermark_info).performClick();
        Activity page = app.startNextFrom(camera).get();

        pick(page, R.id.spinnerName, "城南花园二期");
        pick(page, R.id.spinnerType, "主体结构");
        page.findViewById(R.id.tvSubmit).performClick();

        JSONObject result = JSON.parseObject(shadowOf(page).getResultIntent().getStringExtra("projectJSONObjectStr"));
        // Ids 101 and 202 belong to the names picked, so each id travels together with its name in
        // the result.
        assertEquals("101", result.getString("itemId"));
        assertEquals("城南花园二期", result.getString("itemName"));
        assertEquals("202", result.getString("typeId"));
        assertEquals("主体结构", result.getString("typeName"));
        // handBack delivers the page's result to the camera activity, which must then show both
        // names in its panel.
        app.handBack(page);
        assertEquals("城南花园二期", ((TextView) camera.findViewById(R.id.tvProjectName)).getText().toString());
        assertEquals("主体结构", ((TextView) camera.findViewById(R.id.tvType)).getText().toString());
    }

    @Test
    public void noProjectPlaceholderOrEmptyNewNameIsRefused() throws Exception {
        // The text {} is a project with no ids, so nothing is preselected and the first submit is
        // refused.
        Activity page = open(server.baseUrl(), "{}");
        refused(page);
        pick(page, R.id.spinnerName, "城南花园二期");
        // Choosing the placeholder after a real project must clear the choice again.
        pick(page, R.id.spinnerName, "请选择");
        refused(page);
        // After tvAddName is tapped with nothing typed, submitting must still be refused.
        page.findViewById(R.id.tvAddName).performClick();
        refused(page);
    }

    @Test
    public void typePlaceholderCountsAsNoType() throws Exception {
        Activity page = open(server.baseUrl(), "{}");
        pick(page, R.id.spinnerName, "城南花园二期");
        pick(page, R.id.spinnerType, "主体结构");
        pick(page, R.id.spinnerType, "请选择");
        page.findViewById(R.id.tvSubmit).performClick();

        JSONObject result = JSON.parseObject(shadowOf(page).getResultIntent().getStringExtra("projectJSONObjectStr"));
        // Both type fields must come back as empty strings. fastjson's getString gives null for an
        // absent key, so this also proves the keys are present.
        assertEquals("", result.getString("typeId"));
        assertEquals("", result.getString("typeName"));
    }

    @Test
    public void nullProjectInfoClosesThePage() {
        // The text null counts as no project info: the page must finish during setup and show a
        // toast.
        Activity page = open(server.baseUrl(), "null");
        assertTrue(page.isFinishing());
        assertEquals("项目信息为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void incomingIdsArePreselected() throws Exception {
        Activity page = open(server.baseUrl(), "{\"itemId\":\"102\",\"typeId\":\"212\"}");
        MaterialSpinner type = page.findViewById(R.id.spinnerType);
        // Waits until the type spinner shows the name of type 212, which proves the incoming id
        // was matched against a loaded entry.
        Capture.waitUntil(() -> "路面整修".equals(type.getText().toString()));
        page.findViewById(R.id.tvSubmit).performClick();

        JSONObject result = JSON.parseObject(shadowOf(page).getResultIntent().getStringExtra("projectJSONObjectStr"));
        // No pick is made here, so the item name can only come from matching itemId 102 in the
        // loaded project list.
        assertEquals("滨江大道改造工程", result.getString("itemName"));
        assertEquals("102", result.getString("itemId"));
        assertEquals("212", result.getString("typeId"));
    }

    @Test
    public void listsTakeOnlyCode200() throws Exception {
        // The counter is incremented only after ex.close(), so a count above zero means a whole
        // reply has gone out.
        AtomicInteger hits = new AtomicInteger();
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            // A valid list whose code is 0 and not 200; the code alone must keep it out of the
            // spinner.
            byte[] reply = "{\"code\":0,\"msg\":\"ok\",\"data\":[{\"id\":\"9\",\"folderName\":\"X\"}]}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
            hits.incrementAndGet();
        });
        other.start();
        try {
            Activity page = open("http://127.0.0.1:" + other.getAddress().getPort(), "{}");
            Capture.waitUntil(() -> hits.get() > 0);
            // waitUntil only sees the reply leave the server. The pause gives the page's
            // background request time to finish and post its result before the looper is idled
            // once more.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle(); // the reply, if handed on, is on the spinner now
            assertNull(((MaterialSpinner) page.findViewById(R.id.spinnerName)).getItems());
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void closingThePageEndsItsClock() throws Exception {
        // The snapshot is taken before the next line builds the activity, so any TimeThread
        // missing from the snapshot was started by this page.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Capture.assertDestroyEnds(ProjectActivity.TimeThread.class, before, controller(server.baseUrl(), "{}"));
    }

    private static Activity open(String baseUrl, String project) {
        return controller(baseUrl, project).get();
    }

    /**
     * setup() takes the activity through create, start and resume before returning it, so the
     * page's first requests are already under way.
     */
    private static ActivityController<ProjectActivity> controller(String baseUrl, String project) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectActivity.class)
                .putExtra("baseUrl", baseUrl).putExtra("projectJSONObjectStr", project);
        return Robolectric.buildActivity(ProjectActivity.class, intent).setup();
    }

    /** Waits until the spinner lists the name, then clicks it in the spinner's drop-down list. */
    private static void pick(Activity page, int spinnerId, String name) throws Exception {
        MaterialSpinner spinner = page.findViewById(spinnerId);
        // Waits on getItems because the lists arrive asynchronously; a click made earlier would
        // find no entry.
        Capture.waitUntil(() -> spinner.getItems() != null && spinner.getItems().contains(name));
        ListView list = spinner.getListView();
        // The name is looked up in the drop-down's own adapter, and its position there is passed
        // as both position and id. The test fails if the adapter lacks the name even though
        // getItems holds it.
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            if (name.equals(list.getAdapter().getItem(p))) {
                list.performItemClick(null, p, p);
                return;
            }
        }
        fail(name + " is not in the drop-down list");
    }

    private static void refused(Activity page) {
        // Clearing earlier toasts ensures that the assertion below sees the toast raised by this
        // submit. If this submit raises no toast, the latest text is null and the assertion fails.
        ShadowToast.reset();
        page.findViewById(R.id.tvSubmit).performClick();
        assertEquals("项目名称不能为空", ShadowToast.getTextOfLatestToast());
        // A refused submit must leave the page open and set no result.
        assertFalse(page.isFinishing());
        assertNull(shadowOf(page).getResultIntent());
    }
}
