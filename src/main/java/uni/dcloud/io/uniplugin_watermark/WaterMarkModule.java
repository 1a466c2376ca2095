/*
 * Runs a watermark camera flow for uni-app JavaScript callers. takePhoto or takeVideo first stores
 * the server URL, token, user id and project JSON in fields, then asks for permissions under a
 * photo or video request code. When every permission is granted, onRequestPermissionsResult reads
 * those fields into extras and starts CameraActivity for result. onActivityResult then fires a
 * global refresh event to the JavaScript side. The stored fields must be set before the permission
 * result arrives, because the launch reads them.
 */
package uni.dcloud.io.uniplugin_watermark;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;

public class WaterMarkModule extends UniModule {

    /**
     * Request codes for the permission requests. onRequestPermissionsResult matches on them to
     * pick the photo or video launch.
     */
    public static int CODE_To_Photo = 1010;
    public static int CODE_To_Video = 1020;
    /**
     * Same as the photo set plus RECORD_AUDIO, for video recording.
     */
    private static String[] permissionsVideo =
            new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
            };
    private static String[] permissionsPhoto =
            new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            };

    /**
     * Default only: each takePhoto or takeVideo call replaces it before any launch reads it.
     */
    private String baseUrl = "https://watermark.example/api/";
    String token;
    String userId;
    JSONObject projectJSONObject;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result Intent returns before the event and before super, whatever the request
        // code.
        if (data == null) {
            return;
        }
        // 1002 is the code the video launch uses. Any other code, including the photo launch's
        // 1001, fires refreshPhoto. resultCode is not checked.
        if (requestCode == 1002) {
            HashMap<String, Object> map = new HashMap<>();
            mUniSDKInstance.fireGlobalEventCallback("refreshVideo", map);
        } else {
            HashMap<String, Object> map = new HashMap<>();
            mUniSDKInstance.fireGlobalEventCallback("refreshPhoto", map);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // One denied permission stops the launch with a toast and skips super. An empty result
        // array (the request was cancelled) stops it too.
        if (grantResults.length == 0) {
            return;
        }
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(mUniSDKInstance.getContext(), "权限被拒绝了", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // A fully granted result with any other request code launches nothing but still reaches
        // super.
        if (requestCode == CODE_To_Photo) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), CameraActivity.class);
            intent.putExtra("type", 257);
            intent.putExtra("baseUrl", baseUrl);
            intent.putExtra("token", token);
            intent.putExtra("userId", userId);
            // The project object travels as a JSON string, with the same extras for both modes
            // except type.
            intent.putExtra("projectJSONObjectStr", JSONObject.toJSONString(projectJSONObject));
            // REORDER_TO_FRONT brings a running CameraActivity to the front instead of stacking a
            // new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 1001);
        } else if (requestCode == CODE_To_Video) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), CameraActivity.class);
            intent.putExtra("type", 258);
            intent.putExtra("token", token);
            intent.putExtra("baseUrl", baseUrl);
            intent.putExtra("userId", userId);
            intent.putExtra("projectJSONObjectStr", JSONObject.toJSONString(projectJSONObject));
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 1002);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @UniJSMethod(uiThread = true)
    public void takePhoto(String baseUrl, String token, String userId, JSONObject projectJSONObject) {
        this.baseUrl = baseUrl;
        this.token = token;
        this.userId = userId;
        this.projectJSONObject = projectJSONObject;
        // With no instance or a non-Activity context, the arguments are still stored but no
        // permission request is made.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            PermissionControler.requestPermissions(
                    (Activity) mUniSDKInstance.getContext(),
                    permissionsPhoto,
                    CODE_To_Photo);
        }
    }


    @UniJSMethod(uiThread = true)
    public void takeVideo(String baseUrl, String token, String userId, JSONObject projectJSONObject) {
        this.baseUrl = baseUrl;
        this.token = token;
        this.userId = userId;
        this.projectJSONObject = projectJSONObject;
        // Unlike takePhoto, this asks for the video permission set, so a later grant starts the
        // type 258 launch with request code 1002.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            PermissionControler.requestPermissions(
                    (Activity) mUniSDKInstance.getContext(),
                    permissionsVideo,
                    CODE_To_Video);
        }
    }
}
