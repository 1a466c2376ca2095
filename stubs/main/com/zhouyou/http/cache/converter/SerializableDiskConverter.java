// Stand-in for EasyHttp's SerializableDiskConverter (com.zhouyou.http.cache.converter): handed to
// setCacheDiskConverter only; with NO_CACHE nothing is ever written to disk.
package com.zhouyou.http.cache.converter;

public class SerializableDiskConverter {
}
