/*
 * Receives OAuth callbacks; all handling comes from AbsWXCallbackActivity.
 */
package uni.UNIF8E1EE5.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
