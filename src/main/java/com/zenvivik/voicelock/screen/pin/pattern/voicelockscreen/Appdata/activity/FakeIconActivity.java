/*
 * Builds one row per entry of icons, marks the row whose drawable id matches the kept preference,
 * and applies a tapped row. The tapped position is used as an index into both icons and aliases,
 * so the two arrays and the adapter's rows must keep the same length and order. The kept value,
 * the enabled launcher alias and the service's notification are all changed from onItemClick.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.adapters.FakeIconAdapter;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.models.FakeIconItem;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.AppPreferences;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.BuildConfig;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.R;

import java.util.ArrayList;
import java.util.List;

import receiver.LockScreenService;

/**
 * The app's launcher icon. A tap keeps the icon in "fake_icon_pref", enables the launcher alias
 * of that icon (disabling the other) and has LockScreenService post its notification again with
 * the new icon.
 */
public class FakeIconActivity extends AppCompatActivity implements FakeIconAdapter.OnItemClickListener {

    /**
     * icons[i] is the icon of the manifest's activity-alias aliases[i].
     */
    private final int[] icons = {R.drawable.ic_launcher, R.drawable.ic_fake_icon_alt};
    /**
     * Each entry is appended to BuildConfig.APPLICATION_ID to form a component name; for example,
     * tapping row 1 enables APPLICATION_ID + ".AltIcon" and disables APPLICATION_ID +
     * ".DefaultIcon".
     */
    private final String[] aliases = {".DefaultIcon", ".AltIcon"};

    private Toolbar toolbar;
    private RecyclerView iconList;
    private FakeIconAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_icon);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.icon_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The kept value is a drawable id compared by value with icons, and R.drawable.ic_launcher
        // is used when nothing is kept; a kept id that matches no entry leaves every row unmarked.
        int current = AppPreferences.getInstance(this).getInt("fake_icon_pref", R.drawable.ic_launcher);
        // labels[i] names icons[i], so adding an icon also needs a label here, or labels[i] throws
        // ArrayIndexOutOfBoundsException in the loop below.
        String[] labels = {getResources().getString(R.string.icon_default), getResources().getString(R.string.icon_alt)};
        List<FakeIconItem> items = new ArrayList<>();
        // Row i is built from icons[i], so the adapter position that onItemClick receives is the
        // same index into icons and aliases.
        for (int i = 0; i < icons.length; i++) {
            items.add(new FakeIconItem(icons[i], labels[i], icons[i] == current));
        }
        iconList = findViewById(R.id.rvFakeIcon);
        iconList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FakeIconAdapter(this, items, this);
        iconList.setAdapter(adapter);
    }

    @Override
    public void onItemClick(int position) {
        // The preference is written before the service is started below, so it already holds the
        // new icon when the service runs.
        AppPreferences.getInstance(this).putInt("fake_icon_pref", icons[position]);
        adapter.notifyDataSetChanged();
        PackageManager packageManager = getPackageManager();
        // Every alias gets an explicit state, the tapped one enabled and all others disabled, so
        // exactly one launcher entry stays on; DONT_KILL_APP keeps this process alive while the
        // change is applied.
        for (int i = 0; i < aliases.length; i++) {
            packageManager.setComponentEnabledSetting(
                    new ComponentName(getPackageName(), BuildConfig.APPLICATION_ID + aliases[i]),
                    i == position ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
        Intent intent = new Intent(this, LockScreenService.class);
        intent.setAction("startForeGroundService");
        startService(intent);
    }
}
