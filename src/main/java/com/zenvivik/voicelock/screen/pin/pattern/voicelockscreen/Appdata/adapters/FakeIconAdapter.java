/*
 * Shows a list of FakeIconItem entries, each as an icon, an Arial label and a check mark, and
 * reports taps to the OnItemClickListener given at construction. The check follows
 * selectedPosition once a row has been tapped; before that, with selectedPosition at -1, it
 * follows each item's own enabled flag, so more than one row can be checked.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.models.FakeIconItem;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.lock.utils.LockUtils;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.R;

import java.util.List;

public class FakeIconAdapter extends RecyclerView.Adapter<FakeIconAdapter.FakeIconViewHolder> {
    private Context context;
    private List<FakeIconItem> items;
    public OnItemClickListener listener;
    /**
     * -1 means no row has been tapped yet; any other value is the adapter position of the last
     * tapped row.
     */
    public int selectedPosition = -1;

    public FakeIconAdapter(Context context, List<FakeIconItem> list, OnItemClickListener onItemClickListener) {
        this.context = context;
        this.items = list;
        this.listener = onItemClickListener;
    }

    @Override
    public FakeIconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FakeIconViewHolder(LayoutInflater.from(this.context).inflate(R.layout.layout_fake_icon_item, parent, false));
    }

    @Override
    public void onBindViewHolder(FakeIconViewHolder holder, final int position) {
        FakeIconItem item = this.items.get(position);

        // Determine whether to show the checked icon based on the item's enabled flag and selectedPosition
        if ((selectedPosition != -1 && selectedPosition == position) || (selectedPosition == -1 && item.isEnabled())) {
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setVisibility(View.GONE);
        }

        // getLabelRes() is passed as the image resource, so it must hold a drawable id.
        holder.iconView.setImageResource(item.getLabelRes());
        holder.labelView.setText(item.getLabel());
        LockUtils.setArialFont(this.context, holder.labelView);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the tapped position, then hands it to the listener; nothing here asks
                // the list to rebind. Example: after tapping row 3, selectedPosition is 3, so when
                // rows are next bound only row 3 shows its check, even if other items are enabled.
                selectedPosition = position;
                FakeIconAdapter.this.listener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public static class FakeIconViewHolder extends RecyclerView.ViewHolder {
        public ImageView checkView;
        public ImageView iconView;
        public TextView labelView;

        public FakeIconViewHolder(View view) {
            super(view);
            this.iconView = view.findViewById(R.id.ivIcon);
            this.labelView = view.findViewById(R.id.tvLabel);
            this.checkView = view.findViewById(R.id.ivIsChecked);
        }
    }

    /**
     * Callback for row taps; it receives the adapter position captured when the row was bound.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
