// Stand-in for the COS SDK's TransferState (com.tencent.cos.xml.transfer): the states an upload
// of the stand-in goes through.
package com.tencent.cos.xml.transfer;

public enum TransferState {
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
