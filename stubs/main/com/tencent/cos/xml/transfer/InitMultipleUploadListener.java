// Stand-in for the COS SDK's InitMultipleUploadListener (com.tencent.cos.xml.transfer): told the
// id of a new upload once it has begun.
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.model.tag.InitiateMultipartUpload;

public interface InitMultipleUploadListener {

    void onSuccess(InitiateMultipartUpload initiateMultipartUpload);
}
