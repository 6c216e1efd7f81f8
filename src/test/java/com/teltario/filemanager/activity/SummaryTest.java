/*
 * Drives the AI summary of a text file from end to end under Robolectric. setUp writes a
 * three-paragraph article into the sample storage and lists its folder. Each test then
 * long-presses the article, picks the summary action, answers the consent page and picks the first
 * model in the chooser. The helpers must run in that order, because each one takes the activity
 * intent that the step before it started from the application's shadow. Results are checked on the
 * summary page's views and in the summary database, which is read and cleared on a worker thread
 * and lasts for the whole process, so tearDown empties it.
 */
package com.teltario.filemanager.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.teltario.filemanager.Launcher;
import com.teltario.filemanager.R;
import com.teltario.filemanager.room.SummaryDatabase;
import com.teltario.filemanager.room.SummaryEntity;
import com.teltario.filemanager.service.TextExtractService;
import com.teltario.filemanager.utility.VFile;
import com.teltario.stub.ChatBotStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import u3.IntentUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The AI summary from the file list: consent, model choice, the bound model stand-in, the stored summary, cancel. */
@RunWith(RobolectricTestRunner.class)
public class SummaryTest {
    /**
     * Three paragraphs separated by blank lines. The cancel test expects a progress maximum of 2
     * for this text, and the first test expects the first paragraph's two sentences as the
     * summary.
     */
    private static final String ARTICLE = "Rivers shape the land they cross. They carry sand to the sea.\n\n"
            + "Floods renew the soil of the plains. Farmers have long lived by them.\n\n"
            + "Dams now hold much of that water back. The deltas shrink as a result.";

    /**
     * Set fresh by setUp before each test and shared by the helpers below.
     */
    private Application app;
    private File article;
    private Activity launcher;
    private FileListFragment list;

    /**
     * The order matters: the article is written before the launch and before the scan of its
     * folder, so the list that waitForList settles on already holds it. FileOutputStream replaces
     * any earlier content of the file.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File storage = Environment.getExternalStorageDirectory();
        Launcher.makeSampleFiles(storage);
        article = new File(storage, "Documents/rivers.txt");
        try (FileOutputStream out = new FileOutputStream(article)) {
            out.write(ARTICLE.getBytes(StandardCharsets.UTF_8));
        }
        launcher = Launcher.launch(storage);
        // The file list fragment is found through the platform fragment manager by its layout id;
        // the later helpers read its adapter and its action mode.
        list = (FileListFragment) launcher.getFragmentManager().findFragmentById(R.id.filelist);
        ((FileManagerActivity) launcher).updateStoragePath(storage.getAbsolutePath());
        // Scans only the article's parent folder, Documents, so that the adapter lists rivers.txt
        // for openSummaryPage to find.
        list.startScanFile(new VFile(article.getParentFile()), 1);
        Launcher.waitForList(launcher);
    }

    @After
    public void tearDown() throws Exception {
        // Only two tests set the round property; clearing it keeps their value from leaking into
        // the next test.
        System.clearProperty("chatbot.round.ms");
        // The database is one for the process, as the app has it: each test starts from no summary.
        Executors.newSingleThreadExecutor().submit(() -> SummaryDatabase.getInstance().clearAllTables()).get();
    }

    /**
     * Advances the main looper's clock by 10 ms and runs the tasks that fall due, so posted UI
     * work and short delays take effect.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * Polls the condition up to 1000 times, each time running 10 ms of main-looper time and
     * sleeping 10 ms of real time so background threads can progress, which allows roughly ten
     * seconds or more. The final assertTrue turns a timeout into a test failure instead of a
     * silent pass.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** Selects the article in the file list and picks the AI summary: the summary page opens. */
    private ActivityController<SummaryActivity> openSummaryPage() throws Exception {
        AbsListView view = list.getVisibleAbsListView();
        // Finds the article's index in the adapter by VFile equality; if the article were not
        // listed, indexOf would give -1.
        int position = java.util.Arrays.asList(list.getFileAdapter().getFiles()).indexOf(new VFile(article));
        // Calling the long-click listener directly, with a null row view, starts the list's action
        // mode with that row selected.
        view.getOnItemLongClickListener().onItemLongClick(view, null, position, position);
        idle();
        // The summary action must be visible for a single text file; performIdentifierAction then
        // runs it as a menu tap would.
        assertTrue(list.actionMode.getMenu().findItem(R.id.summary_action).isVisible());
        list.actionMode.getMenu().performIdentifierAction(R.id.summary_action, 0);
        // getNextStartedActivity removes the intent from the application's queue, so the next
        // started activity seen afterwards is one the summary page starts.
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(SummaryActivity.class.getName(), page.getComponent().getClassName());
        // setup takes the page through create, start and resume, as the system would after the
        // intent.
        ActivityController<SummaryActivity> controller = Robolectric.buildActivity(SummaryActivity.class, page).setup();
        // Peeks instead of taking, which leaves the consent page's intent in the queue for
        // answerConsent to consume.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return controller;
    }

    /** The consent page that the summary page opened: the box ticked (or not), then agree or disagree. */
    private void answerConsent(boolean agree) {
        Intent consent = shadowOf(app).getNextStartedActivity();
        assertEquals(AiSummaryPersonalPrivacyActivity.class.getName(), consent.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(AiSummaryPersonalPrivacyActivity.class, consent).setup().get();
        idle();
        // The agree button starts disabled, so agreeing needs the checkbox click first; the idle
        // in between lets the click's effect reach the button.
        assertFalse(page.findViewById(R.id.button_agree).isEnabled());
        if (agree) {
            page.findViewById(android.R.id.checkbox).performClick();
            idle();
            page.findViewById(R.id.button_agree).performClick();
        } else {
            page.findViewById(R.id.button_disagree).performClick();
        }
        // Either answer finishes the consent page.
        assertTrue(page.isFinishing());
    }

    private void chooseModelOnDevice(ActivityController<SummaryActivity> page) throws Exception {
        // Pausing and resuming the page mimics the return from the consent page; only after that
        // does the model chooser tagged summary_model appear.
        page.pause().resume();
        waitFor(() -> page.get().getSupportFragmentManager().findFragmentByTag("summary_model") != null);
        DialogFragment chooser = (DialogFragment) page.get().getSupportFragmentManager().findFragmentByTag("summary_model");
        ListView models = ((AlertDialog) chooser.getDialog()).getListView();
        // Clicks the first row of the chooser's list, passing a newly built row view as the
        // clicked child.
        models.performItemClick(models.getAdapter().getView(0, null, models), 0, 0);
        idle();
    }

    /**
     * Looks up the record for the article's absolute path on a worker thread and waits for the
     * answer. A null result means no summary is stored, which the tests expect after a refusal or
     * a cancel.
     */
    private SummaryEntity stored() throws Exception {
        return Executors.newSingleThreadExecutor().submit(() ->
                SummaryDatabase.getInstance().getSummaryDao().find(article.getAbsolutePath())).get();
    }

    @Test
    public void textFileIsSummarisedByTheBoundModelStoredAndShown() throws Exception {
        // Rounds of 20 ms here, against 60000 in the cancel test, where a round must still be
        // running when cancel is clicked.
        System.setProperty("chatbot.round.ms", "20");
        ActivityController<SummaryActivity> page = openSummaryPage();
        answerConsent(true);
        chooseModelOnDevice(page);

        final TextView text = page.get().findViewById(R.id.summary_text);
        final String summary = "Rivers shape the land they cross. They carry sand to the sea.";
        // The expected summary is the article's first paragraph. Polling the text view allows for
        // the model's rounds finishing later than the page's setup.
        waitFor(() -> summary.equals(text.getText().toString()));
        waitFor(() -> page.get().findViewById(R.id.summary_done).isShown());
        assertEquals(app.getString(R.string.summary_generated), ((TextView) page.get().findViewById(R.id.summary_title)).getText().toString());
        assertEquals("rivers.txt", ((TextView) page.get().findViewById(R.id.summary_top_title)).getText().toString());

        SummaryEntity entity = stored();
        // A finished summary has no session id, whereas the cancel test sees one while the model
        // is still working.
        assertNull(entity.sessionId);
        // The summary text is kept in a file whose path the record holds, not in the record
        // itself.
        assertEquals(summary, new String(Files.readAllBytes(new File(entity.summarizedFilePath).toPath()), StandardCharsets.UTF_8));

        // Opened again, the page shows the stored summary.
        page.pause().stop().destroy();
        // A fresh page given only the file path, with no consent or model step, must show the
        // stored text.
        ActivityController<SummaryActivity> again = Robolectric.buildActivity(SummaryActivity.class,
                new Intent(app, SummaryActivity.class).putExtra(SummaryActivity.EXTRA_FILE_PATH, article.getAbsolutePath())).setup();
        final TextView shown = again.get().findViewById(R.id.summary_text);
        waitFor(() -> summary.equals(shown.getText().toString()));
    }

    @Test
    public void withoutConsentNothingIsSummarised() throws Exception {
        ActivityController<SummaryActivity> page = openSummaryPage();
        answerConsent(false);
        // The resume after the refusal is when the page acts on the answer and finishes.
        page.pause().resume();
        waitFor(() -> page.get().isFinishing());
        // no text extraction started (the cloud service, running since the start, binds its token service)
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            // Each started service is drained from the queue, and the text extraction service must
            // not be among them.
            assertNotEquals(TextExtractService.class.getName(), started.getComponent().getClassName());
        }
        // No summary record exists for the article.
        assertNull(stored());
    }

    @Test
    public void withoutTheChatBotAppTheSummaryPauses() throws Exception {
        // Binding to the chat bot package's component now fails, so the summary cannot reach the
        // model.
        shadowOf(app).declareComponentUnbindable(new ComponentName(IntentUtils.CHAT_BOT_PACKAGE, ChatBotStandIn.class.getName()));
        ActivityController<SummaryActivity> page = openSummaryPage();
        answerConsent(true);
        chooseModelOnDevice(page);

        final TextView title = page.get().findViewById(R.id.summary_title);
        // Without the model, the title turns to the paused text and the primary button is offered.
        waitFor(() -> app.getString(R.string.summary_paused_title).equals(title.getText().toString()));
        assertTrue(page.get().findViewById(R.id.summary_primary_button).isShown());
    }

    @Test
    public void cancelStopsTheModelAndDropsTheSession() throws Exception {
        // A 60-second round keeps the first round running for the rest of the test.
        System.setProperty("chatbot.round.ms", "60000");
        ActivityController<SummaryActivity> page = openSummaryPage();
        answerConsent(true);
        chooseModelOnDevice(page);
        // The model works on the first of the article's two rounds (two paragraphs each).
        final ProgressBar progress = page.get().findViewById(R.id.summary_progress);
        // A progress maximum of 2 means the article was split into two rounds; waiting until the
        // bar is shown places the click inside a running round.
        waitFor(() -> progress.getMax() == 2 && progress.isShown());
        // While a run is in progress, the record already exists and carries a session id.
        assertTrue(stored().sessionId != null);
        assertTrue(page.get().findViewById(R.id.summary_cancel_button).isShown());

        page.get().findViewById(R.id.summary_cancel_button).performClick();
        waitFor(() -> page.get().isFinishing());
        // Cancelling finishes the page and also deletes the stored record, so a later open has
        // nothing to show.
        waitFor(() -> stored() == null);
        // No partial summary text was put on screen.
        assertEquals("", ((TextView) page.get().findViewById(R.id.summary_text)).getText().toString());
    }
}
