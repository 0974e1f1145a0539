package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.models;

/**
 * One choice on the fake icon screen: the icon drawable, its label, and whether it is the icon in
 * use.
 */
public class FakeIconItem {
    private final int labelRes;
    private final String label;
    private final boolean enabled;

    public FakeIconItem(int labelRes, String label, boolean enabled) {
        this.labelRes = labelRes;
        this.label = label;
        this.enabled = enabled;
    }

    /**
     * The icon's drawable resource id.
     */
    public int getLabelRes() {
        return labelRes;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
