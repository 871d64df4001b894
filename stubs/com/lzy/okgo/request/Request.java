// Stand-in for OkGo 2.x (not served): a GET or POST request, run by okhttp3.
package com.lzy.okgo.request;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Request {

    private final OkHttpClient client;
    private final String method;
    private final String url;
    private RequestBody body;

    public Request(OkHttpClient client, String method, String url) {
        this.client = client;
        this.method = method;
        this.url = url;
    }

    public Request upString(String content, MediaType mediaType) {
        body = RequestBody.create(mediaType, content);
        return this;
    }

    public Response execute() throws IOException {
        return client.newCall(new okhttp3.Request.Builder().url(url).method(method, body).build()).execute();
    }
}
