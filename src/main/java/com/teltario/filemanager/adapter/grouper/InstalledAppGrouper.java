/*
 * Sorts package archives by whether the archive can be read and whether its package is already on
 * the device: installed (6), not installed (7) or others (9). groupFiles gets the PackageManager,
 * then parses each file's archive, checks its package name and appends the file to its group's
 * list. Null entries are skipped. Grouping runs once, from the constructor.
 */
package com.teltario.filemanager.adapter.grouper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.teltario.filemanager.R;
import com.teltario.filemanager.adapter.FileGroup;
import com.teltario.filemanager.utility.VFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: InstalledAppGrouper
 * @Description: Groups package archives by whether their package is installed.
 */
public class InstalledAppGrouper extends FileGrouper {

  private static String tag = "InstalledAppGrouper";
  private PackageManager packageManager;

  public InstalledAppGrouper(Context context, VFile[] files) {
    super(context, files);
    groupFiles();
  }

  private FileGroup groupByInstallState(File file) {
    FileGroup group;

    if (file == null) {
      group = null;
    } else {
      // A null result means the file at this path could not be read as a package archive, so the
      // file goes to others.
      PackageInfo pak = packageManager.getPackageArchiveInfo(
          file.getPath(), PackageManager.GET_ACTIVITIES);

      if (pak == null) {
        group = new FileGroup(
            context.getResources().getString(R.string.group_title_others),
            9);
      } else if (isInstalled(pak.packageName)) {
        group = new FileGroup(
            context.getResources().getString(R.string.group_title_installed),
            6);
      } else {
        group = new FileGroup(
            context.getResources().getString(R.string.group_title_not_installed),
            7);
      }
    }

    return group;
  }

  /**
   * Asks for the application's info only to see whether the call throws. NameNotFoundException
   * means the package is not installed, and a normal return means it is.
   */
  private boolean isInstalled(String packageName) {
    boolean installed = false;

    try {
      packageManager.getApplicationInfo(packageName, 0);
      installed = true;
    } catch (PackageManager.NameNotFoundException e) {
      installed = false;
    }

    return installed;
  }

  @Override
  protected void groupFiles() {
    // This must be set before the loop, because groupByInstallState and isInstalled both use it.
    packageManager = context.getPackageManager();

    if (files != null) {
      for (VFile file : files) {
        FileGroup group = groupByInstallState(file);

        if (group != null) {
          if (groups.containsKey(group)) {
            groups.get(group).add(file);
          } else {
            List<VFile> list = new ArrayList<>();
            list.add(file);
            groups.put(group, list);
          }
        }
      }
    }
  }

}
