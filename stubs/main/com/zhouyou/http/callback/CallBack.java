// Stand-in for EasyHttp's CallBack (com.zhouyou.http.callback): the result of one request, called
// on the main thread.
package com.zhouyou.http.callback;

import com.zhouyou.http.exception.ApiException;

public abstract class CallBack<T> {

    public abstract void onError(ApiException e);

    public abstract void onSuccess(T t);
}
