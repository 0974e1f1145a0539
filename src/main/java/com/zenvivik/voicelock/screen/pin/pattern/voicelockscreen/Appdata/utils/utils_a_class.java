package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils;

/**
 * Named by utils_f_class.parseImageList, which only creates one and keeps no reference; it holds
 * nothing.
 */
public class utils_a_class {
}
