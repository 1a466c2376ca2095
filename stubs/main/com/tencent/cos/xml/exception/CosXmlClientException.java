// Stand-in for the COS SDK's CosXmlClientException (com.tencent.cos.xml.exception): an upload
// refused on the client's side (no or expired credentials, no source file, a bad key).
package com.tencent.cos.xml.exception;

public class CosXmlClientException extends Exception {

    public CosXmlClientException(String message) {
        super(message);
    }

    public CosXmlClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
