/*
 * Captures a photo or records a video and stamps it with a watermark drawn from an on-screen info
 * panel. onCreate sets up the window and calls initView. initView reads the intent extras, fills
 * the panel's text views, wires the JCameraView listeners and starts a one-second clock thread. A
 * photo is stamped through Stamper with a bitmap of the panel, then saved and returned. A video
 * goes to ffmpeg with a PNG of the panel overlaid, and MyRxFFmpegSubscriber reports progress and
 * calls callback. The successful paths set RESULT_OK with jumpType and the project JSON and
 * finish; onDestroy interrupts the clock thread and disposes the subscriber.
 */
package io.dcloud.uniplugin_watermark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

import com.jaeger.library.StatusBarUtil;

import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import uni.dcloud.io.uniplugin_module_watermark.R;
import uni.dcloud.io.uniplugin_watermark.ScanUtil;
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
 * 录制视频
 *
 */

public class NativePageActivity extends Activity{
    private LinearLayout ll_watermark_info;
    private TextView tvTitle;
    private TextView tvTime;
    private TextView tvAddress;
    private TextView tvWeather;
    private TextView tvProjectName;
    private TextView tvType;
    private TextView tvTips;
    private JCameraView jCameraView;
    /**
     * Read from the "type" extra; besides configuring the camera, it picks the tip text and
     * whether a tap on the panel does anything.
     */
    private int featuresType=0;
    /**
     * Set only after a stamped photo has been saved, and returned as "image_path".
     */
    private String filePath = "";
    private String addressInfo = "";  //地址信息
    private String nameAndTimeInfo = "";  //施工工程和时间
    private MyRxFFmpegSubscriber myRxFFmpegSubscriber = null; //视频处理线程
    private String strCommand = "";  //视频命令
    /**
     * Read from the intent, switched to its "Project" variant by a panel tap, and put into every
     * result intent.
     */
    private int jumpType;
    /**
     * Both paths are set in recordSuccess; callback decides which of them to return as
     * "video_path".
     */
    private String watermarkVideoPath = ""; //水印路径
    private String originalVideoPath = ""; //原视频路径
    private AlertDialog progressDialog = null;  //进度条信息
    /**
     * Progress label inside the dialog; it stays null until the first recording starts, so
     * onProgress checks it.
     */
    private TextView loadText = null;
    private String projectJSONObjectStr;
    /**
     * Stays null when the extra is missing. The clock handler rewrites its "createTime" every
     * second, so the returned JSON carries the latest displayed time.
     */
    private JSONObject projectJSONObject = null;
    private String tips = "请完成水印内容";   //完成水印信息提示
    private TimeThread thread;  //时间线程, onDestroy 时中断

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // setNavigationBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setNavigationBarColor(getResources().getColor(R.color.black));
        }
        setContentView(R.layout.activity_shoot);
        StatusBarUtil.setColor(this, Color.TRANSPARENT);
        initView();
    }

    private void initView() {
        jumpType = getIntent().getIntExtra("jumpType", 0);
        // Videos go to the "Peace" subfolder, the same folder used for the watermarked outputs and
        // the panel snapshots.
        String videoSavePath = FileUtils.getFilePath(this)+"/Peace";
        // 259: 拍照和录像都可以
        featuresType = getIntent().getIntExtra("type", 259);
        ll_watermark_info = findViewById(R.id.ll_watermark_info);
        tvTitle = findViewById(R.id.tvTitle);
        tvTime = findViewById(R.id.tvTime);
        tvAddress = findViewById(R.id.tvAddress);
        tvWeather = findViewById(R.id.tvWeather);
        tvProjectName = findViewById(R.id.tvProjectName);
        tvType = findViewById(R.id.tvType);
        tvTips = findViewById(R.id.tvTips);

        // The first tick comes after one second, so tvTime shows its layout text until then.
        thread = new TimeThread();
        thread.start();
        projectJSONObjectStr = getIntent().getStringExtra("projectJSONObject");
        if (projectJSONObjectStr != null) {
            projectJSONObject = JSONObject.parseObject(projectJSONObjectStr);
        }
        if(projectJSONObject !=null) {
            String title = projectJSONObject.getString("title");
            // Each field replaces the layout text only when it is present and non-empty; otherwise
            // the panel keeps its defaults.
            if (title !=null && !"".equals(title)) {
                tvTitle.setText(title);
            }
            String address = projectJSONObject.getString("location");
            if(address !=null && !"".equals(address)) {
                tvAddress.setText(address);
            }
            String weather = projectJSONObject.getString("weather");
            if(weather !=null && !"".equals(weather)) {
                tvWeather.setText(weather);
            }
            String projectName = projectJSONObject.getString("itemName");
            if(projectName !=null && !"".equals(projectName)) {
                tvProjectName.setText(projectName);
            }
            String type = projectJSONObject.getString("typeName");
            if(type !=null && !"".equals(type)) {
                tvType.setText(type);
            }
        }
        // A tap on the panel ends the screen with RESULT_OK but no media path, after remapping
        // jumpType; in video-only mode the tap is ignored.
        ll_watermark_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 258: 只能录像
                if (featuresType==258){
                    return;
                }else {
                    // Eight codes map to their Project counterparts; any other jumpType value is
                    // returned unchanged.
                    if (jumpType == WaterMarkModule.CODE_To_Photo1) {
                        jumpType = WaterMarkModule.CODE_To_Photo1Project;
                    } else if (jumpType == WaterMarkModule.CODE_To_Video1) {
                        jumpType = WaterMarkModule.CODE_To_Video1Project;
                    } else if (jumpType == WaterMarkModule.CODE_To_ConfirmPhoto1) {
                        jumpType = WaterMarkModule.CODE_To_ConfirmPhoto1Project;
                    } else if (jumpType == WaterMarkModule.CODE_To_ConfirmVideo1) {
                        jumpType = WaterMarkModule.CODE_To_ConfirmVideo1Project;
                    } else if (jumpType == WaterMarkModule.CODE_To_Photo2) {
                        jumpType = WaterMarkModule.CODE_To_Photo2Project;
                    } else if (jumpType == WaterMarkModule.CODE_To_Video2) {
                        jumpType = WaterMarkModule.CODE_To_Video2Project;
                    } else if (jumpType == WaterMarkModule.CODE_To_ConfirmPhoto2) {
                        jumpType = WaterMarkModule.CODE_To_ConfirmPhoto2Project;
                    } else if (jumpType == WaterMarkModule.CODE_To_ConfirmVideo2) {
                        jumpType = WaterMarkModule.CODE_To_ConfirmVideo2Project;
                    }
                    ScanUtil.videoSaveToNotifyGalleryToRefreshWhenVersionGreaterQ(
                            NativePageActivity.this, new File(originalVideoPath));
                    Intent intent = new Intent();
                    intent.putExtra("projectJSONObjectStr", JSONObject.toJSONString(projectJSONObject));
                    intent.putExtra("jumpType", jumpType);
                    NativePageActivity.this.setResult(RESULT_OK, intent);
                    NativePageActivity.this.finish();
                }
            }
        });
        jCameraView = findViewById(R.id.camera_view);

        //设置视频保存路径
        jCameraView.setSaveVideoPath(videoSavePath);
        //设置只能录像或只能拍照或两种都可以
        jCameraView.setFeatures(featuresType);
        //设置视频质量
        jCameraView.setMediaQuality(1600000);
        //视频水印
        myRxFFmpegSubscriber=new MyRxFFmpegSubscriber();

        // Capture is enabled only when the project JSON has a non-empty "floderId". Without it the
        // capture controls and the panel are hidden and only the tip is shown.
        if(projectJSONObject !=null && projectJSONObject.getString("floderId")!=null && !"".equals(projectJSONObject.getString("floderId"))) {
            tvTips.setVisibility(View.GONE);
            // 257: 只能拍照, 258: 只能录像
            if (featuresType==257){
                jCameraView.setTip("单击拍照");
            }else if (featuresType==258){
                // INVISIBLE rather than GONE keeps the panel's laid-out width and height.
                // createWatermarkImage needs those for its bitmap, and Bitmap.createBitmap rejects
                // a zero size.
                ll_watermark_info.setVisibility(View.INVISIBLE);
                jCameraView.setTip("长按录制");
            }else {
                jCameraView.setTip("单击拍照,长按录制");
            }
        }else {
            jCameraView.setTip(tips);
            tvTips.setVisibility(View.VISIBLE);
            ll_watermark_info.setVisibility(View.GONE);
            jCameraView.getmCaptureLayout().setVisibility(View.GONE);

        }

        //JCameraView监听
        jCameraView.setErrorLisenter(new ErrorListener() {
            @Override
            public void onError() {
                //打开Camera失败回调
                NativePageActivity.this.finish();

            }

            @Override
            public void AudioPermissionError() {
                Toast.makeText(NativePageActivity.this, "录音未授权！", Toast.LENGTH_LONG).show();
            }
        });
        jCameraView.setJCameraLisenter(new JCameraListener() {
            @Override
            public void captureSuccess(Bitmap bitmap) {
                //获取图片bitmap
                Bitmap watermarkBitmap = createWatermarkBitmap();
                // The panel snapshot is the stamp, and the padding is as tall as that snapshot.
                // The request id 1001 set below is the one value onSuccess acts on.
                Stamper.with(NativePageActivity.this)
                        .setLabel(addressInfo)
                        .setLabel2(nameAndTimeInfo)
                        .setLabelColor(getResources().getColor(R.color.white))
                        .setLabelSize(DisplayUtil.sp2px(10))
                        .setMasterBitmap(bitmap)
                        .setWatermark(watermarkBitmap)
                        .setStampType(StampType.IMAGE)
                        .setStampPadding(new StampPadding(DisplayUtil.dp2px(0), watermarkBitmap.getHeight()))
                        .setStampWatcher(new StampWatcher() {
                            @Override
                            protected void onSuccess(Bitmap bitmap, int requestCode) {
                                super.onSuccess(bitmap, requestCode);
                                // Results with any other request code are ignored, so the screen
                                // stays open.
                                if (requestCode == 1001) {
                                    // The saved file is added to the gallery and returned as
                                    // "image_path" with the current jumpType and JSON.
                                    filePath = FileUtil.saveBitmap(NativePageActivity.this, bitmap);
                                    //图片保存到相册
                                    ScanUtil.insertMediaPic(NativePageActivity.this, filePath, true);
                                    Intent intent = new Intent();
                                    intent.putExtra("image_path", filePath);
                                    intent.putExtra("projectJSONObjectStr", JSONObject.toJSONString(projectJSONObject));
                                    intent.putExtra("jumpType", jumpType);
                                    NativePageActivity.this.setResult(RESULT_OK, intent);
                                    NativePageActivity.this.finish();
                                }
                            }

                            @Override
                            protected void onError(String eMsg, int requestCode) {
                                super.onError(eMsg, requestCode);
                                // A stamping failure also finishes without a result.
                                NativePageActivity.this.finish();
                            }
                        })
                        .setRequestId(1001)
                        .build();

            }

            @Override
            public void recordSuccess(String url, Bitmap firstFrame) {
                //获取视频路径
                originalVideoPath = url;
                String imagePath = createWatermarkImage();
                String filePath = FileUtils.getFilePath(NativePageActivity.this)+"/Peace";
                long time = System.currentTimeMillis();
                // A millisecond timestamp makes the output name unique per run, for example
                // watermark_1700000000000.mp4.
                watermarkVideoPath = filePath+ File.separator+"watermark_" +time+ ".mp4";
                // The second input, the panel PNG, is overlaid at 0:0, the top-left corner, and -y
                // lets ffmpeg overwrite the output. The command is split on single spaces below,
                // so url, imagePath and the output path have to be free of spaces to stay single
                // arguments.
                strCommand = "ffmpeg -y -i "+ url +" -i "+ imagePath +" -filter_complex [0:v]scale=iw:ih[outv0];[1:0]scale=0.0:0.0[outv1];[outv0][outv1]overlay=0:0 -preset superfast "+ watermarkVideoPath;
                String[] commands = strCommand.split(" ");
                // The dialog can't be cancelled by the user; only the subscriber's onFinish or
                // onError closes it.
                loadText = showProgressDialog();
                loadText.setText("视频处理中 0%");
                // The shared subscriber receives progress, completion and errors, and onDestroy
                // disposes it.
                RxFFmpegInvoke.getInstance()
                        .runCommandRxJava(commands)
                        .subscribe(myRxFFmpegSubscriber);

            }
        });
        jCameraView.setLeftClickListener(new ClickListener() {
            @Override
            public void onClick() {
                // The left button finishes without setting a result.
                NativePageActivity.this.finish();
            }
        });
        // The panel is fixed at 150dp wide with wrapped height. This size is what both snapshot
        // methods capture, so it sets the watermark's size.
        FrameLayout.LayoutParams headerParams = (FrameLayout.LayoutParams) ll_watermark_info.getLayoutParams();
        headerParams.width = DisplayUtil.dp2px(150);
        headerParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        ll_watermark_info.setLayoutParams(headerParams);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (jCameraView!=null)
            jCameraView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (jCameraView!=null)
            jCameraView.onPause();
    }

    /**
     * With isProcessVideo true, "video_path" is the watermarked file and "original_video_path" the
     * raw one; with false, "video_path" is the raw recording. "image_path" is always empty on this
     * path.
     */
    public void callback(Boolean isProcessVideo ){
        Intent intent = new Intent();
        intent.putExtra("image_path", "");
        if(isProcessVideo) {
            intent.putExtra("video_path", watermarkVideoPath);
            intent.putExtra("original_video_path",originalVideoPath);
        }else {
            intent.putExtra("video_path", originalVideoPath);
        }
        // Only the raw recording is reported to the gallery, whichever file is returned.
        ScanUtil.videoSaveToNotifyGalleryToRefreshWhenVersionGreaterQ(
                NativePageActivity.this, new File(originalVideoPath));
        intent.putExtra("jumpType", jumpType);
        intent.putExtra("projectJSONObjectStr", JSONObject.toJSONString(projectJSONObject));
        NativePageActivity.this.setResult(RESULT_OK, intent);
        NativePageActivity.this.finish();
    }

    /**
     * Draws the current panel into an ARGB_8888 bitmap and scales it to 85%; for example, 400x200
     * px becomes 340x170. It writes the result as a PNG with a timestamped name and returns that
     * path for the ffmpeg overlay.
     */
    private String createWatermarkImage() {
        String filePath = FileUtils.getFilePath(this)+"/Peace";
        long time = System.currentTimeMillis();
        String imagePath = filePath+ File.separator+"watermark_" +time+ ".png";
        Bitmap bm = Bitmap.createBitmap(ll_watermark_info.getWidth(), ll_watermark_info.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        ll_watermark_info.draw(canvas);
        Matrix matrix = new Matrix();
        matrix.postScale(0.85f, 0.85f);
        Bitmap reSizeBitmap=Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        //保存 Bitmap 到文件。
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(new File(imagePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        reSizeBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        try {
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imagePath;
    }

    /**
     * Same snapshot as createWatermarkImage but unscaled. It is also written to a timestamped PNG,
     * but the method returns the bitmap itself and discards the file path.
     */
    private Bitmap createWatermarkBitmap() {
        String filePath = FileUtils.getFilePath(this)+"/Peace";
        long time = System.currentTimeMillis();
        String imagePath = filePath+ File.separator+"watermark_" +time+ ".png";
        Bitmap bm = Bitmap.createBitmap(ll_watermark_info.getWidth(), ll_watermark_info.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        ll_watermark_info.draw(canvas);
        //保存 Bitmap 到文件。
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(new File(imagePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        try {
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * 自定义进度条
     */
    public TextView showProgressDialog(){
        // The dialog is stored in progressDialog so closeProgressDialog can dismiss it; the
        // returned label is what onProgress updates.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        View v = View.inflate(this,R.layout.dialog_video_loading,null);
        builder.setView(v);
        TextView tvText = v.findViewById(R.id.tv_hint_text);
        progressDialog = builder.create();
        progressDialog.show();
        return tvText;
    }

    /**
     * 关闭加载进度条
     */
    public void closeProgressDialog(){
        // Exceptions from dismiss are caught and only printed, so the close steps in the
        // subscriber callbacks always go on to callback.
        try {
            if (progressDialog !=null)
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (thread != null) {
            // Interrupting wakes TimeThread from its sleep with InterruptedException, which makes
            // run return.
            thread.interrupt();
        }
        if(myRxFFmpegSubscriber !=null) {
            // Disposing stops further ffmpeg callbacks from reaching a destroyed activity.
            myRxFFmpegSubscriber.dispose();
        }
    }

    /**
     * 刷新数据
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Other message codes are ignored, and returning false leaves them to the handler's
            // default handling.
            if (msg.what == 1) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                String time = formatter.format(curDate);
                tvTime.setText(time);
                if(projectJSONObject !=null) {
                    // Keeps "createTime" equal to the time shown on the panel, which is what ends
                    // up in the watermark.
                    projectJSONObject.put("createTime",time);
                }
            }
            return false;
        }

    });
    /**
     * 读取时间线程
     *
     */
    public class TimeThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Sleeps before sending, so messages start one second after start and repeat every
            // second until interrupted.
            do {
                try {
                    Thread.sleep(1000); // 休眠1秒
                    Message msg = new Message();
                    msg.what = 1;  // 消息(一个整型值)
                    handler.sendMessage(msg);// 每隔1秒发送一个msg给handler
                } catch (InterruptedException e) {
                    return; // onDestroy 中断时结束
                }
            } while (true);
        }
    }

    /**
     * Runs the close-then-return sequence; on success both paths are returned, on error only the
     * original recording.
     */
    public class MyRxFFmpegSubscriber extends RxFFmpegSubscriber {
        @Override
        public void onFinish() {
            // The dialog is closed before the result is set and the activity finishes.
            closeProgressDialog();
            callback(true);
        }

        @Override
        public void onProgress(int progress, long progressTime) {
            if (loadText != null){
                // Progress values of zero or below leave the label at its last text, starting from
                // "视频处理中 0%".
                if(progress>0) {
                    loadText.setText("视频处理中 " + progress + "%");
                }
            }
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(String message) {
            closeProgressDialog();
            // If ffmpeg fails, the caller still gets the unwatermarked recording as "video_path".
            callback(false);
        }

    }
}
