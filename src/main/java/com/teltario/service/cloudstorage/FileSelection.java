package com.teltario.service.cloudstorage;

import java.io.File;
import java.util.ArrayList;

/**
 * Files collected by {@link FileUtils} together with their summed size.
 */
public class FileSelection {
    /** List of selected files */
    public ArrayList<File> files = new ArrayList<File>();

    /** Summed size of all files and recursive contents */
    public double totalSize = 0;

}
