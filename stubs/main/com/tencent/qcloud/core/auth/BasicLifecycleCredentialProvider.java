// Stand-in for Tencent Cloud's BasicLifecycleCredentialProvider (com.tencent.qcloud.core.auth):
// keeps the credentials from fetchNewCredentials and fetches again once they have expired.
package com.tencent.qcloud.core.auth;

import com.tencent.qcloud.core.common.QCloudClientException;

public abstract class BasicLifecycleCredentialProvider implements QCloudCredentialProvider {

    private QCloudLifecycleCredentials credentials;

    protected abstract QCloudLifecycleCredentials fetchNewCredentials() throws QCloudClientException;

    @Override
    public synchronized QCloudLifecycleCredentials getCredentials() throws QCloudClientException {
        if (credentials == null || credentials.isExpired()) {
            credentials = fetchNewCredentials();
        }
        return credentials;
    }
}
