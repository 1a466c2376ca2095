/*
 * Lets the user edit a project record (title, project and category) and returns the edited record
 * to the caller. onCreate reads the base URL and the record's JSON from the intent, then initView
 * fills the fields, starts a one-second clock thread and requests the project list. When a project
 * is picked, by the user or by matching the incoming itemId, getTypeListData loads that project's
 * categories. Every clock tick writes the time into the record's createTime. Submit writes the
 * chosen ids and names into the same record and returns it under the key it came in with.
 */
package uni.dcloud.io.uniplugin_watermark;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.jaeger.library.StatusBarUtil;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.tencent.cos.xml.utils.StringUtils;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.CallBackProxy;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;
import com.zhouyou.http.request.GetRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProjectActivity extends Activity {
    private String TAG = "ProjectActivity";
    private String baseUrl, URL_GetProjectList, URL_GetTypeList;
    private EditText etTitle, etName, etType;
    /**
     * itemId and typeId are the incoming ids and are used only to preselect the spinners. The
     * submit handler declares its own locals with the same names.
     */
    private String projectJSONObjectStr, itemId, typeId;
    private JSONObject projectJSONObject;
    private MaterialSpinner spinnerName, spinnerType;
    private LinearLayout llAddProject, llAddType;
    /**
     * Each entry list has a "请选择" placeholder at index 0, and its name list is built in the same
     * order. A spinner position therefore indexes the entry list directly.
     */
    private List<TypeProjectInfo> projectList = new ArrayList<>();
    private List<String> projectNameList = new ArrayList<>();
    private List<TypeProjectInfo> typeList = new ArrayList<>();
    private List<String> typeNameList = new ArrayList<>();
    /**
     * null means nothing has been picked. Picking the placeholder gives an entry whose id is
     * empty.
     */
    private TypeProjectInfo selectProjectInfo, selectTypeInfo;

    /**
     * The incoming ids preselect only on the first non-empty load. A later category reload after
     * the user changes project therefore does not jump back to the original category.
     */
    private boolean needSelectedProject = true;
    private boolean needSelectedType = true;

    private TextView tvTime;

    private TimeThread timeThread;

    /**
     * The Handler is created with the activity on the main thread, so ticks from TimeThread update
     * the view and the record there. Each tick overwrites whatever createTime the caller sent, so
     * the submitted record carries the time of the last tick.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == 1){
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String time = sdf.format(new Date(System.currentTimeMillis()));
                tvTime.setText(time);
                if(projectJSONObject != null){
                    projectJSONObject.put("createTime", time);
                }
            }
            // Returning false also lets the Handler's own handleMessage run; for a plain Handler
            // that does nothing.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setColor(this,getResources().getColor(R.color.white),0);
        setContentView(R.layout.activity_project);
        baseUrl = getIntent().getStringExtra("baseUrl");
        projectJSONObjectStr = getIntent().getStringExtra("projectJSONObjectStr");
        // Both URLs name the same endpoint. The category request differs only by its parentId
        // parameter.
        URL_GetTypeList = baseUrl + "/floder/list";
        URL_GetProjectList = baseUrl + "/floder/list";

        Log.e(TAG, "projectJSONObjectStr == " + projectJSONObjectStr);
        // A missing extra, or the literal text "null", closes the screen without setting a result,
        // so the caller gets RESULT_CANCELED. The return skips initView, so no thread or request
        // starts.
        if(StringUtils.isEmpty(projectJSONObjectStr) || "null".equals(projectJSONObjectStr)){
            finish();
            Toast.makeText(this, "项目信息为空", Toast.LENGTH_SHORT).show();
            return;
        }
        projectJSONObject = JSONObject.parseObject(projectJSONObjectStr);
        Log.e(TAG, "projectJSONObject == " + projectJSONObject);
        initView();
    }

    private void initView() {
        ImageButton ibtBack = findViewById(R.id.ibtBack);
        ibtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        etTitle = findViewById(R.id.etTitle);
        etName = findViewById(R.id.etName);
        spinnerName = findViewById(R.id.spinnerName);
        TextView tvAddName = findViewById(R.id.tvAddName);
        etType = findViewById(R.id.etType);
        spinnerType = findViewById(R.id.spinnerType);
        TextView tvAddType = findViewById(R.id.tvAddType);
        TextView tvAddress = findViewById(R.id.tvAddress);
        tvTime = findViewById(R.id.tvTime);
        TextView tvWeather = findViewById(R.id.tvWeather);
        TextView tvSubmit = findViewById(R.id.tvSubmit);
        llAddProject = findViewById(R.id.llAddProject);
        llAddType = findViewById(R.id.llAddType);

        // A missing or empty value leaves the field as the layout defines it.
        String projectName = projectJSONObject.getString("title");
        if(projectName != null && !"".equals(projectName)){
            etTitle.setText(projectName);
        }
        // This switch has no way back. The spinner stays hidden, and submit then takes the typed
        // name with an empty itemId.
        tvAddName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llAddProject.setVisibility(View.GONE);
                spinnerName.setVisibility(View.GONE);
                etName.setVisibility(View.VISIBLE);
            }
        });
        tvAddType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llAddType.setVisibility(View.GONE);
                spinnerType.setVisibility(View.GONE);
                etType.setVisibility(View.VISIBLE);
            }
        });
        String location = projectJSONObject.getString("location");
        if(location != null && !"".equals(location)){
            tvAddress.setText(location);
        }
        String weather = projectJSONObject.getString("weather");
        if(weather != null && !"".equals(weather)){
            tvWeather.setText(weather);
        }
        itemId = projectJSONObject.getString("itemId");
        typeId = projectJSONObject.getString("typeId");

        // Submit requires a project in one of two forms. Either the user typed a non-empty name,
        // or the user picked a spinner entry that has an id; no choice, or the placeholder, is
        // rejected. A category is optional.
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = etTitle.getText().toString();
                String itemId = "", itemName = "", typeId = "", typeName = "";
                if(etName.getVisibility() == View.VISIBLE){
                    itemName = etName.getText().toString();
                } else if(selectProjectInfo != null){
                    if(!StringUtils.isEmpty(selectProjectInfo.getId())){
                        itemId = selectProjectInfo.getId();
                    }
                    itemName = selectProjectInfo.getFolderName();
                } else {
                    Toast.makeText(ProjectActivity.this, "项目名称不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only the typed-name path checks for an empty name here.
                if(etName.getVisibility() == View.VISIBLE){
                    if(StringUtils.isEmpty(itemName)) {
                        Toast.makeText(ProjectActivity.this, "项目名称不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // This check applies only when the spinner is shown. The placeholder has no id, so
                // picking it fails here just like picking nothing.
                if(spinnerName.getVisibility() == View.VISIBLE) {
                    if(StringUtils.isEmpty(itemId)){
                        Toast.makeText(ProjectActivity.this, "项目名称不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // A typed category may be empty. A picked placeholder, or no pick at all, leaves
                // both typeId and typeName as "".
                if(etType.getVisibility() == View.VISIBLE){
                    typeName = etType.getText().toString();
                } else if(selectTypeInfo != null){
                    // The "请选择" placeholder has no id, so picking it counts as no type.
                    if(!StringUtils.isEmpty(selectTypeInfo.getId())){
                        typeId = selectTypeInfo.getId();
                        typeName = selectTypeInfo.getFolderName();
                    }
                }

                // Missing values are written as empty strings, never as absent keys.
                projectJSONObject.put("title", title);
                projectJSONObject.put("itemId", itemId);
                projectJSONObject.put("itemName", itemName);
                projectJSONObject.put("typeId", typeId);
                projectJSONObject.put("typeName", typeName);
                Intent intent = new Intent();
                intent.putExtra("projectJSONObjectStr", new Gson().toJson(projectJSONObject));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // The thread runs from here until onDestroy interrupts it.
        timeThread = new TimeThread();
        timeThread.start();
        // 项目列表
        GetRequest projectListRequest = EasyHttp.<String>get(URL_GetProjectList).headers(CameraActivity.TOKEN_KEY, CameraActivity.token).params("folderType", "photoAlbum");
        projectListRequest.execute(new CallBackProxy<CustomApiResult<List<TypeProjectInfo>>, List<TypeProjectInfo>>(new SimpleCallBack<List<TypeProjectInfo>>() {
            @Override
            public void onError(ApiException e)
            {
                Toast.makeText(ProjectActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(List<TypeProjectInfo> ret)
            {
                // A null or empty list leaves the spinner unset and needSelectedProject still
                // true.
                if(ret != null && ret.size() > 0){
                    TypeProjectInfo info = new TypeProjectInfo();
                    info.setFolderName("请选择");
                    // The placeholder shifts each server entry by one position. For example, the
                    // third folder returned (index 2) becomes position 3 in both projectList and
                    // the spinner.
                    ret.add(0, info);
                    projectList = ret;
                    for (TypeProjectInfo bean: projectList) {
                        projectNameList.add(bean.getFolderName());
                    }
                    spinnerName.setItems(projectNameList);
                    // The entry whose id equals the incoming itemId is selected, and its
                    // categories are loaded directly from here.
                    if(!StringUtils.isEmpty(itemId) && needSelectedProject){
                        for (int i = 0; i < projectList.size(); i++) {
                            if(itemId.equals(projectList.get(i).getId())){
                                spinnerName.setSelectedIndex(i);
                                selectProjectInfo = projectList.get(i);
                                getTypeListData();
                            }
                        }
                    }
                    needSelectedProject = false;
                }
            }
        })
        {
        });


        // Any pick, even the placeholder, drops the category choice and reloads the category list
        // for the new project.
        spinnerName.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                selectProjectInfo = projectList.get(position);
                selectTypeInfo = null;
                getTypeListData();
            }
        });

        spinnerType.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                // The position indexes typeList, which lines up with the spinner only because
                // typeNameList is built from it in the same order.
                selectTypeInfo = typeList.get(position);
            }
        });
    }

    private void getTypeListData() {
        // For the placeholder, or an entry without an id, the category spinner is cleared and no
        // request is sent.
        if(StringUtils.isEmpty(selectProjectInfo.getId())){
            spinnerType.setItems(new ArrayList());
        } else {
            // 分类列表
            GetRequest typeListRequest = EasyHttp.<String>get(URL_GetTypeList).headers(CameraActivity.TOKEN_KEY, CameraActivity.token).params("folderType", "photoAlbum").params("parentId", selectProjectInfo.getId());
            typeListRequest.execute(new CallBackProxy<CustomApiResult<List<TypeProjectInfo>>, List<TypeProjectInfo>>(new SimpleCallBack<List<TypeProjectInfo>>() {
                @Override
                public void onError(ApiException e)
                {
                    // This clears the previous project's categories from view after a failed load.
                    spinnerType.setItems(new ArrayList());
                    Toast.makeText(ProjectActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(List<TypeProjectInfo> ret)
                {
                    if(ret != null && ret.size() > 0){
                        TypeProjectInfo info = new TypeProjectInfo();
                        info.setFolderName("请选择");
                        ret.add(0, info);
                        // Cleared before refilling, because this list is rebuilt on every project
                        // change.
                        typeNameList.clear();
                        typeList = ret;
                        for (TypeProjectInfo bean: typeList) {
                            typeNameList.add(bean.getFolderName());
                        }
                        spinnerType.setItems(typeNameList);

                        // If the incoming typeId belongs to another project, no entry matches and
                        // nothing is preselected. needSelectedType is still cleared below.
                        if(!StringUtils.isEmpty(typeId) && needSelectedType){
                            for (int i = 0; i < typeList.size(); i++) {
                                if(typeId.equals(typeList.get(i).getId())){
                                    spinnerType.setSelectedIndex(i);
                                    selectTypeInfo = typeList.get(i);
                                }
                            }
                        }
                        needSelectedType = false;
                    } else {
                        // A project without categories leaves the spinner empty and selectTypeInfo
                        // null, so submit sends no category.
                        spinnerType.setItems(new ArrayList());
                    }
                }


            })
            {
            });
        }
    }

    // 获取时间的线程
    public class TimeThread extends Thread{
        @Override
        public void run(){
            super.run();
            // Sends one tick per second until interrupted. An interrupt during sleep ends the
            // loop. An interrupt that arrives between sleeps makes the next sleep throw at once.
            while(true){
                try{
                    Thread.sleep(1000);
                    Message msg = new Message();
                    msg.what = 1;//设置message的what值
                    handler.sendMessage(msg);//发送message
                }catch (InterruptedException e){
                    return;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate finished early, because initView never ran.
        if(timeThread != null){
            timeThread.interrupt();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each touch down outside the focused EditText, the soft keyboard is hidden. The event
        // is still dispatched, so the touched view receives it as well.
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            //获取当前得到焦点的View
            View v = getCurrentFocus();
            if(isShouldHideKeyboard(v, ev)){
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Both sets of coordinates are window-relative: getX and getY in the activity's
     * dispatchTouchEvent, and getLocationInWindow. The bounds are strict, so the edges count as
     * outside. For example, with left 100 and width 300, only 100 < x < 400 keeps the keyboard
     * open.
     */
    private boolean isShouldHideKeyboard(View v,MotionEvent event){
        if((v instanceof EditText)){
            int[] l = {0,0};
            v.getLocationInWindow(l);
            int left = l[0],top = l[1],bottom=top+v.getHeight(),right=left+v.getWidth();
            return !(event.getX() > left && event.getX()<right && event.getY()>top && event.getY()<bottom);
        }
        // Focus on any other view, or no focus at all, never hides the keyboard.
        return false;
    }
    /**
     * 隐藏输入键盘
     */
    private void hideKeyboard(IBinder token){
        // A view with no window has a null token, and then nothing is hidden.
        if(token!=null){
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
