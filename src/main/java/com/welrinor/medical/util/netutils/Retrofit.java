/*
 * Builds one shared HTTP client and Retrofit instance in a static block when the class loads, then
 * hands out service implementations through create, keeping one instance per interface. Requests
 * run on the io scheduler and XML replies are parsed with Simple XML.
 */
package com.welrinor.medical.util.netutils;

import android.util.ArrayMap;

import com.facebook.stetho.okhttp3.StethoInterceptor;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

import rx.schedulers.Schedulers;

public class Retrofit {
    /**
     * Holds one implementation per interface class, so repeated create calls return the same
     * object.
     */
    private static final Map<Class<?>, Object> SERVICE_MAP = new ArrayMap<>();
    private static final retrofit2.Retrofit RETROFIT;

    static {

        // Connecting, reading and writing each get a one-minute limit before the call fails.
        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(1, TimeUnit.MINUTES)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        // Passes each request on unchanged.
                        return chain.proceed(request);
                    }
                })
                .addNetworkInterceptor(new StethoInterceptor())
                .build();

        RETROFIT = new retrofit2.Retrofit.Builder()
                .baseUrl(System.getProperty("medical.api.xml", "http://api.service.example:8081/zdk/services/zamapi/"))
                .client(client)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .build();
    }

    // 缓存已创建的接口实例
    public static <T> T create(Class<T> serviceClass) {
        Object o = SERVICE_MAP.get(serviceClass);
        if (o != null) {
            return (T) o;
        }
        // On first use, Retrofit builds a proxy for the interface and checks its method
        // annotations, and the proxy is cached before it is returned.
        o = RETROFIT.create(serviceClass);
        SERVICE_MAP.put(serviceClass, o);
        return (T) o;
    }
}
