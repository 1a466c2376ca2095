// Stand-in for the COS SDK's InitiateMultipartUpload (com.tencent.cos.xml.model.tag): the id of
// an upload that has begun.
package com.tencent.cos.xml.model.tag;

public class InitiateMultipartUpload {

    public String bucket;
    public String key;
    public String uploadId;
}
