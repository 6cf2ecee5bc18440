package com.obdaro.mlndata.network;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * The app's network access: one OkHttpClient, shared by the services.
 */
public class OkNetwork {
    private final OkHttpClient client;

    public OkNetwork(OkHttpClient client) {
        this.client = client;
    }

    public OkHttpClient getClient() {
        return client;
    }

    /**
     * GETs the url off the main thread and reads its JSON body. An HTTP error or a body the reader
     * can't read ends in onError.
     */
    public <T> Observable<T> getJson(final HttpUrl url, final JsonReader<T> reader) {
        return Observable.fromCallable(() -> {
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " from " + url);
                }
                return reader.read(new JSONObject(response.body().string()));
            }
        }).subscribeOn(Schedulers.io());
    }

    public interface JsonReader<T> {
        T read(JSONObject json) throws JSONException;
    }
}
