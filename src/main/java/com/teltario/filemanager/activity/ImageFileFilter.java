package com.teltario.filemanager.activity;

import com.teltario.filemanager.utility.MimeUtils;

import java.io.File;
import java.io.FileFilter;

class ImageFileFilter
  implements FileFilter
{
  final ViewPagerActivity activity;

  ImageFileFilter(ViewPagerActivity paramViewPagerActivity)
  {
    this.activity = paramViewPagerActivity;
  }

  @Override
  public boolean accept(File paramFile)
  {
    String str = MimeUtils.getMimeType(paramFile.getName());
    // Hidden files pass only when the activity includes them or the global show-hidden setting is
    // on.
    if ((!this.activity.includeHidden) && (paramFile.isHidden()) && (!FileListFragment.sShowHiddenFiles))
      return false;
    // The type comes from the file name alone. A null type is rejected.
    return (str != null) && (str.startsWith("image"));
  }
}
