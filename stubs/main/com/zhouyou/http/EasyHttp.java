// Stand-in for EasyHttp (com.zhouyou.http.EasyHttp): the global setup and the request factories
// that the plugins call. Requests are sent with HttpURLConnection by request.BaseRequest.
package com.zhouyou.http;

import android.app.Application;

import com.zhouyou.http.cache.converter.SerializableDiskConverter;
import com.zhouyou.http.cache.model.CacheMode;
import com.zhouyou.http.model.HttpHeaders;
import com.zhouyou.http.request.GetRequest;
import com.zhouyou.http.request.PostRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the global settings in one shared instance that BaseRequest reads as each request is sent,
 * and of its timeouts it applies only the connect and read ones through HttpURLConnection.
 */
public final class EasyHttp {

    private static final EasyHttp INSTANCE = new EasyHttp();

    private Application context;
    private String baseUrl;
    private final Map<String, String> commonHeaders = new LinkedHashMap<>();
    private long connectTimeout = 60 * 1000;
    private long readTimeOut = 60 * 1000;
    private long writeTimeOut = 60 * 1000;

    // Kept as set; this stand-in neither logs, retries nor caches.
    private String debugTag;
    private boolean debug;
    private int retryCount;
    private int retryDelay;
    private int retryIncreaseDelay;
    private CacheMode cacheMode = CacheMode.NO_CACHE;
    private long cacheTime;
    private SerializableDiskConverter cacheDiskConverter;
    private long cacheMaxSize;
    private int cacheVersion;

    private EasyHttp() {
    }

    public static void init(Application app) {
        INSTANCE.context = app;
    }

    public static EasyHttp getInstance() {
        return INSTANCE;
    }

    public static GetRequest get(String url) {
        return new GetRequest(url);
    }

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }

    public EasyHttp setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public EasyHttp debug(String tag, boolean debug) {
        this.debugTag = tag;
        this.debug = debug;
        return this;
    }

    public EasyHttp setReadTimeOut(long readTimeOut) {
        this.readTimeOut = readTimeOut;
        return this;
    }

    /**
     * Stored only: BaseRequest never applies a write timeout, unlike the library, which passes
     * this value to its OkHttp client.
     */
    public EasyHttp setWriteTimeOut(long writeTimeOut) {
        this.writeTimeOut = writeTimeOut;
        return this;
    }

    public EasyHttp setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public EasyHttp setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public EasyHttp setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
        return this;
    }

    public EasyHttp setRetryIncreaseDelay(int retryIncreaseDelay) {
        this.retryIncreaseDelay = retryIncreaseDelay;
        return this;
    }

    public EasyHttp setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return this;
    }

    public EasyHttp setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
        return this;
    }

    public EasyHttp setCacheDiskConverter(SerializableDiskConverter converter) {
        this.cacheDiskConverter = converter;
        return this;
    }

    public EasyHttp setCacheMaxSize(long maxSize) {
        this.cacheMaxSize = maxSize;
        return this;
    }

    public EasyHttp setCacheVersion(int cacheVersion) {
        this.cacheVersion = cacheVersion;
        return this;
    }

    public EasyHttp addCommonHeaders(HttpHeaders headers) {
        synchronized (commonHeaders) {
            commonHeaders.putAll(headers.toMap());
        }
        return this;
    }

    // Read by the requests when they are sent.

    public String getBaseUrl() {
        return baseUrl;
    }

    public Map<String, String> getCommonHeaders() {
        synchronized (commonHeaders) {
            return new LinkedHashMap<>(commonHeaders);
        }
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public long getReadTimeOut() {
        return readTimeOut;
    }

    public long getWriteTimeOut() {
        return writeTimeOut;
    }
}
