package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.models;

/**
 * One theme picture: its full and preview addresses on the server, its image name, and the local
 * file path it is downloaded to. downloading is raised while its download runs, and progress then
 * holds the download progress 0..100.
 */
public class ThemeItem {
    private String url;
    private String imageName;
    private String previewUrl;
    private String filePath;
    private boolean downloading;
    private boolean downloaded;
    private int progress;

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

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
