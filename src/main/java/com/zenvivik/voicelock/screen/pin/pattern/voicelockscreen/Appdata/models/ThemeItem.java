package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.models;

/**
 * One theme picture: its full and preview addresses on the server, its image name, and the local
 * file path it is downloaded to (name). premium is raised while its download runs, and sortOrder
 * then holds the download progress 0..100.
 */
public class ThemeItem {
    private String url;
    private String imageName;
    private String previewUrl;
    private String name;
    private boolean premium;
    private boolean downloaded;
    private int sortOrder;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
