package com.welrinor.medical.util.netutils;

import android.util.ArrayMap;

import com.facebook.stetho.okhttp3.StethoInterceptor;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.schedulers.Schedulers;

/**
 * Client of the JSON API (product/..., user/product/..., file/uploadAvatar, api/address/...), built
 * like Retrofit with a Gson converter. Calls run on the io scheduler, since its callers never call
 * subscribeOn. The base URL comes from the system property medical.api.json.
 */
public class Retrofit2 {
    private static final Map<Class<?>, Object> SERVICE_MAP = new ArrayMap<>();
    private static final retrofit2.Retrofit RETROFIT;

    static {
        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(1, TimeUnit.MINUTES)
                .addNetworkInterceptor(new StethoInterceptor())
                .build();

        RETROFIT = new retrofit2.Retrofit.Builder()
                .baseUrl(System.getProperty("medical.api.json", "http://api.service.example:8081/"))
                .client(client)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static <T> T create(Class<T> serviceClass) {
        Object o = SERVICE_MAP.get(serviceClass);
        if (o == null) {
            o = RETROFIT.create(serviceClass);
            SERVICE_MAP.put(serviceClass, o);
        }
        return (T) o;
    }
}
