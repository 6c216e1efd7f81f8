/*
 * Maps each PageType ordinal to a fixed switch case number from 1 to 4. FILE_LIST gets no entry
 * and keeps 0. Each assignment sits in its own try so that a missing constant skips only that
 * entry.
 */
package com.teltario.filemanager.activity;

class PageTypeSwitchMap {

    static final int caseLabels[];

    static  {
        caseLabels = new int[PageType.values().length];
        try {
            caseLabels[PageType.NORMAL_SEARCH.ordinal()] = 1;
        } catch (NoSuchFieldError e) { }
        try {
            caseLabels[PageType.HOME_PAGE.ordinal()] = 2;
        } catch (NoSuchFieldError e) { }
        try {
            caseLabels[PageType.RECYCLE_BIN.ordinal()] = 3;
        } catch (NoSuchFieldError e) { }
        try {
            caseLabels[PageType.HIDDEN_ZONE.ordinal()] = 4;
        } catch (NoSuchFieldError e) { }
    }
}
