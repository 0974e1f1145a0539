/*
 * Robolectric tests with native graphics cover the theme lists on the home and More screens. They
 * check fetching from a server, caching to asset_theam_story/all_theme.json, showing retry,
 * downloading a theme picture into asset_image_story, and storing a chosen picture under "lockbg"
 * through the sheet's set button. setUp wipes the three asset folders, calls TestHost.install, and
 * then points BASE_URL at loopback port 1, where the tests expect no answer. Helpers build screens
 * along the app's own path, from the menu's start to home and from home's More to the More screen,
 * and call TestHost.settle so fetches and downloads finish. grid and layout measure each list to a
 * 960-pixel width, which makes findViewHolderForAdapterPosition return bound rows.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.FirstActivity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.LockScreenAppActivity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.MyApplication;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.SelectVoiceThemeActivity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.adapters.HomeThemeAdapter;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.adapters.HomeThemeAdapter.ThemeViewHolder;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.adapters.HorizontalCategoryAdapter;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.adapters.HorizontalCategoryAdapter.HorizontalViewHolder;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.models.ThemeItem;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.retrofit.APIClient;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.theartofdev.edmodo.cropper.CropImageActivity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.AppPreferences;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.CircleProgressView;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Splash_Exit.T_T_Main2_Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode really decodes and draws bitmaps, which the size and pixel checks in the
 * gallery test depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemesTest {
    private Application app;
    /**
     * This is the app's data folder; downloads, the cached list and the cropped gallery picture
     * are all read back from under it.
     */
    private File data;
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        data = new File("/data/data/" + app.getPackageName());
        // The asset folders are wiped before install, which only recreates the data folder itself.
        // Otherwise a cached list or downloaded picture left by an earlier test would change
        // counts and download icons.
        for (String dir : new String[]{"asset_theam_story", "asset_image_story", "asset_gallery_story"}) wipe(new File(data, dir));
        TestHost.install();
        // Tests that need answers replace this through TestHost.startServer or answer; the rest
        // keep a setting the tests expect to fail to connect.
        APIClient.BASE_URL = "http://127.0.0.1:1/";
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /**
     * This deletes depth first, because a folder is removed only once it is empty. listFiles
     * returns null for a plain file or a missing path, which ends the recursion, and failed
     * deletes are ignored.
     */
    private static void wipe(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) wipe(c);
        f.delete();
    }

    /** Home as the main menu's start opens it, still loading. */
    private FirstActivity openHome() {
        // Start is clicked on a real menu, and home is built from the intent that queued, so home
        // gets the extras the menu sets.
        T_T_Main2_Activity menu = Robolectric.buildActivity(T_T_Main2_Activity.class).setup().get();
        menu.findViewById(R.id.btnStart).performClick();
        return Robolectric.buildActivity(FirstActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /**
     * Settling lets home's fetch or cache read finish before the caller inspects the list.
     */
    private FirstActivity home() throws Exception {
        FirstActivity home = openHome();
        TestHost.settle();
        return home;
    }

    /**
     * More is opened from a settled home, and its own loading is settled before it is returned.
     */
    private SelectVoiceThemeActivity more() throws Exception {
        home().findViewById(R.id.tvMoreTheme).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SelectVoiceThemeActivity.class.getName(), next.getComponent().getClassName());
        SelectVoiceThemeActivity more = Robolectric.buildActivity(SelectVoiceThemeActivity.class, next).setup().get();
        TestHost.settle();
        return more;
    }

    private static RecyclerView grid(Activity a) {
        // Home and More keep their lists under different ids, so the id is picked by the screen's
        // class.
        RecyclerView rv = a.findViewById(a instanceof FirstActivity ? R.id.rvVoiceThemeWallpaper : R.id.rvImages);
        // A RecyclerView binds holders only during layout, so without this, position lookups on an
        // unlaid list return null.
        layout(rv, 2000, View.MeasureSpec.AT_MOST);
        return rv;
    }

    private static void layout(View v, int height, int mode) {
        // The width is always exactly 960, the height follows the given mode, and layout uses the
        // measured height.
        v.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, mode));
        v.layout(0, 0, 960, v.getMeasuredHeight());
    }

    /**
     * This lays the list out again on each call, so the holder returned matches the current
     * adapter state.
     */
    private static ThemeViewHolder row(Activity a, int position) {
        return (ThemeViewHolder) grid(a).findViewHolderForAdapterPosition(position);
    }

    private static File picture(String name) {
        return new File("stubs/stubserver/themes/" + name + ".png");
    }

    /**
     * Downloads land here with a .jpg name, although the stub source files are .png.
     */
    private File local(String name) {
        return new File(data, "asset_image_story/" + name + ".jpg");
    }

    private String lockbg() {
        // The string "null" is the default, so an unset background is told apart from any stored
        // path.
        return AppPreferences.getInstance(app).getString("lockbg", "null");
    }

    /**
     * The first settle lets the sheet's fragment attach before it is looked up by its
     * "ExitBottomSheet" tag. The second settle lets the set button's saving finish.
     */
    private void setBackground(AppCompatActivity a) throws Exception {
        TestHost.settle();
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ExitBottomSheet")).requireView().findViewById(R.id.btnSetLockBackground).performClick();
        TestHost.settle();
    }

    @Test
    public void themeListIsFetchedCachedAndReadBackOnLaterStartWithoutRequest() throws Exception {
        server = TestHost.startServer();
        FirstActivity first = home();
        // The stub's list gives home 6 rows, and the first fetch also writes the cache file.
        assertEquals(6, grid(first).getAdapter().getItemCount());
        assertTrue(new File(data, "asset_theam_story/all_theme.json").exists());
        // With the server stopped, the second home can only fill its 6 rows from the cache.
        server.stop(0);
        FirstActivity later = home();
        assertEquals(6, grid(later).getAdapter().getItemCount());
        assertEquals(View.GONE, later.findViewById(R.id.llRetry).getVisibility());
    }

    @Test
    public void noCacheAndNoServerShowsRetryWhichLoadsOnceServerIsUp() throws Exception {
        FirstActivity home = home();
        // With no server and no cache, retry shows and no adapter is ever set.
        assertEquals(View.VISIBLE, home.findViewById(R.id.llRetry).getVisibility());
        assertNull(grid(home).getAdapter());
        server = TestHost.startServer();
        // Retry fetches again, and this time the server is up.
        home.findViewById(R.id.btnRetry).performClick();
        TestHost.settle();
        assertEquals(6, grid(home).getAdapter().getItemCount());
        assertEquals(View.GONE, home.findViewById(R.id.llRetry).getVisibility());
    }

    /** The server now gives every request this status and body; the count of requests is returned. */
    private AtomicInteger answer(int status, String body) throws Exception {
        // Any earlier server is stopped first, so only one listens and BASE_URL ends on the new
        // port.
        if (server != null) server.stop(0);
        AtomicInteger requests = new AtomicInteger();
        server = TestHost.answering(status, body, requests);
        return requests;
    }

    /** An answer that can't be shown leaves home and More (tapped while home loads) on retry after one request each. */
    @Test
    public void badAnswersCacheNothingAndShowRetryAfterOneRequest() throws Exception {
        String entry = "{\"thumbnail_img\":\"a\",\"Img_full_url\":\"b\"}";
        // The three bad answers, paired with the statuses below, are: HTML with 200, a data list
        // whose entry lacks Img_name with 200, and an empty object with 500.
        String[] bodies = {"<html>busy</html>", "{\"data\":[" + entry + "]}", "{}"};
        int[] statuses = {200, 200, 500};
        for (int i = 0; i < bodies.length; i++) {
            AtomicInteger requests = answer(statuses[i], bodies[i]);
            FirstActivity home = openHome();
            // More is opened before settling, while home is still loading, so both screens fetch
            // at once.
            home.findViewById(R.id.tvMoreTheme).performClick();
            SelectVoiceThemeActivity more = Robolectric.buildActivity(SelectVoiceThemeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            TestHost.settle();
            for (Activity screen : new Activity[]{home, more}) {
                // The body is the assert message, so a failure names the case.
                assertEquals(bodies[i], View.VISIBLE, screen.findViewById(R.id.llRetry).getVisibility());
                assertEquals(bodies[i], View.GONE, screen.findViewById(R.id.rl_loading_pager).getVisibility());
            }
            // Exactly 2 requests arrive, one from home and one from More, so neither screen
            // retries by itself.
            assertEquals(bodies[i], 2, requests.get());
            assertFalse(new File(data, "asset_theam_story/all_theme.json").exists());
        }
    }

    @Test
    public void shortThemeListShowsWhole() throws Exception {
        // The two entries differ only in Img_name, and both rows are shown rather than a fixed
        // count.
        String entry = "{\"thumbnail_img\":\"a\",\"Img_name\":\"theme_1\",\"Img_full_url\":\"b\"}";
        answer(200, "{\"data\":[" + entry + "," + entry.replace("theme_1", "theme_2") + "]}");
        FirstActivity home = home();
        assertEquals(2, grid(home).getAdapter().getItemCount());
        assertEquals(View.GONE, home.findViewById(R.id.llRetry).getVisibility());
    }

    @Test
    public void tappingThemeDownloadsItWithProgressAndMarksItDownloaded() throws Exception {
        server = TestHost.startServer();
        FirstActivity home = home();
        // Row 0 is theme_7, as the downloaded file checked below shows.
        ThemeViewHolder row = row(home, 0);
        assertEquals(View.VISIBLE, row.downloadIcon.getVisibility());
        row.itemView.performClick();
        // The download flag and the progress ring are set at once on click, before any settle.
        assertTrue(MyApplication.isDownloading);
        assertEquals(View.VISIBLE, row.progressView.getVisibility());
        TestHost.settle();
        // The saved file must match the stub picture byte for byte, despite its .jpg name.
        assertArrayEquals(Files.readAllBytes(picture("theme_7").toPath()), Files.readAllBytes(local("theme_7").toPath()));
        // The ring's progress is private, so reflection reads it; a finished download leaves it at
        // 100.
        Field progress = CircleProgressView.class.getDeclaredField("progress");
        progress.setAccessible(true);
        assertEquals(100, progress.getInt(row.progressView));
        assertEquals(View.GONE, row.progressView.getVisibility());
        assertEquals(View.GONE, row.downloadIcon.getVisibility());
        assertFalse(MyApplication.isDownloading);
    }

    @Test
    public void oneDownloadAtATimeFailureShowsIconAgainAndOfflineIsRefused() throws Exception {
        server = TestHost.startServer();
        FirstActivity home = home();
        // The list is loaded first, and then the server is stopped so the theme download fails.
        server.stop(0);
        ThemeViewHolder first = row(home, 0);
        first.itemView.performClick();
        // A second tap while the first download runs is refused with a toast, and that row keeps
        // its icon.
        row(home, 1).itemView.performClick();
        assertEquals("Please wait while downloading complete", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(home, 1).downloadIcon.getVisibility());
        TestHost.settle();
        // After the failure the icon returns, the ring hides, no file is left and the flag is
        // cleared.
        assertEquals(View.VISIBLE, first.downloadIcon.getVisibility());
        assertEquals(View.GONE, first.progressView.getVisibility());
        assertFalse(local("theme_7").exists());
        assertFalse(MyApplication.isDownloading);
        // A null active network means offline, so the tap is refused with the internet_not toast
        // and no download starts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(home, 1).itemView.performClick();
        assertEquals(app.getString(R.string.internet_not), ShadowToast.getTextOfLatestToast());
        assertFalse(MyApplication.isDownloading);
    }

    @Test
    public void tappingDownloadedThemeOpensSheetWhoseSetButtonStoresLockBackground() throws Exception {
        server = TestHost.startServer();
        // The first home caches the list; the picture is then copied in place, so the second home
        // marks theme_7 as downloaded.
        home();
        local("theme_7").getParentFile().mkdirs();
        Files.copy(picture("theme_7").toPath(), local("theme_7").toPath());
        FirstActivity home = home();
        ThemeViewHolder row = row(home, 0);
        assertEquals(View.GONE, row.downloadIcon.getVisibility());
        row.itemView.performClick();
        setBackground(home);
        assertEquals(local("theme_7").getPath(), lockbg());
    }

    @Test
    public void moreThemesShowsEveryCachedThemeWithDownloadAndSheet() throws Exception {
        server = TestHost.startServer();
        SelectVoiceThemeActivity more = more();
        // More shows 7 cached themes; position 6 is theme_1, as the file check shows.
        assertEquals(7, grid(more).getAdapter().getItemCount());
        row(more, 6).itemView.performClick();
        TestHost.settle();
        assertTrue(local("theme_1").exists());
        assertEquals(View.GONE, row(more, 6).downloadIcon.getVisibility());
        // The first tap downloaded theme_1; this second tap on the now-downloaded row opens the
        // sheet instead.
        row(more, 6).itemView.performClick();
        setBackground(more);
        assertEquals(local("theme_1").getPath(), lockbg());
    }

    /** Two pictures in turn, each picked, cropped and set; the lock screen (screen off, lock on) shows each. */
    @Test
    public void galleryPictureIsCroppedAndSetAsLockBackground() throws Exception {
        server = TestHost.startServer();
        // Drawing over other apps is allowed before the loop, ahead of the screen-off step that
        // opens the lock screen.
        ShadowSettings.setCanDrawOverlays(true);
        for (String name : new String[]{"theme_3", "theme_5"}) {
            SelectVoiceThemeActivity more = more();
            ShadowActivity shadow = shadowOf(more);
            // The gallery item starts a GET_CONTENT pick for result with request code 100.
            shadow.clickMenuItem(R.id.gallery);
            ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
            assertEquals(100, pick.requestCode);
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
            File picked = new File(app.getCacheDir(), name + ".png");
            Files.copy(picture(name).toPath(), picked.toPath());
            // The picked picture is handed back as a file Uri in the cache folder, which makes
            // More start the cropper with request code 203.
            shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
            assertEquals(203, crop.requestCode);
            CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
            // The cropper's layout is found by position: the first child of the content view,
            // whose second child is the button that ends the crop.
            ViewGroup content = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
            ((Button) content.getChildAt(1)).performClick();
            // The cropper's own result code and intent are fed back to More, as the system would
            // do.
            shadow.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
            setBackground(more);
            // Each crop is saved to the same tempGalleryImage.jpg, so the second turn checks that
            // the new picture replaced the first.
            File gallery = new File(data, "asset_gallery_story/tempGalleryImage.jpg");
            assertEquals(gallery.getPath(), lockbg());
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(gallery.getPath(), bounds);
            DisplayMetrics screen = app.getResources().getDisplayMetrics();
            assertEquals(360, bounds.outWidth);
            // The width is 360 and the height keeps the screen's aspect ratio. For example, a 1080
            // by 1920 screen gives 360 × 1920 / 1080 = 640.
            assertEquals(Math.round(360f * screen.heightPixels / screen.widthPixels), bounds.outHeight);

            // The queue is cleared so the next started intent comes from the screen-off step only.
            shadowOf(app).clearNextStartedActivities();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("activekey", "active").commit();
            TestHost.screenOff();
            Intent lock = shadowOf(app).getNextStartedActivity();
            assertEquals(LockScreenAppActivity.class.getName(), lock.getComponent().getClassName());
            LockScreenAppActivity lockScreen = Robolectric.buildActivity(LockScreenAppActivity.class, lock).setup().get();
            TestHost.settle();
            // The centre of the shown bitmap is compared with the source's top-left pixel. Each
            // channel must be within 11, leaving room for the changes from cropping, scaling and
            // re-encoding.
            Bitmap shown = ((BitmapDrawable) ((ImageView) lockScreen.findViewById(R.id.ivLockBackground)).getDrawable()).getBitmap();
            int expected = BitmapFactory.decodeFile(picture(name).getPath()).getPixel(0, 0);
            int actual = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
            assertTrue(name + " shows as " + Integer.toHexString(actual), Math.abs(Color.red(actual) - Color.red(expected)) < 12
                    && Math.abs(Color.green(actual) - Color.green(expected)) < 12 && Math.abs(Color.blue(actual) - Color.blue(expected)) < 12);
            // The lock screen is finished before the next turn opens another.
            lockScreen.finish();
        }
    }

    @Test
    public void horizontalCategoryRowsBindAndDownloadedOneOpensSheet() throws Exception {
        // No server is started, so home's list fails, but the activity still serves as the context
        // and parent here.
        FirstActivity home = home();
        List<ThemeItem> items = new ArrayList<>();
        for (String name : new String[]{"theme_2", "theme_5"}) {
            ThemeItem item = new ThemeItem();
            item.setImageName(name);
            item.setFilePath(picture(name).getAbsolutePath());
            // Only theme_5 is marked downloaded, and both items point at the stub pictures.
            item.setDownloaded(name.equals("theme_5"));
            items.add(item);
        }
        RecyclerView strip = new RecyclerView(home);
        strip.setLayoutManager(new LinearLayoutManager(home, LinearLayoutManager.HORIZONTAL, false));
        strip.setAdapter(new HorizontalCategoryAdapter(home, items));
        ((FrameLayout) home.findViewById(android.R.id.content)).addView(strip, new FrameLayout.LayoutParams(960, 400));
        layout(strip, 400, View.MeasureSpec.EXACTLY);
        HorizontalViewHolder first = (HorizontalViewHolder) strip.findViewHolderForAdapterPosition(0);
        HorizontalViewHolder second = (HorizontalViewHolder) strip.findViewHolderForAdapterPosition(1);
        // A theme that is not downloaded shows its icon and no ring; the downloaded one hides its
        // icon.
        assertEquals(View.VISIBLE, first.downloadIcon.getVisibility());
        assertEquals(View.GONE, first.progressView.getVisibility());
        assertEquals(View.GONE, second.downloadIcon.getVisibility());
        // A holder that showed a download's ring is reused for a theme with none: the ring goes, in both adapters.
        items.get(0).setDownloading(true);
        // Each adapter makes one holder with view type 0 and binds it twice. Position 0 is
        // downloading and shows the ring, and position 1 has no download, so the same holder must
        // hide the ring.
        for (RecyclerView.Adapter adapter : new RecyclerView.Adapter[]{strip.getAdapter(), new HomeThemeAdapter(home, items)}) {
            RecyclerView.ViewHolder reused = adapter.createViewHolder(strip, 0);
            adapter.bindViewHolder(reused, 0);
            View ring = reused.itemView.findViewById(R.id.downloadProgress);
            assertEquals(View.VISIBLE, ring.getVisibility());
            adapter.bindViewHolder(reused, 1);
            assertEquals(View.GONE, ring.getVisibility());
        }
        // Tapping the downloaded theme opens the sheet, and the set button stores that item's file
        // path.
        second.itemView.performClick();
        setBackground(home);
        assertEquals(picture("theme_5").getAbsolutePath(), lockbg());
    }
}
