package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.retrofit;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The app's server. BASE_URL is the single server setting: the theme list, the theme pictures,
 * the key-id request and the privacy page are all addressed on it.
 */
public class APIClient {
    public static String BASE_URL = "http://127.0.0.1:8765/";

    private static Retrofit retrofit;
    private static String retrofitUrl;

    /**
     * Built again when BASE_URL has changed. Callbacks run on the main thread, as the callers
     * expect.
     */
    public static synchronized Retrofit getClient() {
        if (retrofit == null || !BASE_URL.equals(retrofitUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            new Handler(Looper.getMainLooper()).post(command);
                        }
                    })
                    .build();
            retrofitUrl = BASE_URL;
        }
        return retrofit;
    }

    public interface ApiInterface {
        /**
         * The theme list: {"data": [{"thumbnail_img", "Img_name", "Img_full_url"}, ...]}.
         */
        @GET("getSubFrameList")
        Call<JsonObject> getSubFrameList(@Query("cat_id") String catId, @Query("page") String page);
    }
}
