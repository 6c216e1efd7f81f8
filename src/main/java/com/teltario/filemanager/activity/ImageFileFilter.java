/*
 * Accepts files whose name maps to an image MIME type, and rejects hidden files unless hidden
 * files are allowed.
 */
package com.teltario.filemanager.activity;

import com.teltario.filemanager.utility.MimeUtils;

import java.io.File;
import java.io.FileFilter;

class ImageFileFilter
  implements FileFilter
{
  final ViewPagerActivity activity;

  ImageFileFilter(ViewPagerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public boolean accept(File file)
  {
    String mimeType = MimeUtils.getMimeType(file.getName());
    // A hidden file is rejected only when both the activity's includeHidden and the global
    // sShowHiddenFiles are false; either one being true lets it through.
    if ((!this.activity.includeHidden) && (file.isHidden()) && (!FileListFragment.sShowHiddenFiles))
      return false;
    // A name with no known MIME type gives null and is rejected.
    return (mimeType != null) && (mimeType.startsWith("image"));
  }
}
