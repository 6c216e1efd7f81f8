/*
 * Holds what FileUtility's expansion fills in: the flattened items and their summed file size.
 */
package com.teltario.service.cloudstorage.skydrive;

import java.util.ArrayList;

public class ExpandResult {
	ArrayList<CopyItem> files = new ArrayList<CopyItem>();
	public double totalSize = 0;
}
