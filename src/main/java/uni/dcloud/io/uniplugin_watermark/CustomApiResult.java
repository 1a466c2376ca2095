/*
 * Makes a response count as successful only when its code is 200.
 */
package uni.dcloud.io.uniplugin_watermark;

import com.zhouyou.http.model.ApiResult;

public class CustomApiResult<T> extends ApiResult<T> {
    @Override
    public boolean isOk() {
        return getCode() == 200;
    }
}
