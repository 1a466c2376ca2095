/*
 * Drives the watermark module's native pages end to end under Robolectric. Each test calls a
 * module method with a JSON project array, grants or refuses the permissions it asks for, and
 * starts the page it opens. It then taps or holds the capture button and hands the finished page
 * back, so that its result becomes a host event. Photos are checked by decoding the saved file and
 * sampling regions against the GROUND and SKY colours. Videos are checked by running ffprobe and
 * ffmpeg on the produced files, so both tools must be on the PATH.
 */
package io.dcloud.uniplugin_watermark;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.dcloud.feature.uniapp.common.UniModule;
import uni.dcloud.io.uniplugin_module_watermark.R;
import uni.dcloud.io.uniplugin_watermark.camera.JCameraView;
import uniapphost.Capture;
import uniapphost.UniAppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativePageFlowTest {

    /**
     * A project entry with a floderId; withoutFloderIdOnlyTheTipShows shows that without one the
     * capture controls are hidden.
     */
    private static final String PROJECT = "[{\"floderId\":\"12\",\"title\":\"示例项目\",\"itemName\":\"一号楼\"}]";

    private UniAppHost app;
    private UniModule module;

    @Before
    public void setUp() throws Exception {
        app = new UniAppHost();
        // A fresh host and module for each test, so app.events starts empty and events.get(0) is
        // this test's first event.
        module = app.createModule("uniplugin_module_watermark");
    }

    @Test
    public void toPhoto1HandsBackTheStampedPhoto() throws Exception {
        app.call(module, "toPhoto1", PROJECT);
        assertNotNull(app.grantRequestedPermissions());
        Activity page = app.startNext().get();

        Capture.tap(page);

        // Taking a photo finishes the page by itself. handBack then delivers its result, which
        // must give exactly one photo1 event whose length param equals the size of the file at
        // data.
        assertTrue(page.isFinishing());
        app.handBack(page);
        assertEquals(1, app.events.size());
        assertEquals("photo1", app.events.get(0).name);
        String path = (String) app.events.get(0).params.get("data");
        assertEquals(new File(path).length(), app.events.get(0).params.get("length"));
        Bitmap photo = BitmapFactory.decodeFile(path);
        assertEquals(720, photo.getWidth());
        assertTrue(((String) app.events.get(0).params.get("projectJSONObjectStr")).contains("一号楼"));
    }

    @Test
    public void toVideo1HandsBackTheWatermarkedVideo() throws Exception {
        Map<String, Object> video = capture("toVideo1");

        assertEquals("video1", app.events.get(0).name);
        File water = new File((String) video.get("waterVideoPath"));
        assertTrue(water.getName().matches("watermark_\\d+\\.mp4"));
        assertEquals("h264", run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=codec_name", "-of", "csv=p=0", water.getPath()).trim());
        File original = new File((String) video.get("originalVidePath"));
        assertTrue(original.length() > 0);
        assertEquals(original.length(), video.get("length"));
    }

    @Test
    public void confirmFlowsOpenThePageWithoutAsking() throws Exception {
        // With both permissions granted up front, neither confirm flow needs a request, which the
        // null last request at the end proves.
        shadowOf(app.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        for (String method : new String[] {"toConfirmPhoto1", "toConfirmVideo2"}) {
            Activity page = open(method);
            assertTrue(page instanceof NativePageActivity);
            assertFalse(page.isFinishing());
        }
        assertNull(shadowOf(app.host).getLastRequestedPermission());
    }

    @Test
    public void eachJumpTypeHandedBackFiresItsOwnEvent() throws Exception {
        List<String> expected = new ArrayList<>();
        // Each event name is the method suffix with its first letter lowered, so ConfirmPhoto1
        // gives confirmPhoto1. Photo flows also open a second page and tap the panel, which adds
        // confirmPhoto1Project. The expected list therefore holds twelve names in firing order.
        for (String flow : new String[] {"Photo1", "Photo2", "ConfirmPhoto1", "ConfirmPhoto2",
                "Video1", "Video2", "ConfirmVideo1", "ConfirmVideo2"}) {
            String event = Character.toLowerCase(flow.charAt(0)) + flow.substring(1);
            capture("to" + flow);
            expected.add(event);
            if (flow.contains("Photo")) {
                tapPanel("to" + flow);
                expected.add(event + "Project");
            }
        }
        List<String> fired = new ArrayList<>();
        for (UniAppHost.Event e : app.events) {
            fired.add(e.name);
        }
        assertEquals(expected, fired);
    }

    @Test
    public void aTapOnThePanelHandsBackTheProjectOnPhotoPagesOnly() throws Exception {
        tapPanel("toPhoto1");
        assertEquals("photo1Project", app.events.get(0).name);
        assertTrue(((String) app.events.get(0).params.get("data")).contains("\"floderId\":\"12\""));

        // On a video page a panel click must neither finish the page nor fire anything, so the
        // count stays at the one event from the photo page.
        Activity page = open("toVideo1");
        page.findViewById(R.id.ll_watermark_info).performClick();
        assertFalse(page.isFinishing());
        assertEquals(1, app.events.size());
    }

    @Test
    public void withoutFloderIdOnlyTheTipShows() throws Exception {
        app.call(module, "toPhoto1", "[{\"title\":\"示例项目\"}]");
        app.grantRequestedPermissions();
        Activity page = app.startNext().get();

        assertEquals(View.VISIBLE, page.findViewById(R.id.tvTips).getVisibility());
        JCameraView camera = page.findViewById(R.id.camera_view);
        // Without floderId the capture layout is gone, so this page offers no way to take a photo.
        assertEquals(View.GONE, camera.getmCaptureLayout().getVisibility());
    }

    @Test
    public void aDeniedPermissionShowsAToastAndOpensNoPage() throws Exception {
        app.call(module, "toVideo1", PROJECT);
        ShadowActivity.PermissionsRequest request = shadowOf(app.host).getLastRequestedPermission();
        // Entries left at zero equal PERMISSION_GRANTED, so only the last requested permission is
        // refused.
        int[] results = new int[request.requestedPermissions.length];
        results[results.length - 1] = PackageManager.PERMISSION_DENIED; // RECORD_AUDIO only
        app.host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        app.idle();

        assertEquals("权限被拒绝了", ShadowToast.getTextOfLatestToast());
        // A refusal opens no page, so there is nothing to start.
        assertNull(app.startNext());
    }

    @Test
    public void thePhotoHasThePanelBottomLeftAndTheVideoTopLeft() throws Exception {
        Activity page = open("toPhoto1");
        View panel = page.findViewById(R.id.ll_watermark_info);
        int w = panel.getWidth();
        int h = panel.getHeight();
        Capture.tap(page);
        app.handBack(page);
        Bitmap photo = BitmapFactory.decodeFile((String) app.events.get(0).params.get("data"));
        // The photo is 1280 pixels high and the panel sits flush with its bottom-left corner, so a
        // panel 200 high gives y = 1080. Regions just inside the panel's edges must differ from
        // GROUND. The strips 3 to 9 pixels to its right and above it must match GROUND.
        int y = 1280 - h;
        assertNear(false, GROUND, mean(photo, null, 0, y + 4, w, 1280));
        assertNear(false, GROUND, mean(photo, null, w - 6, y, w, 1280));
        assertNear(false, GROUND, mean(photo, null, 0, y, w, y + 6));
        assertNear(true, GROUND, mean(photo, null, w + 3, y, w + 9, 1280));
        assertNear(true, GROUND, mean(photo, null, 0, y - 9, w, y - 3));
        // A band well above the panel keeps the SKY colour, so the stamp did not cover the whole
        // picture.
        assertNear(true, SKY, mean(photo, null, 0, 170, 300, 300));

        Map<String, Object> video = capture("toVideo1");
        Bitmap water = frame((String) video.get("waterVideoPath"));
        Bitmap original = frame((String) video.get("originalVidePath"));
        // In the video the panel is scaled to 85 percent and placed top-left, so a 400 x 200 panel
        // gives 340 x 170. Here mean compares the watermarked frame with the recorded one: the
        // difference must be large inside the region and near zero just outside it.
        int vw = w * 85 / 100;
        int vh = h * 85 / 100;
        int[] none = {0, 0, 0};
        assertNear(false, none, mean(water, original, 0, 0, vw, vh));
        assertNear(false, none, mean(water, original, vw - 6, 0, vw, vh));
        assertNear(true, none, mean(water, original, vw + 3, 0, vw + 9, vh));
        assertNear(true, none, mean(water, original, 0, vh + 3, vw, vh + 9));
    }

    @Test
    public void closingThePageEndsItsClock() throws Exception {
        // The threads alive before the call let the helper tell the page's clock thread from
        // threads that were already running.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        app.call(module, "toPhoto1", PROJECT);
        app.grantRequestedPermissions();
        Capture.assertDestroyEnds(NativePageActivity.TimeThread.class, before, app.startNext());
    }

    /** Colours of the camera stand-in's picture (ShadowDeviceCamera). */
    private static final int[] GROUND = {0x55, 0x8B, 0x2F};
    private static final int[] SKY = {0x87, 0xCE, 0xEB};

    /** Mean colour of the region in a, or the mean difference per channel from b. */
    private static int[] mean(Bitmap a, Bitmap b, int x0, int y0, int x1, int y1) {
        // The region spans [x0, x1) by [y0, y1), and n is its pixel count. Without b, q stays all
        // zero, so each difference is the channel value itself and the result is the mean colour.
        int n = (x1 - x0) * (y1 - y0);
        int[] p = new int[n];
        int[] q = new int[n];
        a.getPixels(p, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
        if (b != null) {
            b.getPixels(q, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
        }
        int[] sum = new int[3];
        for (int i = 0; i < n; i++) {
            for (int c = 0; c < 3; c++) {
                // Shifts of 16, 8 and 0 pick red, green and blue out of the packed ARGB int; alpha
                // is ignored.
                int shift = 16 - 8 * c;
                sum[c] += Math.abs((p[i] >> shift & 255) - (q[i] >> shift & 255));
            }
        }
        // Integer division truncates, so a mean of 85.9 becomes 85.
        return new int[] {sum[0] / n, sum[1] / n, sum[2] / n};
    }

    private static void assertNear(boolean near, int[] expected, int[] actual) {
        int d = 0;
        for (int c = 0; c < 3; c++) {
            // d sums the distance over the three channels. near requires under 12 and far requires
            // over 60, so a value in between fails either way; the actual colour is the failure
            // message.
            d += Math.abs(expected[c] - actual[c]);
        }
        assertTrue(Arrays.toString(actual), near ? d < 12 : d > 60);
    }

    private static Bitmap frame(String video) throws Exception {
        File png = File.createTempFile("frame", ".png");
        // Writes only the first video frame to a temporary PNG, overwriting it because of -y, and
        // decodes it.
        run("ffmpeg", "-v", "error", "-y", "-i", video, "-frames:v", "1", png.getPath());
        return BitmapFactory.decodeFile(png.getPath());
    }

    private static String run(String... command) throws Exception {
        // Standard error is merged into the output, which is read in full before waitFor so the
        // tool cannot stall on a full pipe. A nonzero exit fails the test with that output as the
        // message.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** Calls the method, grants what it asks for, and opens the page. */
    private Activity open(String method) throws Exception {
        app.call(module, method, PROJECT);
        app.grantRequestedPermissions();
        return app.startNext().get();
    }

    private void tapPanel(String method) throws Exception {
        Activity page = open(method);
        page.findViewById(R.id.ll_watermark_info).performClick();
        app.handBack(page);
    }

    /** Taps (photo) or holds (video) the capture button; returns the event's params. */
    private Map<String, Object> capture(String method) throws Exception {
        Activity page = open(method);
        if (method.contains("Photo")) {
            Capture.tap(page);
        } else {
            Capture.hold(page);
            // A held capture ends asynchronously, so the test waits until the page is finishing
            // before handing it back.
            Capture.waitUntil(page::isFinishing);
        }
        app.handBack(page);
        // The newest event belongs to this capture; earlier captures in the same test leave their
        // events in the list.
        return app.events.get(app.events.size() - 1).params;
    }
}
