// Stand-in for EasyHttp's ApiException (com.zhouyou.http.exception): a failed request, with a
// code (the HTTP status, the reply's code, or ERROR for I/O and parse failures) and a message.
package com.zhouyou.http.exception;

public class ApiException extends Exception {

    public static final int ERROR = -1;

    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ApiException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
