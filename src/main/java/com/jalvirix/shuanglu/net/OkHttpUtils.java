/*
 * Single shared HTTP client that sends GET, form or JSON POST and multipart uploads, each with its
 * URL passed through StringManager.replaceUrl first. All of them go through request, which
 * enqueues the call on OkHttp's background threads, parses the body as a JSON object and hands the
 * object or the error to a callback posted to the main thread. Callers therefore get onSuccess or
 * onFailure, always on the main thread. Image loading is a separate static path through
 * BitmapHelper.
 */
package com.jalvirix.shuanglu.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import cn.talvador.playercommunity.common.bitmap.BitmapHelper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvirix.shuanglu.utils.StringManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 网络请求：应答解析为JsonObject，回调在主线程执行；地址先经 StringManager.replaceUrl 换成配置的服务器
 */
public class OkHttpUtils {
    private static OkHttpUtils mInstance;
    private OkHttpClient mClient;
    private Handler mHandler;

    private OkHttpUtils() {
        // Each phase times out after 30 seconds, so a stalled server ends in onFailure rather than
        // hanging.
        mClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Synchronized so concurrent first calls still share one client and its connection pool.
     */
    public static synchronized OkHttpUtils getInstance() {
        if (mInstance == null) {
            mInstance = new OkHttpUtils();
        }
        return mInstance;
    }

    public void get(String url, BaseCallback<JsonObject> callback) {
        request(new Request.Builder().url(StringManager.replaceUrl(url)).build(), callback);
    }

    public void post(String url, Map<String, String> params, BaseCallback<JsonObject> callback) {
        post(url, params, callback, false);
    }

    /**
     * @param isJson true：参数以JSON对象提交（签名服务的json接口）；false：表单提交
     */
    public void post(String url, Map<String, String> params, BaseCallback<JsonObject> callback, boolean isJson) {
        RequestBody body;
        if (isJson) {
            // The map becomes a flat JSON object of string values, e.g. a=1 is sent as {"a":"1"}.
            body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(params));
        } else {
            FormBody.Builder form = new FormBody.Builder();
            // Fields are sent in the map's iteration order.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
            body = form.build();
        }
        request(new Request.Builder().url(StringManager.replaceUrl(url)).post(body).build(), callback);
    }

    /**
     * 上传文件：multipart表单，文件部分名为 file，params 为其余字段
     */
    public void uploadFile(String url, byte[] file, Map<String, String> params, BaseCallback<JsonObject> callback) {
        // The bytes are always labeled image/jpeg and named file.jpg, whatever they hold.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "file.jpg", RequestBody.create(MediaType.parse("image/jpeg"), file));
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        request(new Request.Builder().url(StringManager.replaceUrl(url)).post(builder.build()).build(), callback);
    }

    /**
     * 加载网络图片，失败时显示 failResId
     */
    public static void loadImg(Context context, String url, ImageView imageView, int failResId) {
        BitmapHelper.display(imageView, StringManager.replaceUrl(url), failResId);
    }

    private void request(Request request, final BaseCallback<JsonObject> callback) {
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failure(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Non-2xx statuses become an IOException so they reach onFailure like network
                    // errors, e.g. a 404 gives the message HTTP 404.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // Parsing happens on the OkHttp thread; a body that is not a JSON object
                    // throws and is reported as a failure.
                    final JsonObject json = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(json);
                        }
                    });
                } catch (Exception e) {
                    failure(callback, e);
                } finally {
                    // Closing in finally releases the connection whether parsing succeeded or not.
                    response.close();
                }
            }
        });
    }

    /**
     * Posts the error so onFailure, like onSuccess, runs on the main thread.
     */
    private void failure(final BaseCallback<JsonObject> callback, final Exception e) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Callback pair; T is JsonObject for every request in this class.
     */
    public abstract static class BaseCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onFailure(Exception e);
    }
}
