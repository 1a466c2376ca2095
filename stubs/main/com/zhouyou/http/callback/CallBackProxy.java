// Stand-in for EasyHttp's CallBackProxy (com.zhouyou.http.callback): wraps a callback for a reply
// of the shape {code, msg, data}. Subclass it anonymously, naming T, the ApiResult type that Gson
// reads the body as; the wrapped callback gets getData() when isOk(), else onError with the code
// and msg.
package com.zhouyou.http.callback;

import com.zhouyou.http.model.ApiResult;

public abstract class CallBackProxy<T extends ApiResult<R>, R> {

    private final CallBack<R> callBack;

    public CallBackProxy(CallBack<R> callBack) {
        this.callBack = callBack;
    }

    public CallBack<R> getCallBack() {
        return callBack;
    }
}
