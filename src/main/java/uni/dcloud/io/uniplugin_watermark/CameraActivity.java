/*
 * Runs a camera screen that stamps a panel of project details onto photos and videos, saves the
 * result on the device, uploads it to object storage and records it in a cloud photo album.
 * initView reads the launch extras (server address, token, user id and project JSON), fills the
 * panel and wires up the camera callbacks. A photo goes through the Stamper. A video goes through
 * an FFmpeg overlay command, and its completion lands in callback. Both paths end in uploadFile,
 * which chains a temporary-key request, the COS upload, a folder-id lookup and a final POST. A
 * one-second ticker keeps the panel clock and the project's createTime current, and
 * ProjectActivity can replace the project JSON through onActivityResult.
 */
package uni.dcloud.io.uniplugin_watermark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.jaeger.library.StatusBarUtil;
import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.tag.InitiateMultipartUpload;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.InitMultipleUploadListener;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;
import com.tencent.cos.xml.transfer.TransferState;
import com.tencent.cos.xml.transfer.TransferStateListener;
import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import uni.dcloud.io.uniplugin_watermark.camera.JCameraView;
import uni.dcloud.io.uniplugin_watermark.camera.listener.ClickListener;
import uni.dcloud.io.uniplugin_watermark.camera.listener.ErrorListener;
import uni.dcloud.io.uniplugin_watermark.camera.listener.JCameraListener;
import uni.dcloud.io.uniplugin_watermark.camera.util.DisplayUtil;
import uni.dcloud.io.uniplugin_watermark.camera.util.FileUtil;
import uni.dcloud.io.uniplugin_watermark.camera.util.FileUtils;
import uni.dcloud.io.uniplugin_watermark.camera.watermark.StampPadding;
import uni.dcloud.io.uniplugin_watermark.camera.watermark.StampType;
import uni.dcloud.io.uniplugin_watermark.camera.watermark.StampWatcher;
import uni.dcloud.io.uniplugin_watermark.camera.watermark.Stamper;

/**
 * The ticker thread starts in initView and is interrupted in onDestroy, which also disposes any
 * FFmpeg subscription still running. The camera view is paused and resumed with the activity.
 */
public class CameraActivity extends Activity {

    private String TAG = "CameraActivity";

    /**
     * Header name under which the token is sent on every request to baseUrl.
     */
    public static final String TOKEN_KEY = "X-Dts-Token";
    /**
     * Static, so it is shared by every instance of this activity. initView overwrites it with the
     * launch extra, and all three server requests read it.
     */
    public static String token;


    /**
     * Feature code passed to the camera view and used to pick the hint text. The launch extra
     * defaults it to 259.
     */
    private int featuresType = 0;

    private JCameraView jCameraView;

    private ImageView ivBack;

    private TextView tvTitle;
    private TextView tvTime;
    private TextView tvAddress;
    private TextView tvWeather;
    private TextView tvProjectName;
    private TextView tvType;
    private TextView tvTips;

    /**
     * Path of the last stamped photo, written by the Stamper callback. It stays empty until one is
     * saved.
     */
    private String filePath = "";

    private LinearLayout ll_watermark_info;

    /**
     * Passed to the Stamper as its first label, while nameAndTimeInfo is the second. Both start
     * empty.
     */
    private String addressInfo = "";

    private String nameAndTimeInfo = "";

    /**
     * Kept so that onDestroy can dispose an FFmpeg run that is still going.
     */
    private MyRxFFmpegSubscriber myRxFFmpegSubscriber = null;

    /**
     * Last FFmpeg command line. It is split on single spaces into the argument array, so no single
     * argument can contain a space.
     */
    private String strCommand = "";
    /**
     * Output of the overlay, named watermark_<millis>.mp4 in the WaterMark folder. It is returned
     * as video_path when FFmpeg succeeds.
     */
    private String watermarkVideoPath = "";
    /**
     * The camera's own recording. It is returned as video_path when FFmpeg fails, and as
     * original_video_path otherwise.
     */
    private String originalVideoPath = "";

    /**
     * Holds only the most recently shown dialog, and closeProgressDialog dismisses just this one.
     */
    private AlertDialog progressDialog = null;

    /**
     * Hint label inside the current progress dialog, updated with the FFmpeg percentages.
     */
    private TextView loadText = null;

    /**
     * Current project, taken from the launch extra or from ProjectActivity's reply. It is changed
     * in place: the ticker writes createTime each second, and save adds the folder and URL fields
     * before posting it.
     */
    private JSONObject projectJSONObject = null;

    /**
     * Raw JSON text of the project as last received. It is null when no extra was supplied.
     */
    private String projectJSONObjectStr;

    /**
     * Top folder of every storage key built in uploadToCos.
     */
    private String userId;

    private String tips = "请完成水印内容";

    /**
     * True while the info panel is shown, and it decides whether stamped or plain media is
     * uploaded. The left camera button flips it together with the panel's visibility.
     */
    private boolean hasWaterMark = true;

    private TimeThread timeThread;


    // 添加水印信息布局的展示情况
    private int visibility;


    /**
     * Storage region used for the COS client built on each upload.
     */
    private String region = "ap-beijing";
    /**
     * Recreated from fresh temporary keys on every successful key request, so each upload uses its
     * own credentials.
     */
    private QCloudCredentialProvider myCredentialProvider;
    /**
     * Also rebuilt for each upload. uploadToCos reads it, so it must be set before that call.
     */
    private CosXmlService cosXmlService;

    //服务器地址
    private String baseUrl;
    /**
     * All three endpoints are fixed paths appended to the baseUrl extra in initView.
     */
    private String URL_GETSignConfig;
    private String URL_GetFolderId;
    private String URL_AddPhoto;

    /**
     * The layout must be set before initView, because initView looks up every view by id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shoot);
        Log.e(TAG, "创建 CameraActivity");
        StatusBarUtil.setTranslucent(this);
        initView();
    }

    /**
     * Reads the launch extras, fills the info panel, and wires the camera, panel and back-button
     * listeners. Project fields that are missing or blank leave the layout's default text in
     * place.
     */
    private void initView() {
        // Folder where the camera saves recordings. The FFmpeg output and the watermark PNGs go to
        // the same folder.
        String videoPath = FileUtils.getFilePath(this) + "/WaterMark";
        Intent intent = getIntent();
        // 259：拍照和录像，257：仅拍照，258：仅录像
        featuresType = intent.getIntExtra("type", 259);
        ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ll_watermark_info = findViewById(R.id.ll_watermark_info);
        tvTitle = findViewById(R.id.tvTitle);
        tvTime = findViewById(R.id.tvTime);
        tvAddress = findViewById(R.id.tvAddress);
        tvWeather = findViewById(R.id.tvWeather);
        tvProjectName = findViewById(R.id.tvProjectName);
        tvType = findViewById(R.id.tvType);
        tvTips = findViewById(R.id.tvTips);

        // The ticker starts before the project is parsed. Its first message arrives a second later
        // on the main thread, by which point projectJSONObject may already be set.
        timeThread = new TimeThread();
        timeThread.start();
        baseUrl = intent.getStringExtra("baseUrl");
        projectJSONObjectStr = intent.getStringExtra("projectJSONObjectStr");
        token = intent.getStringExtra("token");
        userId = intent.getStringExtra("userId");
        URL_GETSignConfig = baseUrl + "/common/getOssTemporaryKey";
        URL_GetFolderId = baseUrl + "/document/getCompanyId";
        URL_AddPhoto = baseUrl + "/photoAlbum";
        Log.e(TAG, "projectJSONObjectStr === " + projectJSONObjectStr);
        // Without the extra, projectJSONObject stays null, so the panel keeps its layout defaults
        // and save posts a new object.
        if (projectJSONObjectStr != null) {
            projectJSONObject = JSONObject.parseObject(projectJSONObjectStr);
        }

        if (projectJSONObject != null) {
            String title = projectJSONObject.getString("title");
            if (title != null && !"".equals(title)) {
                tvTitle.setText(title);
            }
            String location = projectJSONObject.getString("location");
            if (location != null && !"".equals(location)) {
                tvAddress.setText(location);
            }

            String weather = projectJSONObject.getString("weather");
            if (weather != null && !"".equals(weather)) {
                tvWeather.setText(weather);
            }

            String itemName = projectJSONObject.getString("itemName");
            if (itemName != null && !"".equals(itemName)) {
                tvProjectName.setText(itemName);
            }

            String typeName = projectJSONObject.getString("typeName");
            if (typeName != null && !"".equals(typeName)) {
                tvType.setText(typeName);
            }

        }
        // Tapping the panel opens ProjectActivity to edit the project. Its reply is handled in
        // onActivityResult, which ignores the 4000 request code and accepts any reply that carries
        // the project extra.
        ll_watermark_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!NetWorkUtils.isConnected(CameraActivity.this)) {
                    closeProgressDialog();
                    Toast.makeText(CameraActivity.this, "请检查网络是否连接", Toast.LENGTH_SHORT).show();
                    return;
                }
                String jsonObject = JSONObject.toJSONString(projectJSONObject);
                Intent intent = new Intent(CameraActivity.this, ProjectActivity.class);
                intent.putExtra("projectJSONObjectStr", jsonObject);
                intent.putExtra("baseUrl", baseUrl);
                // 若目标Activity已存在则将其移到前台
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(intent, 4000);
            }
        });
        jCameraView = findViewById(R.id.camera_view);
        jCameraView.setSaveVideoPath(videoPath);

        jCameraView.setFeatures(featuresType);
        jCameraView.setMediaQuality(1600000);

        // The hint follows the same feature codes. Any code other than 257 or 258 gets the
        // combined hint.
        if (featuresType == 257) {
            jCameraView.setTip("单击拍照");
        } else if (featuresType == 258) {
            jCameraView.setTip("长按录制");
        } else {
            jCameraView.setTip("单击拍照,长按录制");
        }
        // A camera error closes the screen, while a missing audio permission only shows a toast.
        jCameraView.setErrorLisenter(new ErrorListener() {
            @Override
            public void onError() {
                //错误监听
                finish();
            }

            @Override
            public void AudioPermissionError() {
                Toast.makeText(CameraActivity.this, "录音未授权！", Toast.LENGTH_LONG).show();
            }
        });
        jCameraView.setJCameraLisenter(new JCameraListener() {
            // For a photo, the panel is drawn into a bitmap and both bitmaps go to the Stamper,
            // which reports back through the watcher. The panel must already be laid out, because
            // a zero width or height makes createBitmap throw.
            @Override
            public void captureSuccess(Bitmap masterBitmap) {
                //生成水印图片
                final Bitmap watermark = createWatermarkBitmap();
                // Request id 1001 tags this stamp so the watcher below can pick out its result.
                // The labels, colour and size shape the stamped text.
                Stamper.with(CameraActivity.this)
                        .setLabel(addressInfo)
                        .setLabel2(nameAndTimeInfo)
                        .setLabelColor(getResources().getColor(R.color.white))
                        .setLabelSize(DisplayUtil.sp2px(10))
                        .setMasterBitmap(masterBitmap)
                        .setWatermark(watermark)
                        .setStampType(StampType.IMAGE)//设置图片水印
                        .setStampPadding(new StampPadding(DisplayUtil.dp2px(0), masterBitmap.getHeight()))
                        .setStampWatcher(new StampWatcher() {
                            @Override
                            protected void onSuccess(Bitmap bitmap, int requestId) {
                                super.onSuccess(bitmap, requestId);
                                Log.e(TAG, "onSuccess");
                                Log.e(TAG, "hasWaterMark  " + hasWaterMark);
                                // Results carrying any other request id are ignored.
                                if (requestId == 1001) {
                                    // A null stamped bitmap leaves filePath at its previous value.
                                    if (bitmap != null) {
                                        filePath = FileUtil.saveBitmap(CameraActivity.this, bitmap);
                                    }
                                    // With the panel shown, the stamped file is uploaded and
                                    // returned. With it hidden, the raw capture is saved and used
                                    // instead, so the panel never appears on the result.
                                    if (hasWaterMark) {
                                        uploadFile(filePath, 1);
                                        ScanUtil.insertMediaPic(CameraActivity.this, filePath, true);
                                        setResult(RESULT_OK, new Intent().putExtra("image_path", filePath));
                                    } else {
                                        String tempPath = FileUtil.saveBitmap(CameraActivity.this, masterBitmap);
                                        ScanUtil.insertMediaPic(CameraActivity.this, tempPath, true);
                                        uploadFile(tempPath, 1);
                                        setResult(RESULT_OK, new Intent().putExtra("image_path", tempPath));
                                    }
                                }
                            }

                            // A stamping failure closes the screen without setting a result.
                            @Override
                            protected void onError(String message, int requestId) {
                                super.onError(message, requestId);
                                finish();
                            }
                        }).setRequestId(1001)
                        .build();

            }

            // For a video, the panel is saved as a PNG and FFmpeg overlays it on the recording.
            // The outcome arrives in MyRxFFmpegSubscriber, which then calls callback.
            @Override
            public void recordSuccess(String path, Bitmap firstFrame) {
                originalVideoPath = path;
                String imagePath = createWatermarkImage();
                String videoPath = FileUtils.getFilePath(CameraActivity.this) + "/WaterMark";
                long time = System.currentTimeMillis();
                watermarkVideoPath = videoPath + File.separator + "watermark_" + time + ".mp4";
                // Vertical offset of the overlay's top edge, measured from a fixed 1280. For a
                // 300-pixel panel, 1280 - 300 + 20 = 1000, so the overlay starts at y=1000. The
                // offset uses the panel height, not the height of the scaled PNG.
                long between = 1280L - ll_watermark_info.getHeight() + 20;
                // -y overwrites any existing output. The first input is the recording and the
                // second is the PNG, and the filter overlays the second onto the first at x=0.
                // -preset superfast trades file size for encoding speed.
                strCommand =
                        "ffmpeg" + " "
                                + "-y" + " "
                                + "-i" + " "
                                + path + " "
                                + "-i" + " "
                                + imagePath + " "
                                + "-filter_complex" + " "
                                + "[0:v]scale=iw:ih[outv0];[1:0]scale=0.0:0.0[outv1];[outv0][outv1]overlay=0:" + between + " "
                                + "-preset superfast" + " "
                                + watermarkVideoPath;
                // Splitting on single spaces builds the argument array, so -preset and superfast
                // become two separate arguments.
                String[] commands = strCommand.split(" ");
                // The dialog stays up until the subscriber's onFinish or onError closes it.
                loadText = showProgressDialog();
                loadText.setText("视频处理中 0%");
                myRxFFmpegSubscriber = new MyRxFFmpegSubscriber();
                RxFFmpegInvoke.getInstance()
                        .runCommandRxJava(commands)
                        .subscribe(myRxFFmpegSubscriber);
            }
        });
        //左边按钮点击事件
        jCameraView.setLeftClickListener(new ClickListener() {
            // Toggles the panel and hasWaterMark together, so later captures match what the user
            // sees.
            @Override
            public void onClick() {
                visibility = ll_watermark_info.getVisibility();
                if (visibility == View.VISIBLE) {
                    hasWaterMark = false;
                    ll_watermark_info.setVisibility(View.GONE);
                } else {
                    ll_watermark_info.setVisibility(View.VISIBLE);
                    hasWaterMark = true;
                }
            }
        });

        // The panel is fixed at 150 dp wide with a wrapped height. Its measured size sets the
        // watermark bitmaps and the FFmpeg overlay offset.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ll_watermark_info.getLayoutParams();
        layoutParams.width = DisplayUtil.dp2px(150);
        layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        ll_watermark_info.setLayoutParams(layoutParams);
    }

    /**
     * Starts the upload chain: it checks the network, fetches temporary storage keys, builds the
     * COS client and calls uploadToCos. Photos pass uploadType 1 and videos pass 2. Any other
     * value builds the client but uploads nothing.
     */
    private void uploadFile(String path, int uploadType) {
        // When offline, the chain stops before showing its own dialog and closes any earlier one.
        if (!NetWorkUtils.isConnected(this)) {
            closeProgressDialog();
            Toast.makeText(this, "请检查网络是否连接", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.e(TAG, "uploadFile  " + uploadType);
        // Every later failure closes this dialog and resumes the camera preview.
        loadText = showProgressDialog();
        loadText.setText("正在加载中");
        EasyHttp.get(URL_GETSignConfig)
                .headers(TOKEN_KEY, token)
                .execute(new SimpleCallBack<String>() {

                    @Override
                    public void onError(ApiException e) {
                        if (jCameraView != null) {
                            jCameraView.onResume();
                        }
                        closeProgressDialog();
                        Toast.makeText(CameraActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String response) {
                        JSONObject parse = JSON.parseObject(response);
                        // The reply counts as a success only when its code is 200. Otherwise its
                        // msg is shown.
                        if (200 == parse.getInteger("code")) {
                            OssTemporaryKeyInfo ossTemporaryKeyInfo = parse.getObject("data", OssTemporaryKeyInfo.class);
                            if (ossTemporaryKeyInfo == null) {
                                if (jCameraView != null) {
                                    jCameraView.onResume();
                                }
                                closeProgressDialog();
                                Toast.makeText(CameraActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            myCredentialProvider = new MySessionCredentialProvider(ossTemporaryKeyInfo);

                            CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                                    .setRegion(region)
                                    .isHttps(true) // 使用 HTTPS 请求
                                    .builder();

                            cosXmlService = new CosXmlService(CameraActivity.this, serviceConfig, myCredentialProvider);
                            if (uploadType == 1 || uploadType == 2) {
                                uploadToCos(path, uploadType);
                            }
                        } else {
                            if (jCameraView != null) {
                                jCameraView.onResume();
                            }
                            closeProgressDialog();
                            Toast.makeText(CameraActivity.this, parse.getString("msg"), Toast.LENGTH_SHORT).show();
                        }

                    }
                });


    }

    private void uploadToCos(String path, int uploadType) {
        if (path == null) {
            return;
        }
        String s = FileUtil.getFileName(path);
        String[] split = s.split("\\.");
        String fileName = split[0] + "@" + new File(path).length() + "." + split[1];
        // A new transfer manager is made for each upload, bound to the client built in uploadFile.
        TransferConfig transferConfig = new TransferConfig.Builder().build();
        TransferManager transferManager = new TransferManager(cosXmlService, transferConfig);
        String bucket = "engineer-cloud-APPID_PLACEHOLDER";
        String cosPath = new File("/" + userId + "/", fileName).toString();
        COSXMLUploadTask cosxmlUploadTask = transferManager.upload(bucket, cosPath, path, null);
        // The multipart-start, progress and state callbacks are left empty. Only the result
        // listener moves the chain on.
        cosxmlUploadTask.setInitMultipleUploadListener(new InitMultipleUploadListener() {
            @Override
            public void onSuccess(InitiateMultipartUpload initiateMultipartUpload) {
            }
        });
        cosxmlUploadTask.setCosXmlProgressListener(new CosXmlProgressListener() {
            @Override
            public void onProgress(long progress, long max) {

            }
        });

        //设置返回结果回调
        cosxmlUploadTask.setCosXmlResultListener(new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                Log.e(TAG, "上传成功 == " + new Gson().toJson(result));

                // The object's access URL is what the album record stores as picUrl.
                String accessUrl = result.accessUrl;
                getCompanyIdByFolderType(accessUrl, uploadType);
            }

            @Override
            public void onFail(CosXmlRequest request, CosXmlClientException clientException,
                               CosXmlServiceException serviceException) {
                if (jCameraView != null) {
                    jCameraView.onResume();
                }
                closeProgressDialog();
                Toast.makeText(CameraActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                // The client exception is printed when present, otherwise the service exception.
                if (clientException != null) {
                    clientException.printStackTrace();
                } else {
                    serviceException.printStackTrace();
                }
            }
        });

        // 设置任务状态回调, 可以查看任务过程
        cosxmlUploadTask.setTransferStateListener(new TransferStateListener() {
            @Override
            public void onStateChanged(TransferState state) {

            }
        });
    }

    /**
     * Asks the server for the photo album's folder id (docType photoAlbum), then passes it with
     * the uploaded URL to save.
     */
    private void getCompanyIdByFolderType(String url, int uploadType) {


        EasyHttp.get(URL_GetFolderId)
                .headers(TOKEN_KEY, token)
                .params("docType", "photoAlbum")
                .execute(new SimpleCallBack<String>() {

                    @Override
                    public void onError(ApiException e) {
                        closeProgressDialog();
                        if (jCameraView != null) {
                            jCameraView.onResume();
                        }
                        Toast.makeText(CameraActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String response) {
                        JSONObject parse = JSON.parseObject(response);
                        // data is read as a string and passed on unchanged as the parent folder
                        // id.
                        if (200 == parse.getInteger("code")) {
                            String data = parse.getString("data");
                            save(data, url, uploadType);
                        } else {
                            if (jCameraView != null) {
                                jCameraView.onResume();
                            }
                            closeProgressDialog();
                            Toast.makeText(CameraActivity.this, parse.getString("msg"), Toast.LENGTH_SHORT).show();
                        }

                    }
                });

    }

    /**
     * Last step of the chain: posts the project fields plus the folder id and URL to the album
     * endpoint, and a type 2 upload also gets isImg set to 1. Success and failure both resume the
     * camera and close the dialog.
     */
    private void save(String folderId, String picUrl, int uploadType) {
        // The record is built by mutating the shared project object, or a new one when the page
        // was opened without a project. Its createTime is whatever the one-second ticker last
        // wrote before this point, not the moment of capture.
        JSONObject record = projectJSONObject != null ? projectJSONObject : new JSONObject();
        record.put("parentFloderId", folderId);
        record.put("picUrl", picUrl);
        if (uploadType == 2) {
            record.put("isImg", "1");
        }
        Log.e(TAG, new Gson().toJson(record));
        // The record is serialised with Gson and sent as the body, with the token header and an
        // explicit content-type header.
        EasyHttp.post(URL_AddPhoto)
                .upJson(new Gson().toJson(record))
                .headers(TOKEN_KEY, token)
                .headers("content-type", "application/x-www-form-urlencoded")
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        if (jCameraView != null) {
                            jCameraView.onResume();
                        }
                        closeProgressDialog();
                        Toast.makeText(CameraActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String response) {
                        if (jCameraView != null) {
                            jCameraView.onResume();
                        }
                        closeProgressDialog();
                        Toast.makeText(CameraActivity.this, "已保存到云相册", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * The preview follows the activity lifecycle. The upload chain also calls the camera's
     * onResume directly after each step that ends it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (jCameraView != null) {
            jCameraView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (jCameraView != null) {
            jCameraView.onPause();
        }
    }

    /**
     * Ticks once per second until onDestroy interrupts it.
     */
    public class TimeThread extends Thread {
        /**
         * An interrupt at any point ends the loop at the next sleep, because the
         * InterruptedException returns from run.
         */
        @Override
        public void run() {
            super.run();
            do {
                try {
                    Thread.sleep(1000);
                    // Posts to the handler instead of touching views, since this code runs off the
                    // UI thread.
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                } catch (InterruptedException e) {
                    return;
                }
            } while (true);
        }
    }

    /**
     * Built while the activity is being constructed, without an explicit Looper, so it runs on the
     * thread that created the activity. Each message with what == 1 refreshes the clock text and
     * writes the same time into the project's createTime.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                String time = formatter.format(curDate);
                tvTime.setText(time);
                if (projectJSONObject != null) {
                    projectJSONObject.put("createTime", time);
                }
            }
            // Returning false lets the Handler's own handleMessage run too, which does nothing
            // here.
            return false;
        }
    });
    /**
     * Runs after FFmpeg ends: it builds the result intent, uploads the chosen video and registers
     * it with the media store. On success, video_path is the watermarked file and
     * original_video_path is the recording. On failure, video_path is the recording, and
     * image_path is always empty.
     */
    public void callback(Boolean isVideoProcessSuc) {

        Intent intent = new Intent();
        intent.putExtra("image_path", "");
        if (isVideoProcessSuc) {
            intent.putExtra("video_path", watermarkVideoPath);
            intent.putExtra("original_video_path", originalVideoPath);
        } else {
            intent.putExtra("video_path", originalVideoPath);
        }
        // The watermarked video is uploaded only when the panel is shown and FFmpeg succeeded.
        if (hasWaterMark && isVideoProcessSuc) {
            uploadFile(watermarkVideoPath, 2);
            ScanUtil.insertMediaPic(CameraActivity.this, watermarkVideoPath, false);
        } else {
            // When the panel is hidden after a successful overlay, the watermarked file is still
            // returned as video_path, but the recording is what gets uploaded.
            uploadFile(originalVideoPath, 2);
            ScanUtil.insertMediaPic(CameraActivity.this, originalVideoPath, false);
        }
        setResult(RESULT_OK, intent);

    }

    /**
     * Saves the panel as a PNG scaled by 0.85 for the FFmpeg overlay and returns its path. For
     * example, a 400x300 panel becomes a 340x255 image.
     */
    private String createWatermarkImage() {
        String videoPath = FileUtils.getFilePath(this) + "/WaterMark";
        long time = System.currentTimeMillis();
        String imagePath = videoPath + File.separator + "watermark_" + time + ".png";
        Bitmap bitmap = Bitmap.createBitmap(ll_watermark_info.getWidth(), ll_watermark_info.getHeight(),
                Bitmap.Config.ARGB_8888);
        // 使用Canvas将watermarkLayout作为水印绘制到Bitmap上
        Canvas canvas = new Canvas(bitmap);
        // The drawing uses the panel's current text, so the clock reading is fixed at this moment.
        ll_watermark_info.draw(canvas);

        FileOutputStream fileOutputStream =null;
        // 缩放比例 可自行调节
        float scale = 0.85f;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale); // 长和宽放大缩小的比例
        // The scaled copy is drawn with filtering and replaces the unscaled bitmap.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        try {
            fileOutputStream = new FileOutputStream(new File(imagePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The quality value 100 is ignored for PNG, because PNG is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100,
                fileOutputStream);
        try {
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //保存的图片路径
        return imagePath;
    }

    /**
     * 创建水印图片
     */
    private Bitmap createWatermarkBitmap() {
        // Makes the same panel image as createWatermarkImage but unscaled. It also writes a PNG
        // copy to the WaterMark folder, while the caller uses only the returned bitmap.
        String videoPath = FileUtils.getFilePath(this) + "/WaterMark";

        long time = System.currentTimeMillis();

        String imagePath = videoPath + File.separator + "watermark_" + time + ".png";

        Bitmap bitmap = Bitmap.createBitmap(ll_watermark_info.getWidth(), ll_watermark_info.getHeight(),
                Bitmap.Config.ARGB_8888);

        // 使用Canvas将watermarkLayout作为水印绘制到Bitmap上
        Canvas canvas = new Canvas(bitmap);
        ll_watermark_info.draw(canvas);
        FileOutputStream fileOutputStream =null;
        try {
            fileOutputStream = new FileOutputStream(new File(imagePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        bitmap.compress(Bitmap.CompressFormat.PNG, 100,
                fileOutputStream);
        try {
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


        return bitmap;
    }

    /**
     * Each call builds and shows a new dialog that cannot be cancelled, and replaces
     * progressDialog. Callers close the current dialog before opening another, as the FFmpeg
     * callbacks do before callback starts an upload.
     */
    public TextView showProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        View progressLayout = View.inflate(this, R.layout.dialog_video_loading, null);
        builder.setView(progressLayout);
        TextView loadText = progressLayout.findViewById(R.id.tv_hint_text);
        progressDialog = builder.create();
        progressDialog.show();
        return loadText;
    }

    /**
     * Dismiss errors are caught and a null dialog is skipped, so every failure branch can call
     * this without its own checks.
     */
    public void closeProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the ticker and disposes a running FFmpeg job, so neither keeps posting results once
     * the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timeThread != null) {
            timeThread.interrupt();
        }
        if (myRxFFmpegSubscriber != null) {
            myRxFFmpegSubscriber.dispose();
        }
    }

    /**
     * Receives the FFmpeg events. Both finish and error close the dialog before callback, which
     * then opens the upload dialog.
     */
    public class MyRxFFmpegSubscriber extends RxFFmpegSubscriber {

        @Override
        public void onFinish() {
            closeProgressDialog();
            callback(true);

        }

        @Override
        public void onProgress(int progress, long progressTime) {
            // Progress of zero or less is skipped, leaving the previous text.
            if (loadText != null && progress > 0) {
                loadText.setText("视频处理中 " + progress + "%");
            }
        }

        /**
         * Cancellation neither closes the dialog nor calls callback.
         */
        @Override
        public void onCancel() {
        }

        @Override
        public void onError(String message) {
            closeProgressDialog();
            callback(false);
        }

    }

    /**
     * Refreshes the panel from ProjectActivity's reply. Request and result codes are not checked.
     * A reply without the extra keeps the current project, and blank fields keep the old text.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        projectJSONObjectStr = data.getStringExtra("projectJSONObjectStr");
        if (projectJSONObjectStr != null) {
            // The parsed object replaces the shared one, so the ticker and save work on it from
            // now on.
            projectJSONObject = JSONObject.parseObject(projectJSONObjectStr);

            if (projectJSONObject != null) {
                String title = projectJSONObject.getString("title");
                if (title != null && !"".equals(title)) {
                    tvTitle.setText(title);
                }
                String location = projectJSONObject.getString("location");
                if (location != null && !"".equals(location)) {
                    tvAddress.setText(location);
                }

                String weather = projectJSONObject.getString("weather");
                if (weather != null && !"".equals(weather)) {
                    tvWeather.setText(weather);
                }

                String itemName = projectJSONObject.getString("itemName");
                if (itemName != null && !"".equals(itemName)) {
                    tvProjectName.setText(itemName);
                }

                String typeName = projectJSONObject.getString("typeName");
                if (typeName != null && !"".equals(typeName)) {
                    tvType.setText(typeName);
                }

            }
        }

    }


}
