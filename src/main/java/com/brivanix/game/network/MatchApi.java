/*
 * Builds the single shared ApiService once, when the class first loads. Its helper moves a call's
 * network work to the IO pool and its results to the Android main thread.
 */
package com.brivanix.game.network;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class MatchApi {
    public static final ApiService api;

    static {
        // Every request through this client passes through RequestHeaders first. A connect gives
        // up after 10 seconds, reads and writes after 30, and failed connections are retried.
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder().addInterceptor(new RequestHeaders())
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                ;


        Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpBuilder.build())
                .baseUrl("https://api.gameserver.example")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        // Created once in this static block; callers use this field directly rather than building
        // their own Retrofit instance.
        api = retrofit.create(ApiService.class);
    }

    public static <T>Observable<T> applySchedulers(Observable<T> observable) {
        // subscribeOn runs the request on the IO scheduler, and observeOn delivers onNext and
        // onError on the main thread, where UI may be touched.
        return observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
