// Stand-in for Tencent Cloud's QCloudCredentialProvider (com.tencent.qcloud.core.auth): where an
// upload gets its credentials.
package com.tencent.qcloud.core.auth;

import com.tencent.qcloud.core.common.QCloudClientException;

public interface QCloudCredentialProvider {

    QCloudLifecycleCredentials getCredentials() throws QCloudClientException;
}
