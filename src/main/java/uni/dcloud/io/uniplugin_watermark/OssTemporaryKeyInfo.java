/*
 * Holds one temporary key set as plain fields: a secret id, a secret key, a session token, and
 * start and expiry times. MySessionCredentialProvider's constructor reads it. The times stay as
 * text until that provider parses them; a value not in "yyyy-MM-dd HH:mm:ss" form becomes 0 there.
 */
package uni.dcloud.io.uniplugin_watermark;

public class OssTemporaryKeyInfo {

    private String expiredTime;
    private String sessionToken;
    private String startTime;
    private String tmpSecretId;
    private String tmpSecretKey;

    public String getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getTmpSecretId() {
        return tmpSecretId;
    }

    public void setTmpSecretId(String tmpSecretId) {
        this.tmpSecretId = tmpSecretId;
    }

    public String getTmpSecretKey() {
        return tmpSecretKey;
    }

    public void setTmpSecretKey(String tmpSecretKey) {
        this.tmpSecretKey = tmpSecretKey;
    }
}
