package com.teltario.filemanager.activity;

class PageTypeSwitchMap {

    /**
     * Maps each PageType ordinal to a case label. Constants not listed, such as FILE_LIST, stay 0
     * and match no case.
     */
    static final int $SwitchMap$com$asus$filemanager$activity$PageType[];

    static  {
        $SwitchMap$com$asus$filemanager$activity$PageType = new int[PageType.values().length];
        try {
            $SwitchMap$com$asus$filemanager$activity$PageType[PageType.NORMAL_SEARCH.ordinal()] = 1;
        } catch (NoSuchFieldError _ex) { }
        try {
            $SwitchMap$com$asus$filemanager$activity$PageType[PageType.HOME_PAGE.ordinal()] = 2;
        } catch (NoSuchFieldError _ex) { }
        try {
            $SwitchMap$com$asus$filemanager$activity$PageType[PageType.RECYCLE_BIN.ordinal()] = 3;
        } catch (NoSuchFieldError _ex) { }
        try {
            $SwitchMap$com$asus$filemanager$activity$PageType[PageType.HIDDEN_ZONE.ordinal()] = 4;
        } catch (NoSuchFieldError _ex) { }
    }
}
