/*
 * Lets uni-app script code open NativePageActivity to capture watermarked photos or videos, and
 * returns what that screen produced as named global events. The toPhoto/toVideo methods first
 * request runtime permissions, and onRequestPermissionsResult launches the activity once every
 * permission is granted. The toConfirm methods launch it directly. Each launcher stores its JSON
 * argument in the shared projectJSONObject field, serializes it into the intent and tags the
 * intent with a jumpType code. onActivityResult reads that jumpType back from the result intent
 * and fires the matching event. Because the permission path reads the field later, a second call
 * made before the permission dialog resolves replaces the object the first launch will send.
 */
package io.dcloud.uniplugin_watermark;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import uni.dcloud.io.uniplugin_watermark.ScanUtil;

public class WaterMarkModule extends UniModule {

    /**
     * Each constant has two roles: it is the permission request code for the permission-first
     * entry points, and it is the jumpType value that NativePageActivity receives and is expected
     * to return. All sixteen values are distinct, and onActivityResult picks its branch by
     * equality on them, so a new code must not reuse any existing value.
     */
    public static int CODE_To_Photo1 = 1010;
    public static int CODE_To_Video1 = 1020;
    public static int CODE_To_Photo1Project = 1030;
    public static int CODE_To_Video1Project = 1040;
    public static int CODE_To_ConfirmPhoto1 = 1050;
    public static int CODE_To_ConfirmVideo1 = 1060;
    public static int CODE_To_ConfirmPhoto1Project = 1061;
    public static int CODE_To_ConfirmVideo1Project = 1062;

    /**
     * This second set mirrors the first set one for one; its events differ only in ending with "2"
     * instead of "1".
     */
    public static int CODE_To_Photo2 = 1063;
    public static int CODE_To_Video2 = 1064;
    public static int CODE_To_Photo2Project = 1065;
    public static int CODE_To_Video2Project = 1066;
    public static int CODE_To_ConfirmPhoto2 = 1067;
    public static int CODE_To_ConfirmVideo2 = 1068;
    public static int CODE_To_ConfirmPhoto2Project = 1070;
    public static int CODE_To_ConfirmVideo2Project = 1072;

    /**
     * Video capture asks for the same permissions as photo capture plus RECORD_AUDIO.
     */
    private static String[] permissionsVideo = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private static String[] permissionsPhoto = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};


    /**
     * Holds the argument of the most recent to* call; onRequestPermissionsResult serializes it
     * when it launches the activity after the permission step.
     */
    JSONObject projectJSONObject;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result intent returns at once, without calling super. resultCode is never
        // checked, so a result intent that carries a known jumpType fires its event whatever the
        // result code was.
        if (data == null) {
            return;
        }
        // The branch is chosen by the jumpType extra, not by requestCode. For example, a result
        // carrying 1020 takes the video1 branch. A missing extra defaults to 0, which matches no
        // code, so it ends in the final super call.
        int jumpType = data.getIntExtra("jumpType", 0);
        if (jumpType == CODE_To_Photo1) {
            String imagePath = data.getStringExtra("image_path");
            String projectJSONObjectStr = data.getStringExtra("projectJSONObjectStr");
            Map resultMap = new HashMap<String, Object>();
            resultMap.put("data",imagePath);
            resultMap.put("projectJSONObjectStr",projectJSONObjectStr);
            // The "length" key is added only when a path came back; File.length gives 0 for a path
            // that does not exist, so 0 can mean a missing file.
            if (imagePath != null) {
                File imageFile = new File(imagePath);
                resultMap.put("length", imageFile.length());
            }
            // Listeners for "photo1" receive data (the image path), projectJSONObjectStr and, when
            // a path was present, length.
            mUniSDKInstance.fireGlobalEventCallback("photo1", resultMap);
        } else if (jumpType == CODE_To_Video1) {
            String videoPath = data.getStringExtra("video_path");
            String originalPath = data.getStringExtra("original_video_path");
            String projectJSONObjectStr = data.getStringExtra("projectJSONObjectStr");
            Map resultMap = new HashMap<String, Object>();
            // The map keys are spelled exactly as written here, including "originalVidePath", and
            // script listeners must use the same spelling.
            resultMap.put("waterVideoPath",videoPath);
            resultMap.put("originalVidePath",originalPath);
            resultMap.put("projectJSONObjectStr",projectJSONObjectStr);
            // For video, the size is measured on the original file, not on the watermarked file at
            // videoPath.
            if (originalPath != null) {
                File videoFile = new File(originalPath);
                resultMap.put("length", videoFile.length());
            }
            mUniSDKInstance.fireGlobalEventCallback("video1", resultMap);

            // 通知相册数据更新
            if (originalPath != null) {
                // The gallery is notified only after the event has fired, and only when an
                // original path is present.
                ScanUtil.videoSaveToNotifyGalleryToRefreshWhenVersionGreaterQ(mUniSDKInstance.getContext(), new File(originalPath));
            }


        } else if (jumpType == CODE_To_Photo1Project) {
            // Project branches forward only the project string, under the key "data", with no file
            // path or size.
            String projectJSONObjectStr = data.getStringExtra("projectJSONObjectStr");
            Map resultMap = new HashMap<String, Object>();
            resultMap.put("data",projectJSONObjectStr);
            mUniSDKInstance.fireGlobalEventCallback("photo1Project", resultMap);
        } else if (jumpType == CODE_To_Video1Project) {
            String projectJSONObjectStr = data.getStringExtra("projectJSONObjectStr");
            Map resultMap = new HashMap<String, Object>();
            resultMap.put("data",projectJSONObjectStr);
            mUniSDKInstance.fireGlobalEventCallback("video1Project", resultMap);
        } else if (jumpType == CODE_To_ConfirmPhoto1) {
            String imagePath = data.getStringExtra("image_path");
            String projectJSONObjectStr = data.getStringExtra("projectJSONObjectStr");
            Map resultMap = new HashMap<String, Object>();
            resultMap.put("data",imagePath);
            resultMap.put("projectJSONObjectStr",projectJSONObjectStr);
            if (imagePath != null) {
                File imageFile = new File(imagePath);
                resultMap.put("length", imageFile.length());
            }
            mUniSDKInstance.fireGlobalEventCallback("confirmPhoto1", resultMap);
        } else if (jumpType == CODE_To_ConfirmVideo1) {
            // Unlike video1 and video2, the confirm-video branches add no length and do not notify
            // the gallery.
            String videoPath = data.getStringExtra("video_path");
            String originalPath = data.getStringExtra("original_video_path");
            String projectJSONObjectStr = data.getStringExtra("projectJSONObjectStr");
            Map resultMap = new HashMap<String, Object>();
            resultMap.put("waterVideoPath",videoPath);
            resultMap.put("originalVidePath",originalPath);
            resultMap.put("projectJSONObjectStr",projectJSONObjectStr);
            mUniSDKInstance.fireGlobalEventCallback("confirmVideo1", resultMap);
        } else if (jumpType == CODE_To_ConfirmPhoto1Project) {
            String projectJSONObjectStr = data.getStringExtra("projectJSONObjectStr");
            Map resultMap = new HashMap<String, Object>();
            resultMap.put("data",projectJSONObjectStr);
            mUniSDKInstance.fireGlobalEventCallback("confirmPhoto1Project", resultMap);
        } else if (jumpType == CODE_To_ConfirmVideo1Project) {
            String projectJSONObjectStr = data.getStringExtra("projectJSONObjectStr");
            Map resultMap = new HashMap<String, Object>();
            resultMap.put("data",projectJSONObjectStr);
            mUniSDKInstance.fireGlobalEventCallback("confirmVideo1Project", resultMap);
        } else if (jumpType == CODE_To_Photo2) {
            // Same handling as the photo1 branch; only the event name differs.
            String imagePath = data.getStringExtra("image_path");
            String projectJSONObjectStr = data.getStringExtra("projectJSONObjectStr");
            Map resultMap = new HashMap<String, Object>();
            resultMap.put("data",imagePath);
            resultMap.put("projectJSONObjectStr",projectJSONObjectStr);
            if (imagePath != null) {
                File imageFile = new File(imagePath);
                resultMap.put("length", imageFile.length());
            }
            mUniSDKInstance.fireGlobalEventCallback("photo2", resultMap);
        } else if (jumpType == CODE_To_Video2) {
            // Same handling as the video1 branch, including the gallery notification; only the
            // event name differs.
            String videoPath = data.getStringExtra("video_path");
            String originalPath = data.getStringExtra("original_video_path");
            String projectJSONObjectStr = data.getStringExtra("projectJSONObjectStr");
            Map resultMap = new HashMap<String, Object>();
            resultMap.put("waterVideoPath",videoPath);
            resultMap.put("originalVidePath",originalPath);
            resultMap.put("projectJSONObjectStr",projectJSONObjectStr);
            if (originalPath != null) {
                File videoFile = new File(originalPath);
                resultMap.put("length", videoFile.length());
            }
            mUniSDKInstance.fireGlobalEventCallback("video2", resultMap);
            if (originalPath != null) {
                ScanUtil.videoSaveToNotifyGalleryToRefreshWhenVersionGreaterQ(mUniSDKInstance.getContext(), new File(originalPath));
            }
        } else if (jumpType == CODE_To_Photo2Project) {
            String projectJSONObjectStr = data.getStringExtra("projectJSONObjectStr");
            Map resultMap = new HashMap<String, Object>();
            resultMap.put("data",projectJSONObjectStr);
            mUniSDKInstance.fireGlobalEventCallback("photo2Project", resultMap);
        } else if (jumpType == CODE_To_Video2Project) {
            String projectJSONObjectStr = data.getStringExtra("projectJSONObjectStr");
            Map resultMap = new HashMap<String, Object>();
            resultMap.put("data",projectJSONObjectStr);
            mUniSDKInstance.fireGlobalEventCallback("video2Project", resultMap);
        } else if (jumpType == CODE_To_ConfirmPhoto2) {
            String imagePath = data.getStringExtra("image_path");
            String projectJSONObjectStr = data.getStringExtra("projectJSONObjectStr");
            Map resultMap = new HashMap<String, Object>();
            resultMap.put("data",imagePath);
            resultMap.put("projectJSONObjectStr",projectJSONObjectStr);
            if (imagePath != null) {
                File imageFile = new File(imagePath);
                resultMap.put("length", imageFile.length());
            }
            mUniSDKInstance.fireGlobalEventCallback("confirmPhoto2", resultMap);
        } else if (jumpType == CODE_To_ConfirmVideo2) {
            String videoPath = data.getStringExtra("video_path");
            String originalPath = data.getStringExtra("original_video_path");
            String projectJSONObjectStr = data.getStringExtra("projectJSONObjectStr");
            Map resultMap = new HashMap<String, Object>();
            resultMap.put("waterVideoPath",videoPath);
            resultMap.put("originalVidePath",originalPath);
            resultMap.put("projectJSONObjectStr",projectJSONObjectStr);
            mUniSDKInstance.fireGlobalEventCallback("confirmVideo2", resultMap);
        } else if (jumpType == CODE_To_ConfirmPhoto2Project) {
            String projectJSONObjectStr = data.getStringExtra("projectJSONObjectStr");
            Map resultMap = new HashMap<String, Object>();
            resultMap.put("data",projectJSONObjectStr);
            mUniSDKInstance.fireGlobalEventCallback("confirmPhoto2Project", resultMap);
        } else if (jumpType == CODE_To_ConfirmVideo2Project) {
            String projectJSONObjectStr = data.getStringExtra("projectJSONObjectStr");
            Map resultMap = new HashMap<String, Object>();
            resultMap.put("data",projectJSONObjectStr);
            mUniSDKInstance.fireGlobalEventCallback("confirmVideo2Project", resultMap);
        } else {
            // Any other jumpType, including the default 0, goes to the base class handling.
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults (the request was cancelled) opens no page.
        boolean allGranted = grantResults.length > 0;
        // The loop stops at the first denial, so the toast appears at most once per callback. For
        // example, the results {GRANTED, DENIED, GRANTED} set allGranted to false at the second
        // entry, show one toast and launch nothing. The check runs before requestCode is compared,
        // so the toast also appears for request codes this module did not send.
        for (int res : grantResults) {
            // 如果有权限没有被允许
            if (res != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                Toast.makeText(mUniSDKInstance.getContext(), "权限被拒绝了", Toast.LENGTH_SHORT).show();
                break;
            }
        }
        // Only the four permission-first codes launch a page here; CODE_To_Photo1 and
        // CODE_To_Photo2 both send type 257 with request code 1001.
        if (requestCode == CODE_To_Photo1) {
            if (allGranted) {
                Intent intent = new Intent(mUniSDKInstance.getContext(), NativePageActivity.class);
                intent.putExtra("type", 257);
                intent.putExtra("jumpType", CODE_To_Photo1);
                // The JSON comes from the field, so it is whatever the latest to* call stored, not
                // necessarily the call that started this permission request.
                intent.putExtra("projectJSONObject", JSONObject.toJSONString(projectJSONObject));
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 1001);
            }
        } else if (requestCode == CODE_To_Video1) {
            if (allGranted) {
                Intent intent = new Intent(mUniSDKInstance.getContext(), NativePageActivity.class);
                // Video launches use type 258 with request code 1002. onActivityResult routes on
                // jumpType rather than on 1001 or 1002.
                intent.putExtra("type", 258);
                intent.putExtra("jumpType", CODE_To_Video1);
                intent.putExtra("projectJSONObject", JSONObject.toJSONString(projectJSONObject));
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 1002);
            }
        } else if (requestCode == CODE_To_Photo2) {
            if (allGranted) {
                Intent intent = new Intent(mUniSDKInstance.getContext(), NativePageActivity.class);
                intent.putExtra("type", 257);
                intent.putExtra("projectJSONObject", JSONObject.toJSONString(projectJSONObject));
                // The order of the extras differs from the photo1 branch, but extras are looked up
                // by key, so the order has no effect.
                intent.putExtra("jumpType", CODE_To_Photo2);
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 1001);
            }
        } else if (requestCode == CODE_To_Video2) {
            if (allGranted) {
                Intent intent = new Intent(mUniSDKInstance.getContext(), NativePageActivity.class);
                intent.putExtra("type", 258);
                intent.putExtra("jumpType", CODE_To_Video2);
                intent.putExtra("projectJSONObject", JSONObject.toJSONString(projectJSONObject));
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 1002);
            }
        }
        // The base class sees every permission result, after any launch made above.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Stores the JSON argument and requests the photo permissions under CODE_To_Photo1, and
     * onRequestPermissionsResult continues the flow when that code comes back. If the instance is
     * null or its context is not an Activity, nothing is requested and no event ever fires.
     */
    @UniJSMethod(uiThread = true)
    public void toPhoto1(JSONObject projectJSONObject) {
        this.projectJSONObject = projectJSONObject;
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            PermissionControler.requestPermissions((Activity) mUniSDKInstance.getContext(), permissionsPhoto, CODE_To_Photo1);
        }
    }

    /**
     * Same flow as toPhoto1, but it requests the video permission set under CODE_To_Video1, and
     * the later launch uses type 258.
     */
    @UniJSMethod(uiThread = true)
    public void toVideo1(JSONObject projectJSONObject) {
        this.projectJSONObject = projectJSONObject;
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            PermissionControler.requestPermissions((Activity) mUniSDKInstance.getContext(), permissionsVideo, CODE_To_Video1);
        }
    }

    /**
     * Skips the permission step and launches at once with jumpType CODE_To_ConfirmPhoto1, so the
     * "confirmPhoto1" event fires when the page returns. The field is still assigned even though
     * this path serializes the argument directly.
     */
    @UniJSMethod(uiThread = true)
    public void toConfirmPhoto1(JSONObject projectJSONObject) {
        this.projectJSONObject = projectJSONObject;
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), NativePageActivity.class);
            intent.putExtra("type", 257);
            intent.putExtra("jumpType", CODE_To_ConfirmPhoto1);
            intent.putExtra("projectJSONObject", JSONObject.toJSONString(projectJSONObject));
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 1001);
        }
    }

    /**
     * Direct launch like toConfirmPhoto1, with video type 258 and request code 1002; the result
     * fires "confirmVideo1" with both paths and no size.
     */
    @UniJSMethod(uiThread = true)
    public void toConfirmVideo1(JSONObject projectJSONObject) {
        this.projectJSONObject = projectJSONObject;
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), NativePageActivity.class);
            intent.putExtra("type", 258);
            intent.putExtra("jumpType", CODE_To_ConfirmVideo1);
            intent.putExtra("projectJSONObject", JSONObject.toJSONString(projectJSONObject));
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 1002);
        }
    }

    /**
     * Permission-first photo flow like toPhoto1, keyed by CODE_To_Photo2 so the result fires
     * "photo2".
     */
    @UniJSMethod(uiThread = true)
    public void toPhoto2(JSONObject projectJSONObject) {
        this.projectJSONObject = projectJSONObject;
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            PermissionControler.requestPermissions((Activity) mUniSDKInstance.getContext(), permissionsPhoto, CODE_To_Photo2);
        }
    }

    /**
     * Permission-first video flow like toVideo1, keyed by CODE_To_Video2. The result fires
     * "video2", followed by a gallery notification.
     */
    @UniJSMethod(uiThread = true)
    public void toVideo2(JSONObject projectJSONObject) {
        this.projectJSONObject = projectJSONObject;
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            PermissionControler.requestPermissions((Activity) mUniSDKInstance.getContext(), permissionsVideo, CODE_To_Video2);
        }
    }

    /**
     * Direct photo launch like toConfirmPhoto1, tagged CODE_To_ConfirmPhoto2 so the result fires
     * "confirmPhoto2".
     */
    @UniJSMethod(uiThread = true)
    public void toConfirmPhoto2(JSONObject projectJSONObject) {
        this.projectJSONObject = projectJSONObject;
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), NativePageActivity.class);
            intent.putExtra("type", 257);
            intent.putExtra("jumpType", CODE_To_ConfirmPhoto2);
            intent.putExtra("projectJSONObject", JSONObject.toJSONString(projectJSONObject));
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 1001);
        }
    }

    /**
     * Direct video launch like toConfirmVideo1, tagged CODE_To_ConfirmVideo2 so the result fires
     * "confirmVideo2".
     */
    @UniJSMethod(uiThread = true)
    public void toConfirmVideo2(JSONObject projectJSONObject) {
        this.projectJSONObject = projectJSONObject;
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), NativePageActivity.class);
            intent.putExtra("type", 258);
            intent.putExtra("jumpType", CODE_To_ConfirmVideo2);
            intent.putExtra("projectJSONObject", JSONObject.toJSONString(projectJSONObject));
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 1002);
        }
    }
}
