package com.netease.LSMediaCapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;

import app.audio.db.DbHelper;
import app.server.BackEnd;

import com.netease.vcloud.video.AbstractLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class lsLogUtilTest {

    static BackEnd backEnd;
    Context context;
    File dir;
    /**
     * The same instance serves every test, so release() has to shut it down and wait before the
     * next test starts.
     */
    lsLogUtil log = lsLogUtil.instance();

    @BeforeClass
    public static void startBackEnd() throws Exception {
        backEnd = BackEnd.start();
    }

    @AfterClass
    public static void stopBackEnd() {
        BackEnd.stop();
    }

    @Before
    public void setUp() {
        backEnd.clear();
        context = RuntimeEnvironment.getApplication();
        dir = new File(context.getFilesDir(), "logs");
        dir.mkdirs();
    }

    @After
    public void release() throws Exception {
        log.unInit();
        // The tests poll for mDbHelper to become null because unInit finishes it off the calling
        // thread.
        waitFor(() -> log.mDbHelper == null);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is polled at most 100 times, 50 ms apart (about 5 s), and then asserted,
        // so a condition that never comes true fails the test instead of hanging it.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    JSONObject upload() throws Exception {
        return new JSONObject().put("url", backEnd.baseUrl() + "/log");
    }

    File dated(long ageMillis) throws Exception {
        // This builds the name the logger itself uses: FILE_TAG, then the date, then ".log". The
        // age check works from that date.
        File file = new File(dir, lsLogUtil.FILE_TAG + log.formatter_file_name.format(new Date(System.currentTimeMillis() - ageMillis)) + ".log");
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void linesGoToTheFileOnlyOnceStarted() throws Exception {
        log.i("lsTest", "before start");
        // Before init there is no file writer, so the line only reaches logcat, as the check
        // further down shows.
        assertNull(log.writer);

        log.init(context, dir.getPath(), new JSONObject());
        AbstractLog.init(log);
        log.i("lsTest", "info line");
        log.w("lsTest", "warn line", new IllegalStateException("boom"));
        AbstractLog.e("lsVideo", "video line");

        String name = new File(log.mCurrentFileName).getName();
        assertTrue(name.startsWith("NeteaseLiveStream") && name.endsWith(".log"));
        // "NeteaseLiveStream" is 17 characters long. Everything after it up to ".log" must parse
        // with formatter_file_name, otherwise this line throws.
        log.formatter_file_name.parse(name.substring(17, name.indexOf(".log")));
        String text = new String(Files.readAllBytes(new File(log.mCurrentFileName).toPath()));
        assertFalse(text.contains("before start"));
        assertTrue(text.matches("(?s).*I/lsTest: info line\n.*W/lsTest: warn line\njava.lang.IllegalStateException: boom.*E/lsVideo: video line\n.*"));
        List<ShadowLog.LogItem> logcat = ShadowLog.getLogsForTag("lsTest");
        assertEquals("before start", logcat.get(0).msg);
    }

    @Test
    public void startDeletesFilesOverSevenDaysOldByTheDateInTheirName() throws Exception {
        long day = 24 * 60 * 60 * 1000L;
        // One minute on either side of seven days, so the cutoff counts from the current time.
        File old = dated(7 * day + 60_000);
        File recent = dated(7 * day - 60_000);
        // The undated file has the tag but no date that parses, and the other file lacks the tag
        // entirely. Both must survive.
        File undated = new File(dir, "NeteaseLiveStream-notes.log");
        File other = new File(dir, "notes.txt");
        assertTrue(undated.createNewFile() && other.createNewFile());

        log.init(context, dir.getPath(), new JSONObject());

        waitFor(() -> !old.exists());
        // This gives the deletion pass time to reach the remaining files before the test checks
        // they are still there.
        Thread.sleep(200);
        assertTrue(recent.exists() && undated.exists() && other.exists());
    }

    @Test
    public void startSendsTheLogsThatEarlierRunsLeftAndDropsThoseWhoseFileIsGone() throws Exception {
        log.init(context, dir.getPath(), upload());
        log.i("lsTest", "run A");
        // Run A's record stays, but its file is removed, so a later start has to drop that record
        // rather than send it.
        new File(log.mCurrentFileName).delete();
        // More than a second goes by, so the next run's time-stamped file gets a name of its own.
        Thread.sleep(1100);
        log.init(context, dir.getPath(), upload());
        log.i("lsTest", "run B");
        Thread.sleep(1100);
        log.init(context, dir.getPath(), upload());

        // Only run B's file gets sent. Run A's file is gone, and the current run's file is never
        // sent.
        waitFor(() -> backEnd.received("/log").size() == 1);
        assertTrue(backEnd.received("/log").get(0).body.contains("I/lsTest: run B"));
        waitFor(() -> DatabaseUtils.queryNumEntries(log.mDbHelper.database, DbHelper.TABLE) == 1);
    }

    @Test
    public void releaseSendsTheCurrentLogOnlyWithAUrlAndClosesTheDatabase() throws Exception {
        log.init(context, dir.getPath(), new JSONObject());
        log.i("lsTest", "no url");
        DbHelper dbHelper = log.mDbHelper;
        log.unInit();
        waitFor(() -> log.mDbHelper == null);
        // unInit also closes the helper's database and clears its reference.
        assertNull(dbHelper.database);
        assertTrue(backEnd.received.isEmpty());

        Thread.sleep(1100);
        log.init(context, dir.getPath(), upload());
        log.i("lsTest", "released line");
        log.unInit();
        waitFor(() -> log.mDbHelper == null);
        // The first run's record has no url, so the second start sent it nowhere.
        assertEquals(1, backEnd.received("/log").size());
        assertTrue(backEnd.received("/log").get(0).body.contains("I/lsTest: released line"));
    }
}
