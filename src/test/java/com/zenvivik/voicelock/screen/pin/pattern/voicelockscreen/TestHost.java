package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.MyApplication;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.retrofit.APIClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import receiver.LockScreenService;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** What Android's host does for the tests: installs the app, runs the server, lets work settle. */
public final class TestHost {
    private TestHost() {
    }

    /** The app's data folder, as the installer makes it, and the app's statics as a new process has them. */
    public static void install() {
        new File("/data/data/" + RuntimeEnvironment.getApplication().getPackageName()).mkdirs();
        MyApplication.firstActivity = null;
        MyApplication.selectVoiceThemeActivity = null;
        MyApplication.isDownloading = false;
        MyApplication.suppressBackground = false;
        MyApplication.wasBackgrounded = false;
        MyApplication.isLockActive = false;
        // A fresh device has no notification listener allowed (AndroidX keeps the last list it read).
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_notification_listeners", "");
    }

    /** Starts the stubs/ server on a free port of this machine and points the app's server setting at it. */
    public static HttpServer startServer() throws Exception {
        HttpServer server = StubServer.start(0, new File("stubs/stubserver/themes"));
        APIClient.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return server;
    }

    /** A server on this machine giving every request the same status and body, counted; the app's server setting points at it. */
    public static HttpServer answering(int status, String body, AtomicInteger requests) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes();
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        APIClient.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return server;
    }

    /** Runs the main looper until background work (network, downloads) has handed back its results. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen turns off while the app's LockScreenService runs, and the service is stopped again. */
    public static void screenOff() {
        ServiceController<LockScreenService> service = Robolectric.buildService(LockScreenService.class).create();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
    }

    /** Draws a pattern by touch, as a finger would: down on the first dot (ids 0-8, row by row), through the rest, up. */
    public static void drawPattern(View view, int... ids) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < ids.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            float x = view.getPaddingLeft() + (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) * (ids[i] % 3 + 0.5f) / 3;
            float y = view.getPaddingTop() + (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) * (ids[i] / 3 + 0.5f) / 3;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
            if (i == ids.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }
}
