/*
 * Reads the system build.prop file from the root directory into a Properties table once, when
 * load() runs, and answers every later key lookup from that table. Construction throws IOException
 * if the file can't be opened or read.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.permission;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class BuildProperties
{
    private final Properties properties;

    private BuildProperties()
            throws IOException
    {
        this.properties = new Properties();
        FileInputStream fis = new FileInputStream(new File(Environment.getRootDirectory(),"build.prop"));
        this.properties.load(fis);
        fis.close();
    }

    public static BuildProperties load()
            throws IOException
    {
        return new BuildProperties();
    }

    /**
     * Returns null when the key is absent from build.prop.
     */
    public String getBuildProp(String key)
    {
        return this.properties.getProperty(key);
    }

    public String getBuildProp(String key, String defaultValue)
    {
        return this.properties.getProperty(key, defaultValue);
    }
}
