/*
 * Shows theme previews in a RecyclerView, loading each preview URL with Glide over a randomly
 * chosen solid-color placeholder, and marks each row as not downloaded, downloading or downloaded.
 * A tap on a row whose download icon is visible starts a download through ThemeDownloader, but
 * only when the shared MyApplication.isDownloading flag is clear and the network is available.
 * This adapter sets that flag to true and otherwise only reads it. A tap on any other row opens
 * ThemeBottomSheet with the item's file path, which needs the context to be an AppCompatActivity.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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

public class HomeThemeAdapter extends RecyclerView.Adapter<HomeThemeAdapter.ThemeViewHolder> {
    /**
     * Eight colors. randomPlaceholder picks one on every bind, so a rebound row may show a
     * different color while its preview loads.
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
    private final Context context;
    private final List<ThemeItem> items;
    private final Bundle extras = new Bundle();

    // ViewHolder class
    public static class ThemeViewHolder extends RecyclerView.ViewHolder {
        public ImageView downloadIcon;
        public ImageView frameView;
        public CircleProgressView progressView;

        public ThemeViewHolder(View view) {
            super(view);
            frameView = view.findViewById(R.id.ivThemeFrame);
            downloadIcon = view.findViewById(R.id.ivDownLoad);
            progressView = view.findViewById(R.id.downloadProgress);
        }
    }

    public HomeThemeAdapter(Context context, List<ThemeItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the default type, 0 for every row, so onCreateViewHolder always inflates the
        // same layout.
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(ThemeViewHolder holder, int position) {
        ThemeItem item = items.get(position);
        // Downloading rows show the progress ring and take its value from getProgress(); the other
        // branches hide the ring, which a reused holder may still show, and set the download icon.
        if (item.isDownloading()) {
            holder.progressView.setVisibility(View.VISIBLE);
            holder.downloadIcon.setVisibility(View.GONE);
            holder.progressView.setProgress(item.getProgress());
        } else if (item.isDownloaded()) {
            holder.progressView.setVisibility(View.GONE);
            holder.downloadIcon.setVisibility(View.GONE);
        } else {
            holder.progressView.setVisibility(View.GONE);
            holder.downloadIcon.setVisibility(View.VISIBLE);
        }

        Glide.with(context).load(item.getPreviewUrl()).apply(new RequestOptions().placeholder(randomPlaceholder())).into(holder.frameView);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decides by the icon's current visibility rather than the item's flags. Bind sets
                // the icon to VISIBLE only for items that are neither downloading nor downloaded,
                // and the download branch below hides it at once.
                if (holder.downloadIcon.getVisibility() == View.VISIBLE) {
                    // A download already flagged in the shared field blocks a new one: the row
                    // keeps its icon and a toast is shown.
                    if (MyApplication.isDownloading) {
                        Toast.makeText(context, "Please wait while downloading complete", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        // Switches the row to a ring at 0 at once, before ThemeDownloader reports
                        // any progress. The shared flag is set before the downloader is
                        // constructed, so a second tap is refused.
                        holder.downloadIcon.setVisibility(View.GONE);
                        holder.progressView.setVisibility(View.VISIBLE);
                        holder.progressView.setProgress(0);
                        MyApplication.isDownloading = true;
                        new ThemeDownloader(item, context);
                        return;
                    }
                    Toast.makeText(context, context.getResources().getString(R.string.internet_not), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Reached for downloaded and downloading rows alike, since both have the icon
                // hidden.
                showBottomSheet(item.getFilePath());
            }
        });
    }

    public void showBottomSheet(String name) {
        // The context cast needs an AppCompatActivity; any other context throws ClassCastException
        // here. No Uri is passed to the sheet.
        ThemeBottomSheet.newInstance(name, null).show(((AppCompatActivity) context).getSupportFragmentManager(), "ExitBottomSheet");
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ThemeViewHolder(LayoutInflater.from(context).inflate(R.layout.row_home_theme_category_list, parent, false));
    }

    public ColorDrawable randomPlaceholder() {
        // nextInt(8) gives an index from 0 to 7, selecting one of the eight colors; a new Random
        // is made on each call.
        return placeholderColors[new Random().nextInt(placeholderColors.length)];
    }
}
