/*
 * Lists the pages the file manager can show. The first three are identified by a view resource id
 * and the last two by a fragment tag string. loadTitles fills in titles from string resources for
 * three pages only, so getTitle returns null for the others.
 */
package com.teltario.filemanager.activity;

import android.content.Context;

import com.teltario.filemanager.R;

public enum PageType
{
    NORMAL_SEARCH(R.id.searchlist), HOME_PAGE(R.id.homepage), FILE_LIST(R.id.filelist), RECYCLE_BIN("RecycleBinFragment"), HIDDEN_ZONE("HiddenZoneFragment");

    String fragmentTag;
    String title;
    int resId;

    private PageType(int resId_)
    {
        this.fragmentTag = null;
        this.title = null;
        this.resId = resId_;
    }

    /**
     * Pages built here keep resId at the int default of 0.
     */
    private PageType(String fragmentTag)
    {
        this.fragmentTag = null;
        this.title = null;
        this.fragmentTag = fragmentTag;
    }

    static void loadTitles(Context context)
    {
        HOME_PAGE.setTitle(context.getResources().getString(R.string.file_manager));
        RECYCLE_BIN.setTitle(context.getResources().getString(R.string.tools_recycle_bin));
        HIDDEN_ZONE.setTitle(context.getResources().getString(R.string.tools_hidden_zone));
    }

    public int getResId()
    {
        return resId;
    }

    void setTitle(String title)
    {
        this.title = title;
    }

    public String getFragmentTag()
    {
        return fragmentTag;
    }

    public String getTitle()
    {
        return title;
    }
}
