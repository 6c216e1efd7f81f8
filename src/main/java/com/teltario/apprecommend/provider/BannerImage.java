package com.teltario.apprecommend.provider;

/** File type of the stored banner images of recommended apps. */
public class BannerImage {

    public static String getExtension() {
        return "jpg";
    }

    public static String getMimeType() {
        return "image/jpeg";
    }
}
