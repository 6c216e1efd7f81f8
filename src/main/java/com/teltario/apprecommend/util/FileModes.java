package com.teltario.apprecommend.util;

import android.os.ParcelFileDescriptor;

/** Turns the provider's file mode strings ("r", "w", "wt") into ParcelFileDescriptor mode bits. */
public class FileModes {

    public static int parse(String mode) {
        return ParcelFileDescriptor.parseMode(mode);
    }
}
