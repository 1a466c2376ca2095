// Stand-in for EasyHttp's CacheMode (com.zhouyou.http.cache.model): only the mode the plugins set.
package com.zhouyou.http.cache.model;

public enum CacheMode {
    NO_CACHE
}
