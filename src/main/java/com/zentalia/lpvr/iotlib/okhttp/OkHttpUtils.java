package com.zentalia.lpvr.iotlib.okhttp;

import android.text.TextUtils;

import com.zentalia.lpvr.utils.GsonCore;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.Okio;

/**
 * Asynchronous POST and PUT on one shared OkHttp client. Every HTTP answer goes to onSuccess as an
 * OkHttpResponseItem; a request that can't be built or sent goes to onFailure.
 */
public final class OkHttpUtils {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static OkHttpUtils instance;
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    /** A String body is sent as it is, any other object as its JSON; the Content-Type header gives its type. */
    public void post(String url, HttpRequestUtils.ResultCallback callback, List<HttpRequestUtils.Param> headers, Object body) {
        MediaType type = JSON;
        for (HttpRequestUtils.Param param : headers) {
            if ("Content-Type".equalsIgnoreCase(param.getName())) {
                type = MediaType.parse(param.getValue());
            }
        }
        String content = body instanceof String ? (String) body : GsonCore.toJson(body);
        send(url, "POST", RequestBody.create(type, content), headers, callback);
    }

    /**
     * The file is read before the request is sent: a body that fails half-way (a missing file) would leave OkHttp's
     * pooled connection holding a half-sent request, and the next call on it would read this one's answer.
     */
    public void put(String url, HttpRequestUtils.ResultCallback callback, List<HttpRequestUtils.Param> headers, File file) {
        byte[] content;
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            content = source.readByteArray();
        } catch (IOException e) {
            callback.onFailure(e);
            return;
        }
        send(url, "PUT", RequestBody.create(MediaType.parse("application/octet-stream"), content), headers, callback);
    }

    private void send(String url, String method, RequestBody body, List<HttpRequestUtils.Param> headers,
                      final HttpRequestUtils.ResultCallback callback) {
        Request request;
        try {
            Request.Builder builder = new Request.Builder().url(url).method(method, body);
            for (HttpRequestUtils.Param param : headers) {
                // A header needs a name: a param without one is not sent.
                if (!TextUtils.isEmpty(param.getName())) {
                    builder.header(param.getName(), param.getValue());
                }
            }
            request = builder.build();
        } catch (IllegalArgumentException e) {
            callback.onFailure(e);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem item = new OkHttpResponseItem();
                item.code = response.code();
                try (ResponseBody responseBody = response.body()) {
                    item.body = responseBody.string();
                } catch (IOException e) {
                    callback.onFailure(e);
                    return;
                }
                callback.onSuccess(item);
            }
        });
    }
}
