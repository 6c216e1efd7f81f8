/*
 * Puts game launch entries into one "installed" group numbered 10 and leaves every other file out
 * of the result. The constructor runs groupFiles, which asks gameGroupOf for each file's group and
 * appends the file to that group's list.
 */
package com.teltario.filemanager.adapter.grouper;

import android.content.Context;

import com.teltario.filemanager.R;
import com.teltario.filemanager.adapter.FileGroup;
import com.teltario.filemanager.apprecommend.GameLaunchFile;
import com.teltario.filemanager.utility.VFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: GameAppGrouper
 * @Description: Groups game launch files into a single installed group.
 */
public class GameAppGrouper extends FileGrouper {

    private static String tag = "GameAppGrouper";

    public GameAppGrouper(Context context, VFile[] files) {
        super(context, files);
        groupFiles();
    }

    /**
     * Returns null for a null file or one that is not a GameLaunchFile, and groupFiles skips the
     * file when it gets null.
     */
    private FileGroup gameGroupOf(File file) {
        FileGroup group = null;

        if (file != null && file instanceof GameLaunchFile) {
            group = new FileGroup(
                    context.getResources().getString(R.string.group_title_installed),
                    10);
        }
        return group;
    }

    @Override
    protected void groupFiles() {

        if (files != null) {
            for (VFile file : files) {
                FileGroup group = gameGroupOf(file);

                if (group != null) {
                    // Each call builds a new FileGroup, so files share a list only when the map
                    // matches that instance to the stored key.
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
