/*
 * Lists button styles, and marks one row as selected. Each row previews its style on every button
 * view it holds, over a background image. Until a row is tapped, the selected row is the one whose
 * style equals the value read from AppPreferences under pin_lock_button_style, with styles[0] as
 * the default argument. After a tap, selectedPosition decides. A tap reports the position to
 * OnStyleSelectedListener, records it and rebinds every row.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.AppPreferences;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.R;

import java.util.ArrayList;
import java.util.List;

public class PinStyleAdapter extends RecyclerView.Adapter<PinStyleAdapter.PinStyleViewHolder> {
    private final Context context;
    /**
     * Drawable resource ids, one per row; each is also the value compared with the stored
     * preference.
     */
    private final Integer[] styles;
    private final OnStyleSelectedListener listener;
    /**
     * Stays -1 until the first tap in this adapter; after that, bind no longer consults the stored
     * preference.
     */
    private int selectedPosition = -1;
    private final AppPreferences preferences;

    public interface OnStyleSelectedListener {
        void onStyleSelected(int position);
    }

    public PinStyleAdapter(Context context, Integer[] styles, OnStyleSelectedListener listener) {
        this.context = context;
        this.styles = styles;
        this.listener = listener;
        this.preferences = AppPreferences.getInstance(context);
    }

    @Override
    public PinStyleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.layout_pin_style, parent, false);
        return new PinStyleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PinStyleViewHolder holder, int position) {
        Log.d("RecyclerViewLoadItem", "onBindViewHolder: " + position);
        // Every non-null button view in the row shows styles[position], the same drawable on all
        // of them.
        for (int i = 0; i < holder.buttonViews.size(); i++) {
            if (holder.buttonViews.get(i) != null) {
                holder.buttonViews.get(i)
                        .setImageResource(styles[position]);
            }
        }
        // Example: with no tap yet and the stored value equal to styles[2], row 2 shows the
        // selection layout. After tapping row 4, selectedPosition is 4 and only row 4 matches.
        if (selectedPosition != -1 && selectedPosition == position || (selectedPosition == -1 && preferences.getInt("pin_lock_button_style", styles[0]) == styles[position])) {
            holder.selectStyleLayout.setVisibility(View.VISIBLE);
        } else {
            holder.selectStyleLayout.setVisibility(View.GONE);
        }

        holder.styleImage.setAlpha(0.9f);
        Glide.with(context)
                .load(R.drawable.bg1)
                .into(holder.styleImage);

        holder.transparentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before selectedPosition changes. notifyDataSetChanged then
                // rebinds all rows, so the previous selection is hidden and the new one shown.
                listener.onStyleSelected(position);
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return styles.length;
    }

    public static class PinStyleViewHolder extends RecyclerView.ViewHolder {
        RecyclerView buttonStyleList;
        ConstraintLayout rootLayout, selectStyleLayout;
        LinearLayout transparentView;
        ImageView selectedThemeView;
        ImageView styleImage;
        /**
         * Twelve slots filled in order; indexes 9 and 11 hold null and are skipped in bind.
         */
        private final List<ImageView> buttonViews = new ArrayList<>();

        public PinStyleViewHolder(View view) {
            super(view);
            buttonStyleList = view.findViewById(R.id.recButtonStyle);
            rootLayout = view.findViewById(R.id.constraintRoot);
            transparentView = view.findViewById(R.id.transparnetView);
            selectedThemeView = view.findViewById(R.id.ivSelectedTheme);
            styleImage = view.findViewById(R.id.ivStyle);
            selectStyleLayout = view.findViewById(R.id.constraintSelectStyle);
            buttonViews.add(view.findViewById(R.id.btnPinStyle1));
            buttonViews.add(view.findViewById(R.id.btnPinStyle2));
            buttonViews.add(view.findViewById(R.id.btnPinStyle3));
            buttonViews.add(view.findViewById(R.id.btnPinStyle4));
            buttonViews.add(view.findViewById(R.id.btnPinStyle5));
            buttonViews.add(view.findViewById(R.id.btnPinStyle6));
            buttonViews.add(view.findViewById(R.id.btnPinStyle7));
            buttonViews.add(view.findViewById(R.id.btnPinStyle8));
            buttonViews.add(view.findViewById(R.id.btnPinStyle9));
            buttonViews.add(null);
            buttonViews.add(view.findViewById(R.id.btnPinStyle10));
            buttonViews.add(null);
        }
    }
}
