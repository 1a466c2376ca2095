// Stand-in for Tencent Cloud's SessionQCloudCredentials (com.tencent.qcloud.core.auth): temporary
// keys with their session token. Start and expiry are epoch seconds.
package com.tencent.qcloud.core.auth;

public class SessionQCloudCredentials extends QCloudLifecycleCredentials {

    private final String sessionToken;

    public SessionQCloudCredentials(String secretId, String secretKey, String sessionToken,
                                    long startTime, long expiredTime) {
        super(secretId, secretKey, startTime, expiredTime);
        this.sessionToken = sessionToken;
    }

    public String getSessionToken() {
        return sessionToken;
    }
}
