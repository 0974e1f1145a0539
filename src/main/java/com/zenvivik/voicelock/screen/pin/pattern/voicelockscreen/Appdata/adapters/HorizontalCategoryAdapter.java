/*
 * Shows theme previews with a per-item download state: not downloaded, downloading or downloaded.
 * Taps are decided by the item's own isDownloaded flag. Downloaded items open ThemeBottomSheet
 * with their file path. Other items start a ThemeDownloader, but only when
 * MyApplication.isDownloading is clear and the network is available. Previews load through Glide
 * with a random solid-color placeholder.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.MyApplication;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.download.ThemeDownloader;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.dialogs.ThemeBottomSheet;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.models.ThemeItem;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.CircleProgressView;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.NetworkUtils;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.R;

import java.util.List;
import java.util.Random;

public class HorizontalCategoryAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    List<ThemeItem> items;
    /**
     * Set by casting the constructor's context, so a context that is not an Activity throws
     * ClassCastException when the adapter is built.
     */
    private final Activity activity;

    /**
     * Eight colors; each bind picks one at random as the placeholder shown until the preview
     * loads.
     */
    private final ColorDrawable[] placeholderColors = {
            new ColorDrawable(Color.parseColor("#9ACCCD")),
            new ColorDrawable(Color.parseColor("#8FD8A0")),
            new ColorDrawable(Color.parseColor("#CBD890")),
            new ColorDrawable(Color.parseColor("#DACC8F")),
            new ColorDrawable(Color.parseColor("#D9A790")),
            new ColorDrawable(Color.parseColor("#D18FD9")),
            new ColorDrawable(Color.parseColor("#FF6772")),
            new ColorDrawable(Color.parseColor("#DDFB5C"))
    };
    public HorizontalCategoryAdapter(Context context, List<ThemeItem> models) {
        this.context = context;
        this.items = models;
        this.activity = (Activity) context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns HorizontalViewHolder.
        HorizontalViewHolder viewHolder = (HorizontalViewHolder) holder;
        ThemeItem item = items.get(position);
        // Downloading wins over downloaded: the ring is shown with getProgress() as its value, and
        // the icon is hidden. Otherwise the ring, which a reused holder may still show, is hidden.
        if (item.isDownloading()) {
            viewHolder.progressView.setVisibility(View.VISIBLE);
            viewHolder.downloadIcon.setVisibility(View.GONE);
            viewHolder.progressView.setProgress(item.getProgress());
        } else if (item.isDownloaded()) {
            viewHolder.progressView.setVisibility(View.GONE);
            viewHolder.downloadIcon.setVisibility(View.GONE);
        }else {
            viewHolder.progressView.setVisibility(View.GONE);
            viewHolder.downloadIcon.setVisibility(View.VISIBLE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the item's flag at tap time, not the icon. A downloading item is not yet
                // downloaded, so it reaches the shared-flag check and, while that flag is set,
                // only gets the wait toast.
                if (item.isDownloaded()) {
                    showBottomSheet(item.getFilePath(), null);
                } else if(MyApplication.isDownloading){
                    Toast.makeText(context, "Please wait while downloading complete", Toast.LENGTH_SHORT).show();
                } else {
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        // Shows the ring at 0 at once and sets the shared flag before constructing
                        // the downloader. A second tap on any not-downloaded row then gets the
                        // wait toast instead.
                        viewHolder.downloadIcon.setVisibility(View.GONE);
                        viewHolder.progressView.setVisibility(View.VISIBLE);
                        viewHolder.progressView.setProgress(0);
                        MyApplication.isDownloading = true;
                        new ThemeDownloader(item, context);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.internet_not), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // items.get(position) is the same item as above; the placeholder is picked afresh on each
        // bind.
        Glide.with(context)
                .load(items.get(position).getPreviewUrl())
                .apply(new RequestOptions().placeholder(randomPlaceholder()))
                .into(viewHolder.frameView);
    }
    /**
     * uri is passed straight to ThemeBottomSheet.newInstance, and the click handler always gives
     * null. The context must be an AppCompatActivity or the cast throws ClassCastException.
     */
    public void showBottomSheet(String selectedItem, Uri uri) {
        ThemeBottomSheet bottomSheet = ThemeBottomSheet.newInstance(selectedItem, uri);
        bottomSheet.show(((AppCompatActivity) context).getSupportFragmentManager(), "ExitBottomSheet");
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context, not the stored one.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_horizontal_category_list, parent, false);
        return new HorizontalViewHolder(view);
    }

    /**
     * An inner class, not static, so each holder keeps a reference to its adapter.
     */
    public class HorizontalViewHolder extends RecyclerView.ViewHolder {
        public ImageView frameView,downloadIcon;
        public  CircleProgressView progressView;

        public HorizontalViewHolder(View itemView) {
            super(itemView);

            frameView = itemView.findViewById(R.id.ivHorizontalFrame);
            downloadIcon = itemView.findViewById(R.id.ivDownLoad);
            progressView = itemView.findViewById(R.id.downloadProgress);
        }
    }
    public ColorDrawable randomPlaceholder() {
        // nextInt(8) yields 0 to 7, indexing one of the eight colors; a new Random is built per
        // call.
        return placeholderColors[new Random().nextInt(placeholderColors.length)];
    }
}
