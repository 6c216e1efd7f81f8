package com.teltario.apprecommend.provider;

/** File type of the stored icon images of recommended apps. */
public class IconImage {

    public static String getExtension() {
        return "png";
    }

    public static String getMimeType() {
        return "image/png";
    }
}
