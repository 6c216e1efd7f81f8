/*
 * Base for groupers: it holds the context, the input files and a map from each FileGroup to its
 * files, which each subclass fills in its own groupFiles.
 */
package com.teltario.filemanager.adapter.grouper;

import android.content.Context;

import com.teltario.filemanager.adapter.FileGroup;
import com.teltario.filemanager.utility.VFile;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * @ClassName: FileGrouper
 * @Description: Abstract base class for file grouping.
 */
public abstract class FileGrouper {

  protected Context context;
  protected VFile[] files;
  /**
   * As a TreeMap, it returns keys in the order FileGroup's comparison gives, and containsKey and
   * get match keys by that comparison, not by equals.
   */
  protected Map<FileGroup, List<VFile>> groups;

  protected abstract void groupFiles();

  public FileGrouper(Context context, VFile[] files) {
    this.context = context;
    this.files = files;
    this.groups = new TreeMap<FileGroup, List<VFile>>();
  }

  public Set<FileGroup> getGroupKeys() {
    return groups.keySet();
  }

  /**
   * Returns the live map, not a copy.
   */
  public Map<FileGroup, List<VFile>> getGroups() {
    return groups;
  }
}
