package io.dcloud.uniplugin_watermark;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import io.dcloud.feature.uniapp.common.UniModule;
import uniapphost.Capture;
import uniapphost.UniAppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NativePageFlowTest {

    private static final String PROJECT = "[{\"floderId\":\"12\",\"title\":\"示例项目\",\"itemName\":\"一号楼\"}]";

    private UniAppHost app;
    private UniModule module;

    @Before
    public void setUp() throws Exception {
        app = new UniAppHost();
        module = app.createModule("uniplugin_module_watermark");
    }

    @Test
    public void toPhoto1HandsBackTheStampedPhoto() throws Exception {
        app.call(module, "toPhoto1", PROJECT);
        assertNotNull(app.grantRequestedPermissions());
        Activity page = app.startNext().get();

        Capture.tap(page);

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
}
