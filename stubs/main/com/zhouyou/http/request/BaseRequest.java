// Stand-in for EasyHttp's request base (com.zhouyou.http.request): sends one request with
// HttpURLConnection on a background thread and hands the result to the callback on the main
// thread. The base URL applies to relative URLs only; the common headers go on every request.
package com.zhouyou.http.request;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.CallBack;
import com.zhouyou.http.callback.CallBackProxy;
import com.zhouyou.http.exception.ApiException;
import com.zhouyou.http.model.ApiResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Each execute call runs one blocking HttpURLConnection exchange on a shared pool of daemon
 * threads, converts the body by the callback's declared type argument and posts onSuccess or
 * onError to the main looper; unlike the library, execute returns nothing, so a started request
 * cannot be cancelled, and nothing is retried or cached.
 */
public abstract class BaseRequest<R extends BaseRequest<R>> {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "EasyHttp");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static final Gson GSON = new Gson();

    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();

    protected BaseRequest(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R headers(String key, String value) {
        if (key != null && value != null) {
            headers.put(key, value);
        }
        return (R) this;
    }

    protected abstract String method();

    /** The encoded query string, without '?', or null. */
    protected String query() {
        return null;
    }

    /** The request body, or null for none. */
    protected byte[] body() {
        return null;
    }

    /** Passes the body as it is to a callback of String, else reads it with Gson. */
    public <T> void execute(final CallBack<T> callBack) {
        deliver(callBack, new Work<T>() {
            @Override
            public T get() throws ApiException {
                return convert(call(), typeArgument(callBack));
            }
        });
    }

    /** Reads the body with Gson as the ApiResult type that the proxy's subclass names. */
    public <T extends ApiResult<D>, D> void execute(final CallBackProxy<T, D> proxy) {
        deliver(proxy.getCallBack(), new Work<D>() {
            @Override
            public D get() throws ApiException {
                T result = convert(call(), typeArgument(proxy));
                if (result == null) {
                    throw new ApiException(ApiException.ERROR, "empty reply");
                }
                if (!result.isOk()) {
                    throw new ApiException(result.getCode(), result.getMsg());
                }
                return result.getData();
            }
        });
    }

    /** What a request yields for its callback, worked out off the main thread. */
    private interface Work<V> {
        V get() throws ApiException;
    }

    /** Does the work on a background thread and hands its value or error to the main thread. */
    private static <V> void deliver(final CallBack<V> callBack, final Work<V> work) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final V value = work.get();
                    toMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(value);
                        }
                    });
                } catch (final ApiException e) {
                    toMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onError(e);
                        }
                    });
                }
            }
        });
    }

    private String call() throws ApiException {
        EasyHttp http = EasyHttp.getInstance();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(fullUrl(http.getBaseUrl())).openConnection();
            conn.setConnectTimeout((int) http.getConnectTimeout());
            conn.setReadTimeout((int) http.getReadTimeOut());
            conn.setRequestMethod(method());
            for (Map.Entry<String, String> e : http.getCommonHeaders().entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
            for (Map.Entry<String, String> e : headers.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
            byte[] body = body();
            if (body != null) {
                if (conn.getRequestProperty("Content-Type") == null) {
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                }
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = conn.getResponseCode();
            // Only statuses of 400 and above fail here, so a 1xx or an unfollowed 3xx reply is
            // passed on as a success, whereas the library's Retrofit call fails any status outside
            // 200 to 299.
            if (status >= 400) {
                throw new ApiException(status, "HTTP " + status + " " + conn.getResponseMessage());
            }
            return read(conn.getInputStream());
        } catch (IOException | RuntimeException e) {
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            throw new ApiException(ApiException.ERROR, message, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private String fullUrl(String baseUrl) {
        String full = url;
        String lower = url == null ? "" : url.toLowerCase();
        if (baseUrl != null && !lower.startsWith("http://") && !lower.startsWith("https://")) {
            String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
            full = base + (String.valueOf(url).startsWith("/") ? "" : "/") + url;
        }
        String query = query();
        if (query != null && query.length() > 0) {
            full += (full.contains("?") ? "&" : "?") + query;
        }
        return full;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** The first type argument that the object's class gives its generic superclass, or null. */
    private static Type typeArgument(Object o) {
        Type type = o.getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            return ((ParameterizedType) type).getActualTypeArguments()[0];
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(String body, Type type) throws ApiException {
        if (type == null || type == String.class) {
            return (T) body;
        }
        try {
            return GSON.fromJson(body, type);
        } catch (RuntimeException e) {
            throw new ApiException(ApiException.ERROR, "bad reply: " + e.getMessage(), e);
        }
    }

    private static void toMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
