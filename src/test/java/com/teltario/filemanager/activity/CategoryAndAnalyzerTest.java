/*
 * Robolectric tests for the home page's category counts and lists, and for the storage analyzer's
 * cards, its file list by size, its duplicate groups and its image thumbnails. Fixtures are made
 * on emulated storage by write, which writes text and backdates the modification time, and by
 * sparse, which only sets a length. This lets a 150 MB file count as large without writing that
 * much data. Views are reached by their tags. CloudHarness.waitFor pumps the main looper for up to
 * 30 s while the scans finish. The analyzer and the duplicate screens are built from the intents
 * that the previous screen starts.
 */
package com.teltario.filemanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.filemanager.Launcher;
import com.teltario.filemanager.R;
import com.teltario.filemanager.paste.EditState;
import com.teltario.filemanager.provider.DuplicateFileProvider;
import com.teltario.filemanager.provider.FileQueryProvider;
import com.teltario.filemanager.utility.VFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.teltario.filemanager.activity.CloudHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home page's categories and the storage analyzer, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class CategoryAndAnalyzerTest {
    /**
     * 1,048,576 bytes, so 150 * MB is 157,286,400.
     */
    private static final long MB = 1024L * 1024L;
    private File storage;

    @Before
    public void setUp() throws Exception {
        storage = Environment.getExternalStorageDirectory();
        Launcher.makeSampleFiles(storage);
    }

    /**
     * Creates the parent folders first; the age in days becomes milliseconds, e.g. 10 days gives
     * 864,000,000 ms before now.
     */
    static void write(File file, String text, long daysAgo) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        file.setLastModified(System.currentTimeMillis() - daysAgo * 24 * 3600 * 1000L);
    }

    /** A file of the given length that takes no disk space. */
    static void sparse(File file, long length, long daysAgo) throws Exception {
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength extends the file without writing data, yet its reported length is the full
            // value, which the size checks see.
            out.setLength(length);
        }
        file.setLastModified(System.currentTimeMillis() - daysAgo * 24 * 3600 * 1000L);
    }

    private static List<String> listed(Activity activity) throws Exception {
        // Waits for the loader first, so the rows read are the category's and not the previous
        // list's.
        Launcher.waitForList(activity);
        ListAdapter adapter = ((FileListFragment) activity.getFragmentManager().findFragmentById(R.id.filelist)).getListAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((VFile) adapter.getItem(i)).getName());
        }
        return names;
    }

    private static void clickCategory(Activity activity, int category) {
        // Category views carry Integer tags, and findViewWithTag compares with equals, so the
        // boxed id matches.
        activity.findViewById(R.id.tablelayout).findViewWithTag(Integer.valueOf(category)).performClick();
    }

    private static String cardSize(Activity analyzer, int card) {
        return ((TextView) analyzer.findViewById(card).findViewById(R.id.analyzer_card_size)).getText().toString();
    }

    /** The analyzer's list of files by size, once it is shown and has rows. */
    private static ListView listedFiles(Activity analyzer) throws Exception {
        // Requires both the view and at least one row, since the list view exists before the scan
        // fills it.
        waitFor(() -> analyzer.findViewById(R.id.analyzer_allfiles_list) != null
                && ((ListView) analyzer.findViewById(R.id.analyzer_allfiles_list)).getCount() > 0);
        return (ListView) analyzer.findViewById(R.id.analyzer_allfiles_list);
    }

    @Test
    public void homePageCategoriesListTheirFiles() throws Exception {
        // Backdates the sample documents so that only today.txt falls among the recent files.
        for (File old : new File(storage, "Documents").listFiles()) {
            old.setLastModified(System.currentTimeMillis() - 10 * 24 * 3600 * 1000L);
        }
        write(new File(storage, "Documents/budget.xlsx"), "sheet", 10);
        write(new File(storage, "Documents/zeta.doc"), "letter", 10);
        write(new File(storage, "Movies/clip.mp4"), "video", 10);
        // The only file large enough for the large-file category; clip.mp4 is a few bytes.
        sparse(new File(storage, "Movies/film.mkv"), 150 * MB, 10);
        new File(storage, "Pictures/holiday.jpg").setLastModified(System.currentTimeMillis() - 10 * 24 * 3600 * 1000L);
        new File(storage, "Music/song.mp3").setLastModified(System.currentTimeMillis() - 10 * 24 * 3600 * 1000L);
        new File(storage, "readme.txt").setLastModified(System.currentTimeMillis() - 10 * 24 * 3600 * 1000L);
        write(new File(storage, "Download/today.txt"), "new", 0);
        // An installed game: declared in its manifest as one.
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.racer";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.category = ApplicationInfo.CATEGORY_GAME;
        game.applicationInfo.nonLocalizedLabel = "Racer";
        // Registers the package with the shadow package manager, where the game category can find
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);

        Activity activity = Launcher.launch(storage);
        TextView large = (TextView) activity.findViewById(R.id.tablelayout).findViewWithTag("category_count_6");
        // Counts fill in asynchronously, so the test waits for non-empty text.
        waitFor(() -> large.getText().length() > 0);
        assertEquals("1 files", large.getText().toString());

        clickCategory(activity, FileQueryProvider.CATEGORY_DOCUMENT);
        // Grouped: Excel, PDF, text, Word.
        assertEquals(Arrays.asList("budget.xlsx", "report.pdf", "notes.txt", "readme.txt", "today.txt", "zeta.doc"), listed(activity));
        clickCategory(activity, FileQueryProvider.CATEGORY_VIDEO);
        assertEquals(Arrays.asList("clip.mp4", "film.mkv"), listed(activity));
        clickCategory(activity, FileQueryProvider.CATEGORY_LARGE_FILE);
        assertEquals(Arrays.asList("film.mkv"), listed(activity));
        clickCategory(activity, FileQueryProvider.CATEGORY_RECENT);
        // Only today.txt was written with an age of zero days; everything else is 10 days old.
        assertEquals(Arrays.asList("today.txt"), listed(activity));
        clickCategory(activity, FileQueryProvider.CATEGORY_GAME);
        // An app is listed by its label, not its package name.
        assertEquals(Arrays.asList("Racer"), listed(activity));
    }

    @Test
    public void aFileOfACategoryOpenedFromTheHomePageIsChecked() throws Exception {
        Activity activity = Launcher.launch(storage);
        clickCategory(activity, FileQueryProvider.CATEGORY_DOCUMENT);
        int row = listed(activity).indexOf("readme.txt");
        // No folder was opened before: the category's list has no current folder.
        FileListFragment list = (FileListFragment) activity.getFragmentManager().findFragmentById(R.id.filelist);
        AbsListView view = list.getVisibleAbsListView();
        // With no folder opened earlier, a long click on a category row still enters edit mode.
        view.getOnItemLongClickListener().onItemLongClick(view, null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isInEditMode());
        assertEquals("1 selected", list.actionBarTitle.getText().toString());
    }

    @Test
    public void analyzerShowsSizesAndDeletesDuplicates() throws Exception {
        // Both copies are 18 bytes, so the duplicate card shows the one extra copy: 18.0 B.
        write(new File(storage, "Download/photo.jpg"), "same picture bytes", 10);
        write(new File(storage, "Pictures/photo copy.jpg"), "same picture bytes", 10);
        // other.jpg is 19 bytes, a different size, so it is never compared as a duplicate.
        write(new File(storage, "Pictures/other.jpg"), "other picture bytes", 10);
        sparse(new File(storage, "Movies/film.mkv"), 150 * MB, 10);
        StorageAnalyzerActivity analyzer = openAnalyzer();
        assertEquals("150.0 MB", cardSize(analyzer, R.id.analyzer_large_card));
        assertEquals("18.0 B", cardSize(analyzer, R.id.analyzer_dup_card));
        // The small sample files add too little to change 150.0 MB at one decimal.
        assertTrue(((TextView) analyzer.findViewById(R.id.analyzer_storage_used)).getText().toString().startsWith("Files take 150.0 MB"));

        // The large files' list: one file, 100% of what is listed; it is deleted from there.
        ((android.view.ViewGroup) analyzer.findViewById(R.id.analyzer_large_card)).getChildAt(0).performClick();
        ListView list = listedFiles(analyzer);
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The film is the only listed file, so it takes 100% of the listed total.
        assertEquals("100.0%", ((TextView) row.findViewById(R.id.analyser_allfiles_list_item_percentage)).getText().toString());
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        ((androidx.appcompat.widget.Toolbar) analyzer.findViewById(R.id.analyzer_toolbar)).getMenu().performIdentifierAction(R.id.delete_action, 0);
        // Deletion runs in the background; the static EditState.inProgress flag turns false when
        // it ends.
        waitFor(() -> !EditState.inProgress);
        assertFalse(new File(storage, "Movies/film.mkv").exists());
        // The list drops the deleted row without being reopened.
        assertEquals(0, list.getCount());

        // The duplicates: one group of two; deleting the copy leaves none.
        ((android.view.ViewGroup) analyzer.findViewById(R.id.analyzer_dup_card)).getChildAt(0).performClick();
        // The duplicate screen is built from the intent that the card's click started.
        AnalyzerDupFilesActivity dup = Robolectric.buildActivity(AnalyzerDupFilesActivity.class,
                shadowOf(analyzer).getNextStartedActivity()).setup().get();
        waitFor(() -> !dup.isLoading());
        ExpandableListView groups = (ExpandableListView) dup.findViewById(R.id.dupfiles_list);
        assertEquals(1, dup.adapter.getGroupCount());
        assertEquals(2, dup.adapter.getChildrenCount(0));
        // The order of children within a group is not fixed, so the copy's index is looked up.
        int copy = dup.adapter.getChildFile(0, 0).getName().equals("photo copy.jpg") ? 0 : 1;
        // Expandable lists click by flat position, converted from the packed group and child
        // position.
        groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, copy)), 0);
        shadowOf(dup).clickMenuItem(R.id.delete_action);
        waitFor(() -> !dup.isLoading());
        assertFalse(new File(storage, "Pictures/photo copy.jpg").exists());
        // Only the checked copy goes; the other file of the group stays.
        assertTrue(new File(storage, "Download/photo.jpg").exists());
        assertEquals(0, dup.adapter.getGroupCount());
    }

    private StorageAnalyzerActivity openAnalyzer() throws Exception {
        Activity home = Launcher.launch(storage);
        // The analyzer is reached through the home page's tool view tagged 1003.
        home.findViewById(R.id.tool_table).findViewWithTag(Integer.valueOf(1003)).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        StorageAnalyzerActivity analyzer = Robolectric.buildActivity(StorageAnalyzerActivity.class, intent).setup().get();
        // The scan shown, and the sizes of the cards that the checks read.
        waitFor(() -> !analyzer.isAnalyzing && cardSize(analyzer, R.id.analyzer_large_card).length() > 0
                && cardSize(analyzer, R.id.analyzer_dup_card).length() > 0);
        return analyzer;
    }

    @Test
    public void analyzerListShowsAnImageAsASmallCopyOfItself() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(storage, "Pictures/wide.png"))) {
            // A 200 by 100 PNG, so the thumbnail's width of 100 shows it was scaled.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StorageAnalyzerActivity analyzer = openAnalyzer();
        ((android.view.ViewGroup) analyzer.findViewById(R.id.analyzer_recent_card)).getChildAt(0).performClick();
        ListView list = listedFiles(analyzer);
        int row = 0;
        // Scans the rows for the image; if it is absent, the loop runs past the adapter's end and
        // throws.
        while (!((VFile) list.getAdapter().getItem(row)).getName().equals("wide.png")) {
            row++;
        }
        ImageView icon = (ImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.analyser_allfiles_list_item_icon);
        // The thumbnail is set as the icon's background only once its decoding ends.
        waitFor(() -> icon.getBackground() instanceof BitmapDrawable);
        // Decoded on the decode thread at half its size, to at most 96 pixels a side.
        assertEquals(100, ((BitmapDrawable) icon.getBackground()).getBitmap().getWidth());
    }

    @Test
    public void duplicatesAreSameSizeAndSameBytesNotEmptyNotHidden() throws Exception {
        // Includes a subfolder, so the scan must descend to find sub/b.txt.
        File dir = new File(storage, "dups");
        write(new File(dir, "a.txt"), "abcd", 1);
        write(new File(dir, "sub/b.txt"), "abcd", 1);
        write(new File(dir, "c.txt"), "abcd", 1);
        write(new File(dir, "d.txt"), "abce", 1);      // same size, other bytes
        write(new File(dir, "e.txt"), "", 1);
        write(new File(dir, "f.txt"), "", 1);          // empty files are no duplicates
        write(new File(dir, ".g.txt"), "abce", 1);     // hidden
        DuplicateFileProvider provider = new DuplicateFileProvider(RuntimeEnvironment.getApplication());
        // a, sub/b and c form the only group of three; d differs in bytes, e and f are empty, and
        // .g is hidden.
        List<List<VFile>> groups = provider.getDuplicateGroups(dir.getPath());
        assertEquals(1, groups.size());
        assertEquals(3, groups.get(0).size());
        // Two copies beyond the first, of 4 bytes each.
        assertEquals(8, provider.getDuplicateSize(dir.getPath()));
    }
}
