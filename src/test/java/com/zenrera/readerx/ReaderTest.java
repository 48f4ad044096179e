/*
 * Runs the app under Robolectric against a local PublisherServer that serves two issues from a
 * temporary folder. It checks the launcher list a refresh fills, the issue screen's button, the
 * stored downloaded flag and the document on disk, then refused, missing and stopped downloads and
 * files of the wrong length. Responses are handled on the main looper, so each test drives it with
 * waitFor.
 */
package com.zenrera.readerx;

import static com.zenrera.readerx.sqlite.AdaptiveBook.DownloadState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.*;

import com.zenrera.readerx.sqlite.AdaptiveBook;
import com.zenrera.readerx.sqlite.DatabaseHandler;
import com.zenrera.readerx.utils.MD5;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

/**
 * The stand-in server's issues: issue i of month i, i * 40000 bytes, print subscribed, issue 1
 * purchased. The list and the database are newest first.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private final IssueApplication mApplication = (IssueApplication) RuntimeEnvironment.getApplication();
    /**
     * The list object the app shows, so every reload appears in it.
     */
    private final List<AdaptiveBook> mBooks = mApplication.mDataProvider.mBooks;
    private File mFolder;
    private PublisherServer mServer;

    @Before
    public void startServer() throws Exception {
        mFolder = Files.createTempDirectory("issues").toFile();
        String books = "";
        for (int i = 1; i <= 2; i++) {
            // %1$d reuses the first argument, i, and %b takes i == 1, so only issue 1 is
            // purchased. Each entry starts with a comma, which substring(1) strips before the
            // array is written.
            books += String.format(",{productID:'%d',productPurchaseID:'issue%1$d',productName:'Issue %1$d',"
                    + "publishingDate:'2026-0%1$d-15 08:00:00',documentURL:'doc%1$d',purchasedProduct:%b,"
                    + "activeWithPrintSubscription:true}", i, i == 1);
            byte[] document = new byte[40000 * i];
            // Random seeded with i gives the same bytes on every run, so the downloaded copy can
            // be compared byte for byte.
            new Random(i).nextBytes(document);
            Files.write(new File(mFolder, "doc" + i).toPath(), document);
        }
        Files.write(new File(mFolder, "issues.json").toPath(), ("[" + books.substring(1) + "]").getBytes());
        mServer = new PublisherServer(mFolder,
                IssueApplication.ServerAllowedUserName, IssueApplication.ServerAllowedUserPassword);
        // Set after the Application has read its URL, so this test's requests go to the local
        // server.
        IssueApplication.ServerDocumentBaseURL = mServer.getBaseURL();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    // Task by task, so that a test can stop a download while it runs.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 10000 rounds of one main-looper task and a 1 ms sleep, which gives the client's
        // worker thread time to run; then the assert fails the test.
        for (int i = 0; i < 10000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(1);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void refresh() throws InterruptedException {
        mApplication.mDataProvider.refreshDataQueueLoader();
        waitFor(() -> mBooks.size() == 2);
    }

    private boolean storedAsDownloaded(int position) {
        return new DatabaseHandler(mApplication).getBooks().get(position).downloadedProduct;
    }

    /**
     * The path the tests expect the app to use: .documents under the files folder, named by the
     * MD5 of the full document URL plus .pdf.
     */
    private File document(AdaptiveBook book) {
        return new File(mApplication.getFilesDir(), ".documents/"
                + MD5.MD5Hash(IssueApplication.ServerDocumentBaseURL + book.documentURL) + ".pdf");
    }

    @Test
    public void start() throws Exception {
        ItemListActivity activity = Robolectric.setupActivity(ItemListActivity.class);
        ListView list = activity.getListView();
        waitFor(() -> list.getChildCount() == 2);
        // Row 0 is issue 2 because the list is newest first; its month follows the 'MMMM yyyy'
        // form of IssueGroupDateFormat.
        assertEquals("Issue 2, February 2026",
                ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("Print subscriber", mBooks.get(0).getStatusLabel().getText().toString());
        TextView status = list.getChildAt(1).findViewById(R.id.status);
        assertEquals("Purchased", status.getText().toString());

        // Position 1 is issue 1, the purchased one, and the started intent carries that position
        // to the screen built next.
        shadowOf(list).performItemClick(1);
        Button button = Robolectric.buildActivity(IssueViewActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get().findViewById(R.id.button);
        assertEquals("Download", button.getText().toString());
        button.performClick();
        // The Delete label appears only when the state is COMPLETE.
        waitFor(() -> button.getText().toString().equals("Delete"));
        assertEquals("Downloaded", status.getText().toString());
        assertEquals(100, (int) mBooks.get(1).getProgress());
        assertArrayEquals(Files.readAllBytes(new File(mFolder, "doc1").toPath()),
                Files.readAllBytes(document(mBooks.get(1)).toPath()));
        assertTrue(storedAsDownloaded(1));
        // registerGaEvent writes its event under this tag, so the first log line records the
        // completed manual download.
        assertTrue(ShadowLog.getLogsForTag("IssueApplication").get(0).msg.contains("completeManualDownload"));

        // Clicking while COMPLETE deletes. The checks that follow run without waitFor, so they
        // expect the delete and the database update to happen at once.
        button.performClick();
        assertEquals("Download", button.getText().toString());
        assertFalse(document(mBooks.get(1)).exists());
        assertFalse(storedAsDownloaded(1));

        // A refresh, as a silent push makes, redraws the list.
        AdaptiveBook shown = mBooks.get(0);
        mApplication.mDataProvider.refreshDataQueueLoader();
        // A new instance at index 0 shows the reload replaced the books, and a set label shows the
        // list drew that book again.
        waitFor(() -> mBooks.get(0) != shown && mBooks.get(0).getStatusLabel() != null);
    }

    @Test
    public void refusalOrStopEndsFailedWithNoFile() throws Exception {
        refresh();
        AdaptiveBook refused = mBooks.get(1);
        AdaptiveBook missing = mBooks.get(0);
        AdaptiveBook stopped = new AdaptiveBook(missing, mApplication);
        // The test relies on the password being read when the download starts, so that only the
        // refused book's request carries the wrong one.
        IssueApplication.ServerAllowedUserPassword = "wrong";
        refused.downloadDocumentStart();
        IssueApplication.ServerAllowedUserPassword = "reader";
        // No file has this name in the folder, so the server answers 404.
        missing.documentURL = "missing";
        missing.downloadDocumentStart();
        waitFor(() -> refused.getDownloadState() == FAILED && missing.getDownloadState() == FAILED);
        stopped.downloadDocumentStart();
        waitFor(() -> stopped.getProgress() > 0); // the file is begun
        // A download stopped after it has begun must still end FAILED and leave no file.
        stopped.downloadDocumentStop();
        for (AdaptiveBook book : new AdaptiveBook[]{refused, missing, stopped}) {
            assertEquals(FAILED, book.getDownloadState());
            assertFalse(document(book).exists());
        }
    }

    @Test
    public void onlyAFileOfTheRightLengthMakesABookDownloaded() throws Exception {
        refresh();
        // Issue 1 gets 40000 bytes, its full size, at the document path without .pdf; issue 2 gets
        // 40000 of its 80000 bytes at the .pdf path.
        Files.write(new File(document(mBooks.get(1)).getPath().replace(".pdf", "")).toPath(), new byte[40000]);
        Files.write(document(mBooks.get(0)).toPath(), new byte[40000]);
        // Fresh AdaptiveBook objects check the disk: the right length gives COMPLETE, the short
        // file gives NOT_STARTED, and the stored flag follows each result.
        assertEquals(COMPLETE, new AdaptiveBook(mBooks.get(1), mApplication).getDownloadState());
        assertEquals(NOT_STARTED, new AdaptiveBook(mBooks.get(0), mApplication).getDownloadState());
        assertTrue(storedAsDownloaded(1));
        assertFalse(storedAsDownloaded(0));
    }
}
