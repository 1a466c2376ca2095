// Stand-in for EasyHttp's PostRequest (com.zhouyou.http.request): a POST whose body is the JSON
// given to upJson, sent as application/json unless the caller sets its own Content-Type.
package com.zhouyou.http.request;

import java.nio.charset.StandardCharsets;

public class PostRequest extends BaseRequest<PostRequest> {

    private String json;

    public PostRequest(String url) {
        super(url);
    }

    public PostRequest upJson(String json) {
        this.json = json;
        return this;
    }

    @Override
    protected String method() {
        return "POST";
    }

    @Override
    protected byte[] body() {
        return json == null ? null : json.getBytes(StandardCharsets.UTF_8);
    }
}
