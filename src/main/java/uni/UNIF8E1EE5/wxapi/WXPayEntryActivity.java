/*
 * Receives payment callbacks; all handling comes from AbsWXPayCallbackActivity.
 */
package uni.UNIF8E1EE5.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
