/*
 * Shared storage directories and download base URLs. cacheDir is built from rootDir when the class
 * loads, and the two CDN bases feed AnimHelper.downloadByKey.
 */
package com.velbetro.sayhi.animations;

import android.os.Environment;

public class AnimPaths {

    public static String rootDir=Environment.getExternalStorageDirectory()
            .getAbsolutePath()+"/SayHi/";

    public static String cacheDir=rootDir+"cache/";

    public static String rgBaseUrl="https://service.example/";
    public static String pluginroidBaseUrl="https://cdn-one.example/";
    public static String hiPluginBaseUrl="https://cdn-two.example/";
}
