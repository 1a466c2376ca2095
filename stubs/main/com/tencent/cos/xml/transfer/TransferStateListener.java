// Stand-in for the COS SDK's TransferStateListener (com.tencent.cos.xml.transfer).
package com.tencent.cos.xml.transfer;

public interface TransferStateListener {

    void onStateChanged(TransferState state);
}
