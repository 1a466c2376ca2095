/*
 * Supplies temporary credentials to the storage SDK's lifecycle credential provider. The
 * constructor copies the secret id, the secret key, the session token and two time strings from an
 * OssTemporaryKeyInfo. fetchNewCredentials turns the time strings into epoch seconds through
 * stringToLong, then wraps all five values in session credentials. The values never change after
 * construction, so each fetch returns the same key set.
 */
package uni.dcloud.io.uniplugin_watermark;

import android.icu.text.SimpleDateFormat;

import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;
import com.tencent.qcloud.core.common.QCloudClientException;

import java.text.ParseException;
import java.util.Date;

public class MySessionCredentialProvider extends BasicLifecycleCredentialProvider {

    @Override
    protected QCloudLifecycleCredentials fetchNewCredentials() throws QCloudClientException {
        // Start and expiry must be "yyyy-MM-dd HH:mm:ss" strings. Each is passed on as epoch
        // seconds, stringToLong's milliseconds / 1000, and any value that fails to parse becomes 0.
        return new SessionQCloudCredentials(this.tmpSecretId, this.tmpSecretKey, this.sessionToken, MySessionCredentialProvider.stringToLong(startTime, "yyyy-MM-dd HH:mm:ss") / 1000, MySessionCredentialProvider.stringToLong(expiredTime, "yyyy-MM-dd HH:mm:ss") / 1000);
    }

    /**
     * These are set once in the constructor and only read by fetchNewCredentials.
     */
    String tmpSecretId;
    String tmpSecretKey;
    String sessionToken;
    String startTime;
    String expiredTime;
    public MySessionCredentialProvider(OssTemporaryKeyInfo ossInfo) {
        this.tmpSecretId = ossInfo.getTmpSecretId();  // 临时密钥信息
        this.tmpSecretKey = ossInfo.getTmpSecretKey();  // 临时密钥信息
        this.sessionToken = ossInfo.getSessionToken();  // 临时密钥信息
        this.startTime = ossInfo.getStartTime();
        this.expiredTime = ossInfo.getExpiredTime();
    }

    /**
     * Returns epoch milliseconds for the parsed date. A parse failure is printed and yields 0. For
     * example, a string with only a date part does not match the full "yyyy-MM-dd HH:mm:ss"
     * pattern, so it gives 0, and 0 seconds after the division by 1000.
     */
    public static long stringToLong(String dateStr, String pattern)  {
        Date date = null;
        try {
            date = stringToDate(dateStr, pattern);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if(date == null){
            return 0;
        } else {
            return dateToLong(date);
        }
    }

    /**
     * A new formatter is built on each call. Parsing uses the device's default time zone, so the
     * same text maps to different instants in different zones.
     */
    public static Date stringToDate(String dateStr, String pattern) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.parse(dateStr);
    }

    public static long dateToLong(Date date) {
        return date.getTime();
    }
}
