/*
 * Exercises the cloud-album camera pages. Each test points the module at a local AlbumServer or a
 * throwaway HttpServer, then opens takePhoto or takeVideo with a base URL, token, user and
 * project. After a capture, it reads what the server recorded and the file that the record's
 * picUrl points to. Upload outcomes are seen through the latest toast text, and video frames are
 * pulled out with ffmpeg. Back presses hand the page back so the host's refresh events can be
 * counted.
 */
package uni.dcloud.io.uniplugin_watermark;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import albumserver.AlbumServer;
import io.dcloud.feature.uniapp.common.UniModule;
import uni.dcloud.io.uniplugin_watermark.camera.JCameraView;
import uniapphost.Capture;
import uniapphost.UniAppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraFlowTest {

    /**
     * The token the server is started with; the offline test sends a different value to get the
     * invalid-token reply.
     */
    private static final String TOKEN = "t0k3n";
    private static final String USER = "u42";
    private static final String PROJECT = "{\"title\":\"示例项目\",\"itemId\":\"101\",\"itemName\":\"城南花园二期\","
            + "\"typeId\":\"201\",\"typeName\":\"基础施工\"}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AlbumServer server;
    private UniAppHost app;
    private UniModule module;

    @Before
    public void setUp() throws Exception {
        // Points cos.stub.dir at a fresh temporary folder for each test; tearDown clears the
        // property so it does not carry over to the next test.
        System.setProperty("cos.stub.dir", tmp.newFolder("cos").getPath());
        // Port 0 lets the system pick a free port; baseUrl supplies the one actually used.
        server = AlbumServer.start(0, TOKEN);
        app = new UniAppHost();
        module = app.createModule("uniplugin_watermark");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("cos.stub.dir");
    }

    @Test
    public void takePhotoUploadsTheStampedPhotoAndBackFiresRefreshPhoto() throws Exception {
        Activity page = open("takePhoto", TOKEN);

        Capture.tap(page);
        Capture.waitUntil(() -> "已保存到云相册".equals(toast()));

        List<JSONObject> records = server.records();
        assertEquals(1, records.size());
        JSONObject record = records.get(0);
        // parentFloderId is 1 here, and also in the test that opens the page without a project.
        assertEquals("1", record.getString("parentFloderId"));
        assertEquals("城南花园二期", record.getString("itemName"));
        assertEquals("201", record.getString("typeId"));
        // createTime follows yyyy-MM-dd HH:mm:ss. A photo record carries no isImg key, while a
        // video record has isImg 1.
        assertTrue(record.getString("createTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertFalse(record.containsKey("isImg"));
        // Stored as <userId>/<name>@<length>.<ext>; the panel is stamped at the top-left corner.
        File local = new File(shadowOf(page).getResultIntent().getStringExtra("image_path"));
        File stored = new File(URI.create(record.getString("picUrl")));
        assertEquals(USER, stored.getParentFile().getName());
        assertEquals(local.getName().replace(".jpg", "@" + local.length() + ".jpg"), stored.getName());
        Bitmap photo = BitmapFactory.decodeFile(stored.getPath());
        // The panel stamped at the top left darkens this pixel. In the left-button test the same
        // pixel stays bright because nothing is stamped.
        assertTrue(Color.red(photo.getPixel(140, 10)) < 150);

        back(page);
        assertEquals(1, app.events.size());
        assertEquals("refreshPhoto", app.events.get(0).name);
    }

    @Test
    public void takeVideoUploadsTheWatermarkedVideoAndBackFiresRefreshVideo() throws Exception {
        Activity page = open("takeVideo", TOKEN);

        Capture.hold(page);
        Capture.waitUntil(() -> "已保存到云相册".equals(toast()));

        JSONObject record = server.records().get(0);
        assertEquals("1", record.getString("isImg"));
        File stored = new File(URI.create(record.getString("picUrl")));
        // The name is passed as the message so a mismatch shows it, and the pattern embeds the
        // file's own length.
        assertTrue(stored.getName(), stored.getName().matches("watermark_\\d+@" + stored.length() + "\\.mp4"));
        // The panel is overlaid near the bottom, the top is left as recorded.
        String original = shadowOf(page).getResultIntent().getStringExtra("original_video_path");
        Bitmap recorded = frame(new File(original));
        Bitmap watermarked = frame(stored);
        // Rows 1190 to 1269 lie under the overlaid panel and must differ by more than 20 on
        // average, while the top 80 rows must differ by less than 5.
        assertTrue(difference(recorded, watermarked, 1190) > 20);
        assertTrue(difference(recorded, watermarked, 0) < 5);

        back(page);
        assertEquals(1, app.events.size());
        assertEquals("refreshVideo", app.events.get(0).name);
    }

    @Test
    public void theLeftButtonHidesThePanelAndThePlainPictureIsUploaded() throws Exception {
        Activity page = open("takePhoto", TOKEN);
        JCameraView cameraView = page.findViewById(R.id.camera_view);

        // The left button is found by its tag. Clicking it hides the panel before the shot, so the
        // unstamped picture is what gets uploaded.
        cameraView.getmCaptureLayout().findViewWithTag("left").performClick();
        assertEquals(View.GONE, page.findViewById(R.id.ll_watermark_info).getVisibility());
        Capture.tap(page);
        Capture.waitUntil(() -> "已保存到云相册".equals(toast()));

        File stored = new File(URI.create(server.records().get(0).getString("picUrl")));
        Bitmap photo = BitmapFactory.decodeFile(stored.getPath());
        assertTrue(Color.red(photo.getPixel(140, 10)) > 200);
    }

    @Test
    public void offlineWrongTokenAndExpiredKeysShowTheirToasts() throws Exception {
        Activity page = open("takePhoto", "wrong");
        ConnectivityManager manager = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(manager);
        NetworkInfo online = manager.getActiveNetworkInfo();

        // With no active network, the check fails before anything is sent, so the toast appears
        // right after the tap.
        network.setActiveNetworkInfo(null);
        Capture.tap(page);
        assertEquals("请检查网络是否连接", toast());

        network.setActiveNetworkInfo(online);
        Capture.tap(page);
        Capture.waitUntil(() -> "token无效，请重新登录".equals(toast()));
        // Only the key request reached the server with the wrong token, and the progress dialog is
        // closed again.
        assertEquals(1, server.requestCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        page.finish();

        // With a negative key lifetime the upload fails and no record is written.
        server.setKeyLifetimeSeconds(-60);
        page = open("takePhoto", TOKEN);
        Capture.tap(page);
        Capture.waitUntil(() -> "上传失败".equals(toast()));
        assertTrue(server.records().isEmpty());
    }

    @Test
    public void keysWithoutDataOrARefusedFolderIdCloseTheDialog() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis();
        // The keys are valid from now for ten minutes (600,000 ms) and use createTime's format, so
        // only the reply to the later request decides the outcome.
        String keys = "{\"code\":200,\"msg\":\"ok\",\"data\":{\"tmpSecretId\":\"id\",\"tmpSecretKey\":\"key\","
                + "\"sessionToken\":\"st\",\"startTime\":\"" + format.format(new Date(now))
                + "\",\"expiredTime\":\"" + format.format(new Date(now + 600_000)) + "\"}}";
        // In the first case a key reply with null data must end in the upload-failure toast. In
        // the second the keys are fine, but every other path answers code 500, and the toast must
        // show that reply's msg.
        String[][] cases = {{"{\"code\":200,\"msg\":\"ok\",\"data\":null}", "上传失败"}, {keys, "服务繁忙"}};
        for (String[] replyAndToast : cases) {
            // Each case gets its own server on a free loopback port, stopped in finally even when
            // an assertion fails.
            HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            other.createContext("/", ex -> {
                boolean keyRequest = ex.getRequestURI().getPath().endsWith("/getOssTemporaryKey");
                byte[] reply = (keyRequest ? replyAndToast[0] : "{\"code\":500,\"msg\":\"服务繁忙\"}").getBytes("UTF-8");
                ex.sendResponseHeaders(200, reply.length);
                ex.getResponseBody().write(reply);
                ex.close();
            });
            other.start();
            try {
                Activity page = start("takePhoto", "http://127.0.0.1:" + other.getAddress().getPort(), TOKEN, PROJECT).get();
                Capture.tap(page);
                Capture.waitUntil(() -> replyAndToast[1].equals(toast()));
                // In both cases the progress dialog ends up closed.
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
            } finally {
                other.stop(0);
            }
        }
    }

    @Test
    public void aPageOpenedWithoutAProjectStillSavesTheRecord() throws Exception {
        // The literal null takes the project's place in the JSON argument array.
        Capture.tap(start("takePhoto", server.baseUrl(), TOKEN, "null").get());
        Capture.waitUntil(() -> "已保存到云相册".equals(toast()));
        assertEquals("1", server.records().get(0).getString("parentFloderId"));
    }

    @Test
    public void whenFFmpegFailsTheRecordedVideoIsUploaded() throws Exception {
        Activity page = open("takeVideo", TOKEN);
        Capture.hold(page);
        // Polls until this JVM has an ffmpeg child process, then kills it forcibly. anyMatch
        // returns true once destroyForcibly reports that the kill was requested, which ends the
        // wait.
        Capture.waitUntil(() -> ProcessHandle.current().children()
                .filter(p -> p.info().command().orElse("").endsWith("ffmpeg"))
                .anyMatch(ProcessHandle::destroyForcibly));
        Capture.waitUntil(() -> "已保存到云相册".equals(toast()));

        File original = new File(shadowOf(page).getResultIntent().getStringExtra("video_path"));
        File stored = new File(URI.create(server.records().get(0).getString("picUrl")));
        // With the watermarking killed, the stored file is the recorded video_path, renamed with
        // its length like any other upload.
        assertEquals(original.getName().replace(".mp4", "@" + original.length() + ".mp4"), stored.getName());
    }

    @Test
    public void backWithNothingTakenFiresNoRefresh() throws Exception {
        back(open("takePhoto", TOKEN));
        // Going back without a capture fires no refresh event.
        assertTrue(app.events.isEmpty());
    }

    @Test
    public void closingThePageEndsItsClock() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Capture.assertDestroyEnds(CameraActivity.TimeThread.class, before,
                start("takePhoto", server.baseUrl(), TOKEN, PROJECT));
    }

    /** Calls the module as JS does and opens the camera page once its clock shows the time. */
    private Activity open(String method, String token) throws Exception {
        Activity page = start(method, server.baseUrl(), token, PROJECT).get();
        TextView time = page.findViewById(R.id.tvTime);
        // Waits until the clock label no longer shows its initial text.
        Capture.waitUntil(() -> !"时间".contentEquals(time.getText()));
        return page;
    }

    /** Calls the module as JS does and builds the page that it opens. */
    private ActivityController<? extends Activity> start(String method, String baseUrl, String token, String project)
            throws Exception {
        // The argument is a JSON array of base URL, token, user id and project. The project is
        // spliced in raw, so it may be an object or null.
        app.call(module, method, "[\"" + baseUrl + "\",\"" + token + "\",\"" + USER + "\"," + project + "]");
        app.grantRequestedPermissions();
        return app.startNext();
    }

    private void back(Activity page) {
        page.findViewById(R.id.ivBack).performClick();
        // The back button must finish the page; handBack then lets the host fire whatever event
        // the result calls for.
        assertTrue(page.isFinishing());
        app.handBack(page);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private Bitmap frame(File video) throws Exception {
        File png = new File(tmp.getRoot(), video.getName() + ".png");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", video.getPath(),
                "-frames:v", "1", png.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        return BitmapFactory.decodeFile(png.getPath());
    }

    /** The mean difference of red in the 120 x 80 pixels from (0, top), under the panel's width. */
    private static int difference(Bitmap a, Bitmap b, int top) {
        int sum = 0;
        for (int y = top; y < top + 80; y++) {
            for (int x = 0; x < 120; x++) {
                sum += Math.abs(Color.red(a.getPixel(x, y)) - Color.red(b.getPixel(x, y)));
            }
        }
        // Each region holds 9600 pixels, so a summed red difference of 192000 gives 20.
        return sum / (120 * 80);
    }
}
