/*
 * Stand-in for okhttputils' StringCallback (see OkHttpUtils). Callers override onResponse in two
 * forms: the Object form is the one called, and it hands on to the String form.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

public abstract class StringCallback {

    public abstract void onError(Call call, Exception e, int id);

    /**
     * Empty here, unlike okhttputils, where it is abstract.
     */
    public void onResponse(String response, int id) {
    }

    public void onResponse(Object response, int id) {
        onResponse((String) response, id);
    }
}
