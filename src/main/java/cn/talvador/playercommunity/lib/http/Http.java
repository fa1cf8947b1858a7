/*
 * Holds one lazily built OkHttpClient for the app, with its connect, write and read timeouts all
 * set from BasicConf.net_timeout in seconds. getOkHttpClient builds the client once and keeps its
 * builder. setProxy reuses that builder, so getOkHttpClient has to be called before it.
 */
package cn.talvador.playercommunity.lib.http;

import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import net.talravan.android.lib.basic.BasicConf;

import okhttp3.OkHttpClient;

/**
 * @understand Http 基础类
 */

public class Http {
    private static OkHttpClient sOkHttpClient;
    private static OkHttpClient.Builder builder;

    public static OkHttpClient getOkHttpClient() {
        if (sOkHttpClient == null) {
            synchronized (Http.class) {
                if (sOkHttpClient == null) {
                    //创建OkHttpClient对象
                    builder = new OkHttpClient().newBuilder().
                            //设置连接超时
                                    connectTimeout(BasicConf.net_timeout, TimeUnit.SECONDS)
                            //设置写入超时
                            .writeTimeout(BasicConf.net_timeout, TimeUnit.SECONDS)
                            //设置读超时
                            .readTimeout(BasicConf.net_timeout, TimeUnit.SECONDS);
                    sOkHttpClient = builder.build();
                }
            }
        }
        return sOkHttpClient;
    }

    public static  void setProxy( Proxy proxy) {
         // Replaces the shared client; clients already returned by getOkHttpClient are separate
         // objects and keep their old settings.
         sOkHttpClient = builder.proxy(proxy).build();
    }


}
