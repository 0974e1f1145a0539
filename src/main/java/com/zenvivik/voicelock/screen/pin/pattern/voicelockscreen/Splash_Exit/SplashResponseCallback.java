package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Splash_Exit;

import android.util.Log;
import android.widget.Toast;

import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.data.ADSharedPref;
import com.google.gson.Gson;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callback for the splash server request. An HTTP error, a 200 answer it can't read or a
 * network failure still calls launchNextScreen, so these paths do not leave the splash waiting.
 */
class SplashResponseCallback implements Callback {
    final T_T_Splash_Activity splashActivity;

    SplashResponseCallback(T_T_Splash_Activity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public void onResponse(Call call, Response response) {
        Log.e("=====", "onResponse: " +response);
        int code = response.code();
        if (!response.isSuccessful()) {
            splashActivity.launchNextScreen();
        } else if (code == 200) {

            try {
                Gson gson = new Gson();
                // The body is re-serialised with Gson and parsed as a JSONObject, so fields can be
                // read by name whatever type the body has.
                String responseStr = gson.toJson(response.body());
                JSONObject jsonObject =new JSONObject(responseStr);

                // Both "vlink" and "vid" must be present. If either key is missing, getString
                // throws, neither value is stored and the catch moves on instead.
                String vlink = jsonObject.getString("vlink");
                String vid = jsonObject.getString("vid");
                ADSharedPref.setString(splashActivity,"VLINK",vlink);
                ADSharedPref.setString(splashActivity,"VID",vid);
                splashActivity.launchNextScreen();

            } catch (Exception e) {
                e.printStackTrace();
                splashActivity.launchNextScreen();
            }
        }
    }

    @Override
    public void onFailure(Call call, Throwable throwable) {
        Log.e("====", "onFailure: " +throwable.getMessage());
        Toast.makeText(splashActivity, "" + throwable, Toast.LENGTH_SHORT).show();
        splashActivity.launchNextScreen();
    }
}
