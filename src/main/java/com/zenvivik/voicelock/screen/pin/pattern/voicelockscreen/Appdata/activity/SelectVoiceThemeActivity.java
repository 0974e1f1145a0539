/*
 * Shows a three-column grid of lock-screen theme images. The list comes from a cached JSON copy,
 * or, when there is none and the network is up, from a remote request whose answer is trimmed,
 * cached and read back. The loading, retry and list views switch visibility depending on which
 * path runs. Once the adapter is set, the public progress methods find items by image name in the
 * shared themeList, change their download flags, and patch any bound view holder directly instead
 * of notifying the adapter. A menu item opens the system image picker after an ad attempt, crops
 * the picked image, and passes the cropped Uri to a bottom sheet.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.adsdemo.AdmobAds;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.adapters.HomeThemeAdapter;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.dialogs.ThemeBottomSheet;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.models.ThemeItem;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.retrofit.APIClient;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.theartofdev.edmodo.cropper.CropImage;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.AppPreferences;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.NetworkUtils;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.ThemeJsonUtils;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectVoiceThemeActivity extends AppCompatActivity {
    String lockBackground;
    /**
     * Holds the same list instance that the adapter receives, so flag changes made here are what
     * later binds show. The progress methods treat a list index as the adapter position.
     */
    public ArrayList<ThemeItem> themeList;
    private Toolbar toolbar;
    /**
     * Built in setupViews. Its path is what the bottom sheet receives after a crop.
     */
    File tempImageFile;
    public Uri imageUri;
    RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private HomeThemeAdapter adapter;
    Bundle args = new Bundle();
    /**
     * Key under which the trimmed theme JSON is written and read back.
     */
    String themeKey = "all_theme";
    RelativeLayout loadingLayout;
    private LinearLayout retryLayout;
    private Button retryButton;

    /**
     * Must run before setupViews and setClickListeners, which dereference every view found here.
     */
    private void initViews() {
        loadingLayout = findViewById(R.id.rl_loading_pager);
        recyclerView = findViewById(R.id.rvImages);
        toolbar = findViewById(R.id.llTop);
        retryLayout = findViewById(R.id.llRetry);
        retryButton = findViewById(R.id.btnRetry);
    }

    /**
     * The layout manager is attached before loadThemes, and the span lookup reads adapter, which
     * only loadThemes assigns.
     */
    private void setupViews() {
        setSupportActionBar(toolbar);
        lockBackground = AppPreferences.getInstance(this).getString("lockbg", "null");
        recyclerView.setHasFixedSize(true);
        // With three columns, a position whose view type is 1 or 3 gets span 3 and fills a row,
        // and any other type gets span 1, a third of a row.
        gridLayoutManager = new GridLayoutManager(this, 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View types 1 and 3 take the full row
                int itemViewType = adapter.getItemViewType(position);
                if (itemViewType != 1 && itemViewType != 3) {
                    return 1;
                }
                return 3;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        loadThemes();
        // Only builds the File object in the gallery root path. Nothing is written to disk here.
        tempImageFile = new File(ThemeJsonUtils.getAssetGalleryRootPath(this), "tempGalleryImage.jpg");
    }

    /**
     * Chooses one of three paths. A cached copy fills the list at once. With no cache but a
     * network, a fetch runs, and its callback calls this method again once the cache is written.
     * With neither, only the retry row shows.
     */
    private void loadThemes() {
        String cachedJson = ThemeJsonUtils.readAssetJson(this, themeKey);
        if (cachedJson != null) {
            // The list is reused rather than replaced, because the progress methods and any
            // earlier adapter hold this same instance.
            if (this.themeList == null) {
                this.themeList = new ArrayList<>();
            }
            if (this.themeList.size() > 0) {
                this.themeList.clear();
            }
            Log.e("curTimeStamp", "else");
            this.themeList.addAll(ThemeJsonUtils.parseImageList(cachedJson, this));
            // Sets the downloaded flags before the adapter is built, so the first bind already
            // shows which files exist.
            refreshFileStatus();
            loadingLayout.setVisibility(View.GONE);
            // Each pass builds a new adapter, which replaces any adapter set by an earlier pass.
            this.adapter = new HomeThemeAdapter(this, this.themeList);
            recyclerView.setAdapter(this.adapter);
        } else if (NetworkUtils.isNetworkAvailable(this)) {
            retryLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            fetchThemes();
        } else {
            retryLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs asynchronously. The loader stays visible until one of the two callbacks switches to the
     * list or to the retry row.
     */
    private void fetchThemes() {
        Log.d("TagTest", themeKey);
        APIClient.getClient().create(APIClient.ApiInterface.class).getSubFrameList("287", "1").enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("Test", "onFailure");
                Log.e("RetrofitResponce", "Error :  " + t.getMessage());
                retryLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.e("Test", "onResponse");
                Log.e("RetrofitResponce", "" + String.valueOf(response.body()));
                if (response.isSuccessful()) {
                    Log.e("Test", "onResponse Successful");
                    try {
                        // The Gson tree is sent back through a string so it can be read with
                        // org.json. A null body fails inside the try, is logged, and gets the
                        // retry row below.
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(response.body()));
                        // The timestamp is stored before saving, so it is written even when the
                        // save keeps nothing.
                        AppPreferences.getInstance(SelectVoiceThemeActivity.this).putString("pref_last_load_time_theme", String.valueOf(System.currentTimeMillis()));
                        saveThemesFromJson(jsonObject);
                        // Reloading reads back the cache just written, so the screen always shows
                        // the filtered copy, never the raw response. A payload that saved nothing
                        // gets the retry row below, as reloading would only fetch again.
                        if (ThemeJsonUtils.readAssetJson(SelectVoiceThemeActivity.this, themeKey) != null) {
                            loadThemes();
                            return;
                        }
                    } catch (JSONException e) {
                        Log.e("RetrofitResponce", "" + e.getMessage());
                        e.printStackTrace();
                    }
                }
                Log.e("Test", "onResponse Fali");
                // On a non-success HTTP code, or an answer that saved nothing, the loader gives
                // way to the retry row.
                Toast.makeText(SelectVoiceThemeActivity.this, "Something went wrong try again later", Toast.LENGTH_LONG).show();
                retryLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Marks each item as downloaded exactly when a file exists at its own file path. It expects
     * themeList to be already filled.
     */
    private void refreshFileStatus() {
        for (int i = 0; i < this.themeList.size(); i++) {
            this.themeList.get(i).setDownloaded(new File(this.themeList.get(i).getFilePath()).exists());
        }
    }

    /**
     * Scans the whole list, unlike updateProgress, so an item off screen is still reset. Every
     * case-insensitive name match becomes downloading with progress 0. Nothing happens until an
     * adapter exists.
     */
    public void startProgress(String AnimFileName) {
        Log.d("BF", "onProgress() called AnimFileName = " + AnimFileName);
        if (this.gridLayoutManager != null && this.adapter != null) {
            for (int i = 0; i < themeList.size(); i++) {
                if (i <= themeList.size() - 1 && themeList.get(i).getImageName().equalsIgnoreCase(AnimFileName)) {
                    themeList.get(i).setDownloading(true);
                    themeList.get(i).setDownloaded(false);
                    themeList.get(i).setProgress(0);
                    // The holder is null when the row is not bound, and in that case only the item
                    // fields change.
                    HomeThemeAdapter.ThemeViewHolder holder = (HomeThemeAdapter.ThemeViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                    if (holder != null) {
                        holder.progressView.setVisibility(View.VISIBLE);
                        holder.progressView.setProgress(0);
                    }
                }
            }
        }
    }

    /**
     * Both the item fields and the on-screen views change, so a later rebind shows the same
     * progress.
     */
    public void updateProgress(String animFileName, float progress) {
        if (gridLayoutManager != null && adapter != null) {
            // Only the visible rows are scanned, so a progress tick for a row off screen is
            // dropped and its stored progress does not change.
            int firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
            int lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition();
            if (firstVisibleItem != -1 && lastVisibleItem != -1 && recyclerView != null) {
                while (firstVisibleItem <= lastVisibleItem) {
                    if (firstVisibleItem <= themeList.size() - 1 && themeList.get(firstVisibleItem).getImageName().equalsIgnoreCase(animFileName)) {
                        themeList.get(firstVisibleItem).setDownloading(true);
                        themeList.get(firstVisibleItem).setDownloaded(false);
                        // The cast truncates, so 42.9 becomes 42.
                        int newProgress = (int) progress;
                        themeList.get(firstVisibleItem).setProgress(newProgress);
                        HomeThemeAdapter.ThemeViewHolder holder = (HomeThemeAdapter.ThemeViewHolder) recyclerView.findViewHolderForAdapterPosition(firstVisibleItem);
                        if (holder != null) {
                            // The download icon is hidden here rather than in startProgress, so it
                            // disappears at the first progress tick.
                            holder.downloadIcon.setVisibility(View.GONE);
                            holder.progressView.setVisibility(View.VISIBLE);
                            holder.progressView.setProgress(newProgress);
                        }
                    }
                    firstVisibleItem++;
                }
            }
        }
    }


    public void showBottomSheet(String imagePath, Uri uri) {
        ThemeBottomSheet.newInstance(imagePath, uri).show(getSupportFragmentManager(), "ExitBottomSheet");
    }

    /**
     * Any other fields an entry carries are dropped from the cache. An empty data array still
     * writes "[]".
     */
    public void saveThemesFromJson(JSONObject rootObject) {
        try {
            // Only three fields of each entry are kept. A missing field throws, which skips the
            // whole save and leaves any earlier cache in place; fetchThemes then shows retry.
            JSONArray dataArray = rootObject.getJSONArray("data");
            JSONArray filteredArray = new JSONArray();
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject eachItem = dataArray.getJSONObject(i);
                String thumbnail_img = eachItem.getString("thumbnail_img");
                String img_name = eachItem.getString("Img_name");
                String img_full_url = eachItem.getString("Img_full_url");
                JSONObject itemObj2 = new JSONObject();
                itemObj2.put("thumbnail_img", thumbnail_img);
                itemObj2.put("Img_name", img_name);
                itemObj2.put("Img_full_url", img_full_url);
                filteredArray.put(itemObj2);
            }
            ThemeJsonUtils.writeAssetJson(this, filteredArray.toString(), themeKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the downloading flag and sets downloaded for every name match. A bound row hides both
     * its progress view and its download icon.
     */
    public void markDownloaded(String animFileName) {
        if (!(gridLayoutManager == null || adapter == null || recyclerView == null)) {
            for (int i = 0; i < themeList.size(); i++) {
                if (i <= themeList.size() - 1 && themeList.get(i).getImageName().equalsIgnoreCase(animFileName)) {
                    themeList.get(i).setDownloading(false);
                    themeList.get(i).setDownloaded(true);
                    HomeThemeAdapter.ThemeViewHolder holder = (HomeThemeAdapter.ThemeViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                    if (holder != null) {
                        holder.progressView.setVisibility(View.GONE);
                        holder.downloadIcon.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Returns matching items to not downloading and not downloaded. A bound row shows the download
     * icon again and hides its progress view.
     */
    public void resetItemState(String animFileName) {
        if (!(gridLayoutManager == null || adapter == null || recyclerView == null)) {
            for (int i = 0; i < themeList.size(); i++) {
                if (i <= themeList.size() - 1 && themeList.get(i).getImageName().equalsIgnoreCase(animFileName)) {
                    themeList.get(i).setDownloading(false);
                    themeList.get(i).setDownloaded(false);
                    HomeThemeAdapter.ThemeViewHolder holder = (HomeThemeAdapter.ThemeViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                    if (holder != null) {
                        holder.progressView.setVisibility(View.GONE);
                        holder.downloadIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }


    public void setClickListeners() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Retry runs loadThemes again, so it takes the cache, network or offline path afresh.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadThemes();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 is the gallery pick started from the menu, and 203 is the crop result.
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                imageUri = data.getData();
                // The cropper is started with this activity, so its result comes back to this
                // method under the crop request code.
                CropImage.activity(imageUri).a(false).start(this);
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    // The cropped image's Uri goes to the bottom sheet together with the temp file
                    // path.
                    showBottomSheet(tempImageFile.getPath(), result.getUri());
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = result.getError();
                }
            }
        }
    }

    /**
     * setContentView has to come before initViews, and the static reference is set before
     * setupViews starts any loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectvoicetheme_activity);
        // FLAG_FULLSCREEN hides the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A static reference lets download code elsewhere call the progress methods on this
        // screen; onDestroy clears it.
        MyApplication.selectVoiceThemeActivity = this;
        initViews();
        setupViews();
        setClickListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.theme_menu, menu);
        // mutate gives this icon its own drawable state, so the white SRC_IN tint does not spread
        // to other uses of the same drawable.
        menu.findItem(R.id.gallery).getIcon().mutate().setColorFilter(
                getResources().getColor(R.color.white),
                PorterDuff.Mode.SRC_IN
        );
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The identity check keeps an older instance destroyed late from clearing the reference a
        // newer instance has set.
        if (MyApplication.selectVoiceThemeActivity == this) {
            MyApplication.selectVoiceThemeActivity = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // The picker opens on ad dismissal, on load failure or when no ad is available. The
        // loaded, clicked and impression callbacks do nothing.
        if (itemId == R.id.gallery) {
            Intent photoPickerIntent = new Intent();
            photoPickerIntent.setType("image/*");
            photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
            new AdmobAds(SelectVoiceThemeActivity.this).showadmobadswithoutintent(SelectVoiceThemeActivity.this, new AdmobAds.OnIntertistialAdsListner() {
                @Override
                public void onAdsLoaded() {

                }

                @Override
                public void onAdsDismissed() {
                    startActivityForResult(photoPickerIntent, 100);
                }

                @Override
                public void onAdsFailedToLoad(int errorNumber) {
                    startActivityForResult(photoPickerIntent, 100);
                }

                @Override
                public void onAdClicked() {

                }

                @Override
                public void onAllEmpty() {
                    startActivityForResult(photoPickerIntent, 100);
                }

                @Override
                public void onLoggingImpression() {
                }
            });
        }
        // Returns the superclass result even when the gallery item was handled here.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
