/*
 * Sets up the process-wide EasyHttp client and sends JSON posts through it. init must run once,
 * with the Application, before postJSON or any other EasyHttp request. It stores the base URL,
 * timeouts, no-cache mode and a "type: android-app" common header in the EasyHttp singleton.
 * postJSON then relies on that shared setup and adds only the per-call token header.
 */
package io.dcloud.uniplugin_update;

import android.app.Application;

import com.alibaba.fastjson.JSONObject;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.cache.converter.SerializableDiskConverter;
import com.zhouyou.http.cache.model.CacheMode;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;
import com.zhouyou.http.model.HttpHeaders;
import com.zhouyou.http.request.PostRequest;

public final class EasyHttpUtils
{

    /**
     * Throws even when reached by reflection, so the class is used only through its static
     * members.
     */
    private EasyHttpUtils()
    {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * A read or write may take up to 60 s, but connecting gets only 6 s. An unreachable host
     * therefore fails quickly while a slow response still completes.
     */
    public static void init(Application application)
    {
        EasyHttp.init(application );
        HttpHeaders headers = new HttpHeaders();
        headers.put("type", "android-app");

        EasyHttp.getInstance()
                .setBaseUrl("https://api.example/")
                .debug("EasyHttp",true)      //是否开启调试
                .setReadTimeOut(60 * 1000)      //全局的读取超时时间
                .setWriteTimeOut(60 * 1000)     //全局的写入超时时间
                .setConnectTimeout(6 * 1000)    //全局的连接超时时间
                .setRetryCount(0) //不自动重试
                .setRetryDelay(500)       //每次延时500ms重试
                .setRetryIncreaseDelay(500)  //每次延时叠加500ms
                .setCacheMode(CacheMode.NO_CACHE)       //全局统一缓存模式
                .setCacheTime(-1L)        //全局统一缓存时间
                .setCacheDiskConverter(new SerializableDiskConverter())       //缓存使用序列化转化
                .setCacheMaxSize(100 * 1024 * 1024)   //设置缓存大小
                .setCacheVersion(1)                   //缓存版本控制
                .addCommonHeaders(headers)

        ;
    }

    /**
     * The object is serialised with toString into the request body. A null jsonObject throws here,
     * before any request is built. execute starts the request asynchronously, so this method
     * returns before any response arrives.
     */
    public static void postJSON(String url, JSONObject jsonObject, String token)
    {
        PostRequest postRequest = EasyHttp.<String>post(url).upJson(jsonObject.toString()).headers("token", token);
        postRequest.execute(new SimpleCallBack<String>()
        {
            @Override
            public void onError(ApiException e)
            {

            }

            @Override
            public void onSuccess(String s)
            {
            }
        });
    }
}
