/*
 * Each instance handles one theme. The constructor posts STARTED and then runs download() on a new
 * thread. Every report goes through report(), which posts to a main-looper Handler so that the
 * screen callbacks run on the UI thread. The screens are looked up in MyApplication only when a
 * report is delivered, so a screen that is not set at that moment misses the report. isDownloading
 * is lowered only on FINISHED or FAILED.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.FirstActivity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.MyApplication;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.SelectVoiceThemeActivity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.models.ThemeItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a theme's full picture (getUrl) to its local path (getFilePath) on a background thread,
 * and reports start, progress, finish or failure on the main thread to the theme screens that are
 * up. It lowers MyApplication.isDownloading when it ends. The adapters start it by constructing it.
 */
public class ThemeDownloader {

    /**
     * State codes used only by the switch in report().
     */
    private static final int STARTED = 0;
    private static final int PROGRESS = 1;
    private static final int FINISHED = 2;
    private static final int FAILED = 3;

    private final ThemeItem item;
    /**
     * The Handler is bound to the main looper whatever thread builds the downloader.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ThemeDownloader(ThemeItem item, Context context) {
        this.item = item;
        // STARTED is posted before the thread starts, and the Handler delivers posts in order, so
        // screens see it before any PROGRESS.
        report(STARTED, 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }).start();
    }

    /**
     * The picture is written to a ".part" file and renamed at the end, so a file at getFilePath()
     * (which marks the theme downloaded) is always whole.
     */
    private void download() {
        File target = new File(item.getFilePath());
        File partFile = new File(item.getFilePath() + ".part");
        HttpURLConnection connection = null;
        try {
            // The parent folders are created first; if that fails, the failure shows up as an
            // IOException when the part file is opened.
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            connection = (HttpURLConnection) new URL(item.getUrl()).openConnection();
            // Connecting and each read wait up to 15 seconds before the failure path is taken.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Only a 200 response is accepted; any other code is turned into an IOException and
            // reported as FAILED.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // getContentLength returns -1 when the size is unknown; then no PROGRESS is posted,
            // only FINISHED with 100.
            int total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                // done is a long so that done * 100 cannot overflow; at 30,000,000 bytes the
                // product is 3,000,000,000, which is above the int maximum.
                long done = 0;
                int lastProgress = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        // Integer percent, for example 4,096 of 10,000 bytes gives 40. A report is
                        // posted only when the value changes, so at most 101 PROGRESS posts are
                        // made.
                        int progress = (int) (done * 100 / total);
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            report(PROGRESS, progress);
                        }
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            // renameTo returns false instead of throwing, so the false result is turned into an
            // IOException; the part file is then deleted and FAILED is reported.
            if (!partFile.renameTo(target)) {
                throw new IOException("Cannot write " + target);
            }
            report(FINISHED, 100);
        } catch (IOException e) {
            e.printStackTrace();
            // Only the part file is removed on failure, so no partial picture is left at the
            // target path.
            partFile.delete();
            report(FAILED, 0);
        } finally {
            // The connection is closed on both success and failure.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The Runnable captures state and progress, so each post delivers the values from the moment
     * it was made.
     */
    private void report(final int state, final float progress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String name = item.getImageName();
                FirstActivity firstActivity = MyApplication.firstActivity;
                SelectVoiceThemeActivity selectVoiceThemeActivity = MyApplication.selectVoiceThemeActivity;
                switch (state) {
                    case STARTED:
                        if (firstActivity != null) firstActivity.onThemeDownloadStarted(name);
                        if (selectVoiceThemeActivity != null) selectVoiceThemeActivity.startProgress(name);
                        break;
                    case PROGRESS:
                        if (firstActivity != null) firstActivity.onThemeDownloadProgress(name, progress);
                        if (selectVoiceThemeActivity != null) selectVoiceThemeActivity.updateProgress(name, progress);
                        break;
                    case FINISHED:
                        if (firstActivity != null) firstActivity.onThemeDownloadFinished(name);
                        if (selectVoiceThemeActivity != null) selectVoiceThemeActivity.markDownloaded(name);
                        // The flag is lowered on the main thread, after both screens have been
                        // told.
                        MyApplication.isDownloading = false;
                        break;
                    case FAILED:
                        if (firstActivity != null) firstActivity.onThemeDownloadFailed(name);
                        if (selectVoiceThemeActivity != null) selectVoiceThemeActivity.resetItemState(name);
                        MyApplication.isDownloading = false;
                        break;
                }
            }
        });
    }
}
