/*
 * Shows the privacy policy page in a full-screen WebView with JavaScript on. The address is read
 * from the package-named preferences under "Privacy URL", defaulting to "aa". This activity also
 * stores that preferences object in the static AdmobAds.mysharedpreferences field, replacing
 * whatever it held.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Splash_Exit;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.adsdemo.AdmobAds;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.R;

public class T_T_Web_Activity extends AppCompatActivity {

    SharedPreferences.Editor editor;
    private WebView webPrivacyPolicy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_t__t__web_);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AdmobAds.mysharedpreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        editor = AdmobAds.mysharedpreferences.edit();

        webPrivacyPolicy = findViewById(R.id.wvPrivacyPolicy);
        WebSettings webSettings = webPrivacyPolicy.getSettings();
        // JavaScript runs and may open windows without a user gesture, for whatever page the
        // stored URL points to.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webPrivacyPolicy.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // http and https links stay in the WebView. Any other scheme is handed to an
                // outside app through ACTION_VIEW, and the WebView does not load it. With no app
                // for it, the link is dropped.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false;
                }
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                try {
                    T_T_Web_Activity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                // Each load error shows its description in a short toast; the page is not retried.
                Toast.makeText(T_T_Web_Activity.this, description, Toast.LENGTH_SHORT).show();
            }
        });

        // Loading starts only after the client is set, so redirects and errors on the first page
        // go through it.
        webPrivacyPolicy.loadUrl(AdmobAds.mysharedpreferences.getString("Privacy URL", "aa"));

    }
}
