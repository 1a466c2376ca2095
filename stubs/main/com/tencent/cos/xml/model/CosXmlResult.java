// Stand-in for the COS SDK's CosXmlResult (com.tencent.cos.xml.model): where the stored object
// can be read.
package com.tencent.cos.xml.model;

public class CosXmlResult {

    public String accessUrl;
}
