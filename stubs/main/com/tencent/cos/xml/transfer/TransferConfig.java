// Stand-in for the COS SDK's TransferConfig (com.tencent.cos.xml.transfer): built empty by the
// plugin; the stand-in has nothing to tune.
package com.tencent.cos.xml.transfer;

public class TransferConfig {

    public static class Builder {

        public TransferConfig build() {
            return new TransferConfig();
        }
    }
}
