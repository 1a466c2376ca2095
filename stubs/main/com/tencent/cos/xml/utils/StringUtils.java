// Stand-in for the COS SDK's StringUtils (com.tencent.cos.xml.utils): the one check the plugin uses.
package com.tencent.cos.xml.utils;

public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
