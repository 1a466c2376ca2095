// Stand-in for the COS SDK's TransferManager (com.tencent.cos.xml.transfer): starts uploads with
// the service's credentials. See COSXMLUploadTask for what an upload does.
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlService;

public class TransferManager {

    private final CosXmlService service;
    private final TransferConfig config;

    public TransferManager(CosXmlService service, TransferConfig config) {
        this.service = service;
        this.config = config;
    }

    /** The upload starts after this returns, so listeners set right after miss nothing. */
    public COSXMLUploadTask upload(String bucket, String cosPath, String srcPath, String uploadId) {
        COSXMLUploadTask task = new COSXMLUploadTask(service.getCredentialProvider(), bucket, cosPath, srcPath, uploadId);
        task.start();
        return task;
    }
}
