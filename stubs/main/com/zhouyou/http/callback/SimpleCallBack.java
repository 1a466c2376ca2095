// Stand-in for EasyHttp's SimpleCallBack (com.zhouyou.http.callback): the callback that the
// plugins subclass. A SimpleCallBack<String> gets the reply body as it is; another type argument
// is read from the body with Gson.
package com.zhouyou.http.callback;

public abstract class SimpleCallBack<T> extends CallBack<T> {
}
