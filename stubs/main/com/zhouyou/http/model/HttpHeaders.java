// Stand-in for EasyHttp's HttpHeaders (com.zhouyou.http.model): named header values, in order.
package com.zhouyou.http.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpHeaders {

    private final LinkedHashMap<String, String> headers = new LinkedHashMap<>();

    public void put(String key, String value) {
        if (key != null && value != null) {
            headers.put(key, value);
        }
    }

    public Map<String, String> toMap() {
        return new LinkedHashMap<>(headers);
    }
}
