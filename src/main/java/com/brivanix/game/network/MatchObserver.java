/*
 * Reduces RxJava callbacks to a single onResult(code, value): a success gives 0 with the item, and
 * an error gives a negative code with null.
 */
package com.brivanix.game.network;

import android.util.MalformedJsonException;

import com.google.gson.JsonParseException;

import io.reactivex.observers.DisposableObserver;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import retrofit2.HttpException;

public abstract class MatchObserver<T> extends DisposableObserver<T> {
    @Override
    public void onComplete() {

    }

    @Override
    public void onNext(T t) {
        onResult(0, t);
    }

    @Override
    public void onError(Throwable e) {
        // Timeouts are checked first and give -1. Unknown host, refused connection and HTTP status
        // failures give -2, malformed JSON gives -3, and anything else gives -4.
        if(e instanceof SocketTimeoutException | e instanceof TimeoutException) {
            onResult(-1, null);
        } else if (e instanceof UnknownHostException | e instanceof ConnectException | e instanceof HttpException) {
            onResult(-2, null);
        } else if (e instanceof MalformedJsonException | e instanceof JsonParseException) {
            onResult(-3, null);
        } else {
            onResult(-4, null);
        }
    }

    public abstract void onResult(int result, T t);
}
