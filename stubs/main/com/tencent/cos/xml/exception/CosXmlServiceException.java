// Stand-in for the COS SDK's CosXmlServiceException (com.tencent.cos.xml.exception): the storage
// failed to keep the object (here: writing the copy failed).
package com.tencent.cos.xml.exception;

public class CosXmlServiceException extends Exception {

    public CosXmlServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
