// Stand-in for Tencent Cloud's QCloudLifecycleCredentials (com.tencent.qcloud.core.auth): a secret
// id and key that hold from a start time to an expiry, both in epoch seconds.
package com.tencent.qcloud.core.auth;

public abstract class QCloudLifecycleCredentials {

    private final String secretId;
    private final String secretKey;
    private final long startTime;
    private final long expiredTime;

    protected QCloudLifecycleCredentials(String secretId, String secretKey, long startTime, long expiredTime) {
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.startTime = startTime;
        this.expiredTime = expiredTime;
    }

    public String getSecretId() {
        return secretId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getExpiredTime() {
        return expiredTime;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() / 1000 >= expiredTime;
    }
}
