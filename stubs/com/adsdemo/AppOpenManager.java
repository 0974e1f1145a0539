// Stand-in for the maker's ad module (com.adsdemo.AppOpenManager): no app-open ad is shown; only
// the flag the splash raises is kept.
package com.adsdemo;

public class AppOpenManager {
    public static boolean splshopen = false;
}
