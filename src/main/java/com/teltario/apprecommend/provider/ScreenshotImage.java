package com.teltario.apprecommend.provider;

/** File type of the stored screenshot images of recommended apps. */
public class ScreenshotImage {

    public static String getExtension() {
        return "jpg";
    }

    public static String getMimeType() {
        return "image/jpeg";
    }
}
