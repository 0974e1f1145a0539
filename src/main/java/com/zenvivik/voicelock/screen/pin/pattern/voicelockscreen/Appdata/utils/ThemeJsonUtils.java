/*
 * Maps JSON text and images onto fixed folders under /data/data/<package>/ and turns an image-list
 * JSON array into ThemeItem objects. writeAssetJson stores text in the story folder that
 * getAssetRootPath creates, and readAssetJson reads the same <name>.json path back, so both sides
 * must pass the name without its extension. parseImageList gives each parsed item a local .jpg
 * path in the folder from getAssetImageRootPath. Failures are printed and become null or a silent
 * no-op; nothing is thrown to the caller.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils;

import android.content.Context;
import android.util.Log;

import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.models.ThemeItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeJsonUtils {
    /**
     * These folder and file names are public, non-final statics, so a change at runtime affects
     * every path built afterwards.
     */
    public static String assetThemeDir = "asset_theam";
    public static String assetThemeStoryDir = "asset_theam_story";

    public static String allTabJsonFile = "all_tab_offline_json.json";
    public static String allVideoJsonFile = "all_video_offline_json.json";
    public static String allThemeJsonFile = "all_theme_offline_json.json";
    public static String allSongTabJsonFile = "all_song_tab.json";
    public static String allThemeStoryJsonFile = "all_theme_offline_json_story.json";
    public static String allThemeStoryJsonFileAlt = "all_theme_offline_json_story.json";
    public static String assetImageStoryDir = "asset_image_story";
    public static String assetGalleryStoryDir = "asset_gallery_story";

    /**
     * Builds <data dir>/asset_theam_story, creates it with mkdir when absent (only that last
     * level, not parent folders), and returns its absolute path. writeAssetJson calls it so the
     * folder exists before the file is opened.
     */
    public static String getAssetRootPath(Context mcoContext) {
        String rootPath = "/data/data/" + mcoContext.getPackageName() + "/" + assetThemeStoryDir;
        File rootFile = new File(rootPath);
        if (!rootFile.exists())
            rootFile.mkdir();
        Log.d("WWW", "AssetRootPath = " + rootPath);
        return rootFile.getAbsolutePath().toString();
    }

    public static void writeAssetJson(Context mcoContext,String json,String jsonFile) {
        try {
            String filePath=getAssetRootPath(mcoContext);
            // The .json suffix is added here, so jsonFile must be a bare name; FileWriter replaces
            // an existing file rather than appending to it.
            FileWriter fw = new FileWriter(filePath+"/"+jsonFile+".json");
            try {
                fw.write(json);
                fw.flush();
            } finally {
                fw.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public static String readAssetJson(Context context, String jsonName) {
        try {
            // The display name "What's New" is read from WhatsNew.json instead.
            if(jsonName.equals("What's New"))
                jsonName="WhatsNew";
            String json,filePath;

            // The folder is not created here; if the folder or the file is missing,
            // FileInputStream throws and the method returns null.
            filePath = "/data/data/" + context.getPackageName() + "/" + ThemeJsonUtils.assetThemeStoryDir + "/"+jsonName+".json";
            File f=new File(filePath);
            Log.d("Tag",f.getAbsolutePath());
            FileInputStream is = new FileInputStream(f);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer);

            return json;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Parses a JSON array of items shaped like:
     *{
     * 	"Img_name": "theme_1",
     * 	"Img_full_url": "https://full_url/2800_1575446422.jpg",
     * 	"thumbnail_img": "https://preview_url/preview/2800_1575446422.jpg"
     * }
     *
     * */
    public static ArrayList<ThemeItem> parseImageList(String jsonStr, Context mcoContext){
        ArrayList<ThemeItem> myList=new ArrayList<>();
        try {
            String path=getAssetImageRootPath(mcoContext);
            File path_dir = new File(path);
            String filePath = path_dir.getAbsolutePath();
            // A null jsonStr skips parsing and falls through to return null, as does malformed
            // JSON or an item missing any of the three keys.
            if (jsonStr != null) {
                JSONArray jArray = new JSONArray(jsonStr);
                for(int p=0;p<jArray.length();p++){
                    JSONObject jObject = jArray.getJSONObject(p);
                    ThemeItem data = new ThemeItem();
                    data.setUrl(jObject.getString("Img_full_url"));//set full image url
                    data.setImageName(jObject.getString("Img_name")); //set image name
                    data.setPreviewUrl(jObject.getString("thumbnail_img")); // set preview image url
                    // Example: Img_name "theme_1" gives <data dir>/asset_image_story/theme_1.jpg;
                    // .jpg is added whatever the URL's format.
                    data.setFilePath(filePath + File.separator + jObject.getString("Img_name") + ".jpg"); // set local file path with .jpg extension
                    myList.add(data);
                }
                // Reversal puts the last array entry first, so [a, b, c] comes back as c, b, a.
                Collections.reverse(myList);
                return myList;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same steps as getAssetRootPath, for the asset_image_story folder that parseImageList uses
     * for local image paths.
     */
    public static String getAssetImageRootPath(Context mcoContext) {
        String rootPath = "/data/data/" + mcoContext.getPackageName() + "/" + assetImageStoryDir;
        File rootFile = new File(rootPath);
        if (!rootFile.exists())
            rootFile.mkdir();
        Log.d("WWW", "AssetRootPath = " + rootPath);
        return rootFile.getAbsolutePath().toString();
    }
    /**
     * Same steps again, for asset_gallery_story.
     */
    public static String getAssetGalleryRootPath(Context mcoContext) {
        String rootPath = "/data/data/" + mcoContext.getPackageName() + "/" + assetGalleryStoryDir;
        File rootFile = new File(rootPath);
        if (!rootFile.exists())
            rootFile.mkdir();
        Log.d("WWW", "AssetRootPath = " + rootPath);
        return rootFile.getAbsolutePath().toString();
    }

}
