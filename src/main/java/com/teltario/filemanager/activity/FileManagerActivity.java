/*
 * Runs the launcher screen by switching one content area between a home page, a file list, a
 * search result list and lazily added tagged pages for the recycle bin and the hidden zone. The
 * current PageType, the search mode and the selected category decide the menu items and how Back
 * behaves. setPageType makes each switch, and the search and category calls build on it. AppCompat
 * features come from a lazily created AppCompatDelegate, and each lifecycle callback is forwarded
 * to it. File operations open their dialogs through displayDialog by numeric id.
 */
package com.teltario.filemanager.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Messenger;
import android.preference.PreferenceManager;
import com.google.android.material.navigation.NavigationView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.adapter.StorageDrawerAdapter;
import com.teltario.filemanager.dialog.CompressDialogFragment;
import com.teltario.filemanager.dialog.InfoDialogFragment;
import com.teltario.filemanager.dialog.PasteDialogFragment;
import com.teltario.filemanager.dialog.RenameDialogFragment;
import com.teltario.filemanager.dialog.VFileExistDialogFragment;
import com.teltario.filemanager.dialog.delete.DeleteDialogFragment;
import com.teltario.filemanager.paste.FilePair;
import com.teltario.filemanager.dialog.SortDialogFragment;
import com.teltario.filemanager.dialog.UnRarDialogFragment;
import com.teltario.filemanager.dialog.UnZipDialogFragment;
import com.teltario.filemanager.dialog.UnZipInfo;
import com.teltario.filemanager.paste.EditPool;
import com.teltario.filemanager.saf.StorageAccessManager;
import com.teltario.filemanager.utility.FileOpener;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.LocalVFile;
import com.teltario.filemanager.utility.VFile;
import com.teltario.filemanager.work.CheckFileWork;

/**
 * The launcher: the home page, the file list and the storage drawer. The activity is a
 * BaseActivity (theme and storage-permission check) that gets its support action bar and the
 * drawer toggle's delegate from an AppCompatDelegate.
 */
public class FileManagerActivity extends BaseActivity implements ActionBarDrawerToggle.DelegateProvider {

    private static final String TAG = "FileManagerActivity";
    /** Setting that lists hidden files. */
    public static final String PREF_SHOW_HIDDEN_FILES = "pref_show_hidden_files";
    /** A PageType's name: the page that an intent opens (the analyzer's recycle-bin card). */
    public static final String EXTRA_PAGE = "page";

    public static boolean updateDeleteFilesEnabled = false;
    /** The file operation that runs, as a displayDialog / remote action code; 0 for none. */
    public static int currentAction = 0;
    /**
     * showCategory and startSearch set these static query values before the file list reloads or
     * queries, so that order of calls must be kept.
     */
    public static int sQueryCategory;
    public static long sQueryStart;
    public static long sQueryEnd;
    public static String sQueryFilter;
    public static boolean localeChanged = false;
    public static boolean sRestoreState = false;

    float drawerSlideOffset;
    boolean skipInvalidateOptionsMenu = false;
    View drawerView;
    /** The action bar's view, which HideToolbarAnimatorListener hides. */
    View toolbarView;
    int drawerBackgroundColor;
    Messenger serviceMessenger;
    /**
     * The cloud service's replies arrive at CloudReplyHandler through this messenger, and
     * getCloudReplyMessenger hands it out.
     */
    Messenger incomingMessenger = new Messenger(new CloudReplyHandler(this));
    /**
     * Bound in onCreate and unbound in onDestroy, so those two calls must stay paired.
     */
    private final MessengerServiceConnection cloudServiceConnection = new MessengerServiceConnection(this);
    VFile categoryFolder;
    /** The action bar's state outside the edit mode, which sets -1 while it is shown. */
    int actionBarState = 0;

    /**
     * Created on the first getDelegate call, which onCreate makes before super.onCreate.
     */
    private AppCompatDelegate delegate;
    private DrawerLayout drawerLayout;
    private FileManagerDrawerToggle drawerToggle;
    private StorageDrawerAdapter storageDrawerAdapter;
    private PasteDialogFragment pasteDialog;
    /**
     * Starts on the home page, and only setPageType changes it.
     */
    private PageType pageType = PageType.HOME_PAGE;
    /**
     * Every setPageType call resets this to false, and only setSearchMode with search true sets it
     * back afterwards.
     */
    private boolean searchMode = false;
    private String searchQuery;
    /**
     * -1 means no category. showCategory sets it, while the home page and onStorageOpened clear
     * it.
     */
    private int selectedCategory = -1;
    /** Notes a change of the system's language. */
    private final LocalChangeReceiver localChangeReceiver = new LocalChangeReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppCompatDelegate needs its view factory installed and its onCreate run before
        // super.onCreate, that is, before any view is inflated.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        PageType.loadTitles(this);
        // Read before any page is shown, so the first scan already follows the hidden-files
        // setting, which defaults to false.
        FileListFragment.sShowHiddenFiles = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(PREF_SHOW_HIDDEN_FILES, false);
        // The layout goes through the delegate so that its action bar decor exists before the
        // lookups below.
        getDelegate().setContentView(R.layout.file_manager_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Looked up through the delegate because the action bar's view lives in the decor the
        // delegate created.
        toolbarView = getDelegate().findViewById(androidx.appcompat.R.id.action_bar);
        drawerView = findViewById(R.id.storage_drawer);
        drawerBackgroundColor = getResources().getColor(R.color.drawer_background);
        drawerView.setBackgroundColor(drawerBackgroundColor);
        drawerToggle = new FileManagerDrawerToggle(this, this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Null when the theme gives no action bar, and then the home button is left as it is.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        storageDrawerAdapter = new StorageDrawerAdapter(this, (NavigationView) drawerView);
        // Starts on the home page, and openIntentPath may then replace it from the launching
        // intent's extras.
        setPageType(PageType.HOME_PAGE, false);
        openIntentPath(getIntent());
        // The periodic file check runs while one of its notifications is turned on.
        CheckFileWork.scheduleIfNeeded(this);
        // Registered here and unregistered in onDestroy.
        registerReceiver(localChangeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        checkServiceVersion();
        // The cloud-storage service: its replies come to incomingMessenger (CloudReplyHandler).
        bindService(new Intent().setClassName(this, "com.teltario.service.cloudstorage.CloudStorageService"),
                cloudServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Compares the cloud service's version with this client's; a missing or mismatched service
     * gets the version checker's dialog, whose OK opens the store (ActionIntentListener).
     */
    void checkServiceVersion() {
        int state = com.teltario.azs.client.versioncheck.VersionChecker.checkVersion(this);
        com.teltario.azs.client.versioncheck.VersionChecker.showUpdateDialog(this, state, new ActionIntentListener(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with this newest intent for later reads.
        setIntent(intent);
        openIntentPath(intent);
    }

    /** A folder handed in by FileOpener (a shortcut or a storage) opens in the file list. */
    private void openIntentPath(Intent intent) {
        String path = intent == null ? null : intent.getStringExtra(FileOpener.EXTRA_PATH);
        // EXTRA_PAGE must be the exact name of a PageType constant, because valueOf throws
        // IllegalArgumentException for any other string.
        if (intent != null && intent.getStringExtra(EXTRA_PAGE) != null) {
            setPageType(PageType.valueOf(intent.getStringExtra(EXTRA_PAGE)), false);
        }
        // A path overrides any EXTRA_PAGE, since it switches to the list page and scans that
        // folder.
        if (path != null) {
            setPageType(PageType.NORMAL_SEARCH, false);
            getFileListFragment().startScanFile(new LocalVFile(path), 1);
        }
    }

    public AppCompatDelegate getDelegate() {
        // Lazy, so calls from the first line of onCreate already get a delegate. The null argument
        // means no AppCompatCallback is given.
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public ActionBarDrawerToggle.Delegate getDrawerToggleDelegate() {
        return getDelegate().getDrawerToggleDelegate();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
        // Runs after the delegate's onPostCreate, once the drawer has restored its open state, so
        // the toggle's indicator matches it.
        drawerToggle.syncState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getDelegate().onStart();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's registration and binding before the super call. Both calls throw
        // IllegalArgumentException if the matching register or bind never happened.
        unregisterReceiver(localChangeReceiver);
        unbindService(cloudServiceConnection);
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_manager_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // invalidateOptionsMenu leads to this method running again, and setPageType calls it on
        // every page change.
        boolean listShown = isFileListPage();
        menu.findItem(R.id.action_sort).setVisible(listShown);
        menu.findItem(R.id.action_show_hidden).setChecked(FileListFragment.sShowHiddenFiles);
        // New folder and paste need a real folder, so they are hidden on a category list and
        // before the file list has a current folder.
        boolean folderShown = listShown && !isCategorySelected() && getFileListFragment().getCurrentFolder() != null;
        menu.findItem(R.id.action_new_folder).setVisible(folderShown);
        menu.findItem(R.id.action_paste).setVisible(folderShown && getFileListFragment().canPaste());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button press to open or close the drawer, so it is checked
        // before the menu items.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        int id = item.getItemId();
        if (id == R.id.action_sort) {
            Bundle args = new Bundle();
            // The stored type defaults to 3. The dialog's index is the type minus one, so type 3
            // opens at index 2, while type 0 or a negative type opens at index 0.
            int sortType = PreferenceManager.getDefaultSharedPreferences(this).getInt(FileSizeFormatter.KEY_SORT_TYPE, 3);
            // The dialog numbers its options as the sort types, without type 1.
            args.putInt("initialValue", sortType > 0 ? sortType - 1 : 0);
            args.putStringArray("options", getResources().getStringArray(R.array.sort_options));
            SortDialogFragment.newInstance(args).show(getFragmentManager(), "SortDialogFragment");
            return true;
        }
        if (id == R.id.action_new_folder) {
            // Id 5 is displayDialog's new-folder case, which opens the rename dialog in folder
            // mode on the current folder.
            displayDialog(5, getFileListFragment().getCurrentFolder());
            return true;
        }
        if (id == R.id.action_paste) {
            getFileListFragment().startPaste();
            return true;
        }
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, FileManagerSettingActivity.class));
            return true;
        }
        if (id == R.id.action_show_hidden) {
            // Flips the shared flag and saves it. Only a list page with a current folder is
            // rescanned at once.
            FileListFragment.sShowHiddenFiles = !FileListFragment.sShowHiddenFiles;
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(PREF_SHOW_HIDDEN_FILES, FileListFragment.sShowHiddenFiles).apply();
            FileListFragment fileList = getFileListFragment();
            if (isFileListPage() && fileList.getCurrentFolder() != null) {
                fileList.startScanFile(fileList.getCurrentFolder(), 1, true);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Back closes the drawer, then goes up a folder, and from a storage's top to the home page. */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeStorageDrawer();
            return;
        }
        if (searchMode) {
            closeSearch(true);
            return;
        }
        // Order matters: the drawer first, then search, then tagged pages such as the recycle bin,
        // which go straight back home.
        if (pageType.getFragmentTag() != null) {
            setPageType(PageType.HOME_PAGE, false);
            return;
        }
        if (isFileListPage()) {
            FileListFragment fileList = getFileListFragment();
            VFile current = fileList.getCurrentFolder();
            // Climbs one level only off a category list, below a storage root and when a parent
            // exists; any case that cannot climb goes home instead of leaving the activity.
            if (current != null && !isCategorySelected() && !isStorageRoot(current) && current.getParentVFile() != null) {
                fileList.startScanFile(current.getParentVFile(), 1);
            } else {
                setPageType(PageType.HOME_PAGE, false);
            }
            return;
        }
        // Only pages that are neither tagged nor list pages, such as the home page, fall through
        // to the default Back handling.
        super.onBackPressed();
    }

    private boolean isStorageRoot(VFile folder) {
        String path = folder.getAbsolutePath();
        // A folder counts as a storage root when resolving its path to a storage gives back the
        // same path.
        return path.equals(StorageAccessManager.getInstance().resolveStoragePath(path));
    }

    private boolean isFileListPage() {
        return pageType == PageType.NORMAL_SEARCH || pageType == PageType.FILE_LIST;
    }

    FileListFragment getFileListFragment() {
        return (FileListFragment) getFragmentManager().findFragmentById(R.id.filelist);
    }

    /**
     * Shows the page: the home page, or the file list for the list pages. Leaving the list ends a
     * selected category.
     */
    public void setPageType(PageType type, boolean animate) {
        // Set first, so that invalidateOptionsMenu at the end rebuilds the menu for the new page.
        pageType = type;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        HomePageFragment homePage = (HomePageFragment) getFragmentManager().findFragmentById(R.id.homepage);
        FileListFragment fileList = getFileListFragment();
        showTaggedPage(transaction, type);
        if (type == PageType.HOME_PAGE) {
            // Going home clears the category, so a later list page is not treated as a category
            // list.
            selectedCategory = -1;
            transaction.show(homePage).hide(fileList);
            setTitle(type.getTitle());
        } else if (type.getFragmentTag() != null) {
            transaction.hide(homePage).hide(fileList);
        } else {
            transaction.hide(homePage).show(fileList);
        }
        // Every switch hides the search results and ends search mode, and setSearchMode turns it
        // back on afterwards when needed.
        transaction.hide(getSearchResultFragment());
        searchMode = false;
        // Allows the switch even after onSaveInstanceState, at the cost that the change is lost if
        // that saved state is restored.
        transaction.commitAllowingStateLoss();
        // Only a resumed home page is refreshed. The commit runs later, so this refresh comes
        // before the page is actually shown.
        if (type == PageType.HOME_PAGE && homePage.isResumed()) {
            homePage.refresh();
        }
        invalidateOptionsMenu();
    }

    /** Shows the page kept under a tag (recycle bin, hidden zone) that type names, and hides the other. */
    private void showTaggedPage(FragmentTransaction transaction, PageType type) {
        // A tagged page is added on its first visit, as a FileOperationFragment for RECYCLE_BIN or
        // a HiddenZoneFragment for HIDDEN_ZONE. Later visits show the existing fragment, and the
        // other page is hidden if it exists.
        for (PageType page : new PageType[] {PageType.RECYCLE_BIN, PageType.HIDDEN_ZONE}) {
            Fragment fragment = getFragmentManager().findFragmentByTag(page.getFragmentTag());
            if (page == type && fragment == null) {
                transaction.add(R.id.main_content, page == PageType.RECYCLE_BIN ? new FileOperationFragment()
                        : new HiddenZoneFragment(), page.getFragmentTag());
            } else if (page == type) {
                transaction.show(fragment);
            } else if (fragment != null) {
                transaction.hide(fragment);
            }
        }
        // Only tagged pages get their title here; setPageType sets the home page's title itself.
        if (type.getFragmentTag() != null) {
            setTitle(type.getTitle());
        }
    }

    public PageType getPageType() {
        return pageType;
    }

    /** Lists the files of a category (FileQueryProvider's category ids) in the file list. */
    public void showCategory(int category) {
        // setPageType clears the category only for HOME_PAGE, so setting it before the FILE_LIST
        // switch keeps it. The static copy is set before the reload.
        selectedCategory = category;
        sQueryCategory = category;
        setPageType(PageType.FILE_LIST, false);
        getFileListFragment().reloadCategoryList(null, true);
    }

    public boolean isCategorySelected() {
        return selectedCategory != -1;
    }

    public int getSelectedCategory() {
        return selectedCategory;
    }

    public void onStorageOpened() {
        // Opening a storage ends any category list before the drawer closes.
        selectedCategory = -1;
        closeStorageDrawer();
    }

    public void updateStoragePath(String path) {
        setPageType(PageType.NORMAL_SEARCH, false);
        // The title is the folder's last name, set after setPageType so that call cannot overwrite
        // it.
        setTitle(new VFile(path).getName());
    }

    public void closeStorageDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    void onNavigationDrawerOpened() {
    }

    void onNavigationDrawerClosed() {
    }

    public boolean isSearchMode() {
        return searchMode;
    }

    /** Leaves search mode for the file list; rescan reloads its folder. */
    public void closeSearch(boolean rescan) {
        // Without search, setSearchMode goes home when the list has no current folder. In that
        // case the null check below also skips the rescan.
        setSearchMode(PageType.NORMAL_SEARCH, false);
        FileListFragment fileList = getFileListFragment();
        if (rescan && fileList.getCurrentFolder() != null) {
            fileList.startScanFile(fileList.getCurrentFolder(), 1);
        }
    }

    /** Shows the page type; search mode shows the search results in place of its list. */
    public void setSearchMode(PageType type, boolean search) {
        // A search left without a folder to go back to ends on the home page.
        setPageType(search || getFileListFragment().getCurrentFolder() != null ? type : PageType.HOME_PAGE, false);
        if (search) {
            // Set after setPageType, because that call always resets searchMode to false.
            searchMode = true;
            // A second transaction swaps the file list for the results, on top of the page
            // setPageType just showed.
            getFragmentManager().beginTransaction().hide(getFileListFragment())
                    .show(getSearchResultFragment()).commitAllowingStateLoss();
        }
    }

    /** Lists the files of the storages whose name holds query, on the search result page. */
    public void startSearch(String query) {
        // The query is kept both in the field that getSearchQuery returns and in the static
        // filter, and both are set before startQuery runs.
        searchQuery = query;
        sQueryFilter = query;
        setSearchMode(PageType.NORMAL_SEARCH, true);
        getSearchResultFragment().showQuery(query);
        getFileListFragment().startQuery();
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public boolean isMoveToDialogShown() {
        return isChoiceDialogShown(false);
    }

    public boolean isCopyToDialogShown() {
        return isChoiceDialogShown(true);
    }

    /** Whether the folder chooser of copy-to (copy) or move-to is shown. */
    private boolean isChoiceDialogShown(boolean copy) {
        // Copy-to and move-to share this tag, and isCopy tells them apart. A hidden dialog, or
        // another kind of dialog under this tag, counts as not shown.
        android.app.Fragment dialog = getFragmentManager().findFragmentByTag("MoveToDialogFragment");
        return dialog instanceof com.teltario.filemanager.dialog.BaseChoiceDialog && dialog.isVisible()
                && ((com.teltario.filemanager.dialog.BaseChoiceDialog) dialog).isCopy() == copy;
    }

    SearchResultFragment getSearchResultFragment() {
        return (SearchResultFragment) getFragmentManager().findFragmentById(R.id.searchlist);
    }

    /** Adds the search item to a page's menu; a submitted query starts the search. */
    MenuItem addSearchItem(Menu menu, MenuInflater inflater, MenuItemCompat.OnActionExpandListener listener) {
        inflater.inflate(R.menu.search_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        MenuItemCompat.setOnActionExpandListener(item, listener);
        ((SearchView) item.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                startSearch(query);
                return true;
            }

            public boolean onQueryTextChange(String text) {
                // Returning false leaves typing to the SearchView's default handling, so only a
                // submit starts a search.
                return false;
            }
        });
        return item;
    }

    public boolean isSortDialogBlocked() {
        // Matches the sort item, which onPrepareOptionsMenu shows only on list pages.
        return !isFileListPage();
    }

    public PasteDialogFragment getPasteDialog() {
        // Null until displayDialog's case 6 creates a dialog, and each later case 6 replaces the
        // kept reference.
        return pasteDialog;
    }

    public Messenger getCloudServiceMessenger() {
        return serviceMessenger;
    }

    /** Where the cloud service sends its replies. */
    public Messenger getCloudReplyMessenger() {
        return incomingMessenger;
    }

    public void updatePropertyDialog(VFile file) {
        // Updates only an info dialog found under its tag; with none, the call does nothing.
        InfoDialogFragment dialog = (InfoDialogFragment) getFragmentManager().findFragmentByTag("InfoDialogFragment");
        if (dialog != null) {
            dialog.update(file);
        }
    }

    /** -1 hides the action bar while the edit mode's bar is shown; other states show it. */
    public void setActionBarState(int state) {
        ActionBar actionBar = getSupportActionBar();
        // Any state other than -1, 0 included, shows the bar, and with no action bar nothing
        // happens.
        if (actionBar != null && state == -1) {
            actionBar.hide();
        } else if (actionBar != null) {
            actionBar.show();
        }
    }

    /** style: a Typeface style (3 bold italic). */
    public void applyTextStyle(TextView view, int style) {
        // Keeps the view's current typeface and changes only its style.
        view.setTypeface(view.getTypeface(), style);
    }

    /**
     * The id picks the dialog, and arg must have the type that case casts to, or a
     * ClassCastException follows. Unknown ids are only logged.
     */
    public void displayDialog(int id, Object arg) {
        switch (id) {
            case 3:
                DeleteDialogFragment.newInstance((VFile[]) arg).show(getFragmentManager(), "DeleteDialogFragment");
                break;
            case 4:
                RenameDialogFragment.newInstance((VFile) arg, false).show(getFragmentManager(), "RenameDialogFragment");
                break;
            case 5:
                RenameDialogFragment.newInstance((VFile) arg, true).show(getFragmentManager(), "NewFolderDialogFragment");
                break;
            case 6:
                // Kept in pasteDialog so that getPasteDialog can reach it while the paste runs.
                pasteDialog = new PasteDialogFragment();
                pasteDialog.show(getFragmentManager(), "PasteDialogFragment");
                break;
            case 7:
                VFileExistDialogFragment.newInstance((FilePair) arg).show(getFragmentManager(), "VFileExistDialogFragment");
                break;
            case 10:
                InfoDialogFragment.newInstance((VFile) arg).show(getFragmentManager(), "InfoDialogFragment");
                break;
            case 8: // compress: the name of the zip
            case 9: // compress: progress
                // id - 8 turns ids 8 and 9 into the compress dialog's modes 0 and 1.
                CompressDialogFragment.newInstance((EditPool) arg, id - 8).show(getFragmentManager(), "CompressDialogFragment");
                break;
            case 15: // extract a zip
                UnZipDialogFragment.newInstance((UnZipInfo) arg).show(getFragmentManager(), "UnZipDialogFragment");
                break;
            case 28: // extract a rar
                UnRarDialogFragment.newInstance((UnZipInfo) arg).show(getFragmentManager(), "UnRarDialogFragment");
                break;
            default:
                Log.w(TAG, "displayDialog: no dialog for id " + id);
        }
    }
}
