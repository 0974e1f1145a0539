/*
 * Retrofit declaration of a form-encoded POST that sends one "keyid" field and gets back an
 * untyped body.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.data;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface AdsApiInterface {
    @FormUrlEncoded
    @POST("ff.fff.fffskin.toolelite.passbundle.php")
    Call<Object> getid(@Field("keyid") String usID);
}
