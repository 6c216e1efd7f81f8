/*
 * Accumulator filled by ExpandLocalFile: the collected files and their total byte size.
 */
package com.teltario.service.cloudstorage.dumgr;

import java.io.File;
import java.util.ArrayList;

public class ExpandedFilesInfo {
    public ArrayList<File> files = new ArrayList<File>();
    public double totalSize = 0;
}
