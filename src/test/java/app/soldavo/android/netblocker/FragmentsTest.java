/*
 * Robolectric tests of the library pieces, each called the way its callers use it.
 * StopWorkRunnable runs on an in-memory WorkDatabase with a Processor that can be made to fail.
 * The other tests cover WakeLockFactory's tagging and tracking, a themed color state list,
 * StorageStats free space, AdDestroyer, SourceProvider over each source kind, and UploadCallback
 * forwarding to an UploadService.
 */
package app.soldavo.android.netblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import androidx.work.WorkInfo;
import androidx.work.impl.WorkDatabase;
import app.upload.SourceProvider;
import app.upload.UploadCallback;
import app.upload.UploadParams;
import com.google.android.gms.internal.ads.g2_2;
import common.CursorSource;
import common.PathSource;
import common.ResultHolder;
import common.UploadService;
import compat.resources.ThemedColorResources;
import defaults.DefaultValues;
import androidx.work.impl.model.WorkSpecDaoImpl;
import norrelia.AdDestroyer;
import norrelia.StorageStats;
import registry.Registry;
import thumbnails.ThumbnailSpec;
import work.runner.StopWorkRunnable;
import work.runner.WakeLockFactory;
import androidx.work.impl.Processor;
import androidx.work.impl.WorkManagerImpl;

/** The library fragments' public calls, each as its callers use it. */
@RunWith(RobolectricTestRunner.class)
public class FragmentsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void stopWorkRunnableStopsRunningWorkOnlyAndRollsBackOnFailure() throws Exception {
        // The database lives only in memory. The test reads state 1 back as RUNNING and state 2 as
        // SUCCEEDED, so "run" and "fail" start running and "done" has finished.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        WorkDatabase workDatabase = new WorkDatabase(db);
        for (String[] row : new String[][]{{"run", "1"}, {"done", "2"}, {"fail", "1"}}) {
            ContentValues values = new ContentValues();
            values.put("id", row[0]);
            values.put("state", Integer.parseInt(row[1]));
            db.insert("WorkSpec", null, values);
        }
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch interrupted = new CountDownLatch(1);
        // Throwing for "fail" makes the stop fail partway, which drives the rollback path checked
        // at the end.
        Processor processor = new Processor() {
            @Override
            public synchronized boolean stopWork(String id) {
                if (id.equals("fail")) {
                    throw new IllegalStateException("processor gone");
                }
                return super.stopWork(id);
            }
        };
        // The work signals that it started, then sleeps for a minute. Only an interrupt counts
        // down the second latch, which proves the stop reached the thread.
        processor.startWork("run", new Runnable() {
            @Override
            public void run() {
                try {
                    started.countDown();
                    Thread.sleep(60_000);
                } catch (InterruptedException e) {
                    interrupted.countDown();
                }
            }
        });
        WorkManagerImpl impl = new WorkManagerImpl(workDatabase, processor);
        WorkSpecDaoImpl dao = (WorkSpecDaoImpl) workDatabase.workSpecDao();

        // Waiting for the work to run first means the stop meets running work and not work still
        // queued.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        new StopWorkRunnable(impl, "run").run();
        // Stopping running work puts its row back to ENQUEUED.
        assertEquals(WorkInfo.State.ENQUEUED, dao.getState("run"));
        assertTrue("running work interrupted", interrupted.await(5, TimeUnit.SECONDS));

        // Work that already succeeded keeps its state, so only running work is changed.
        new StopWorkRunnable(impl, "done").run();
        assertEquals(WorkInfo.State.SUCCEEDED, dao.getState("done"));

        try {
            new StopWorkRunnable(impl, "fail").run();
            fail();
        } catch (IllegalStateException expected) {
            // The processor's exception reaches the caller, the row keeps RUNNING, and the
            // transaction is closed again, as the assertion after the catch checks.
            assertEquals(WorkInfo.State.RUNNING, dao.getState("fail"));
        }
        assertFalse(db.inTransaction());
    }

    @Test
    public void wakeLockFactoryGivesTaggedPartialLockAndTracksIt() {
        // The lock is created through PowerManager, so the shadow reports it as the latest wake
        // lock. It is kept in heldWakeLocks under the tag with a "WorkManager: " prefix, uses the
        // partial flag, and is not yet acquired.
        PowerManager.WakeLock lock = WakeLockFactory.newWakeLock(context, "ProcessorForegroundLck");
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());
        assertEquals("WorkManager: ProcessorForegroundLck", WakeLockFactory.heldWakeLocks.get(lock));
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.<Integer>getField(lock, "mFlags"));
        assertFalse(lock.isHeld());
        lock.acquire();
        assertTrue(lock.isHeld());
        lock.release();
    }

    @Test
    public void themedColorStateListHasTheColourOfEachState() {
        // Each state array is matched against the list's entries in order. Enabled and focused,
        // the same plus pressed, and an empty set each pick a different color, and the default
        // color equals the enabled one.
        ColorStateList list = ThemedColorResources.getColorStateList(context, android.R.color.primary_text_dark);
        int[] enabled = {android.R.attr.state_enabled, android.R.attr.state_window_focused};
        int[] pressed = {android.R.attr.state_enabled, android.R.attr.state_window_focused, android.R.attr.state_pressed};
        assertEquals(0xFFFFFFFF, list.getColorForState(enabled, 0));
        assertEquals(0xFF000000, list.getColorForState(pressed, 0));
        assertEquals(0x80FFFFFF, list.getColorForState(new int[0], 0));
        assertEquals(0xFFFFFFFF, list.getDefaultColor());
    }

    @Test
    public void storageStatsReportsFreeDataSpaceInKib() {
        // The last argument sets 3 available blocks, so free space is 3 times BLOCK_SIZE bytes
        // divided by 1024. For example, 4096-byte blocks give 12 KiB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 3);
        assertEquals(3L * ShadowStatFs.BLOCK_SIZE / 1024, new StorageStats().getAvailableStorageKb());
    }

    @Test
    public void adDestroyerDestroysLoadedAdAndIgnoresFailure() {
        final int[] destroyed = {0};
        AdDestroyer callback = new AdDestroyer(0);
        // A failure destroys nothing; only the loaded object passed to onSuccess gets destroy,
        // exactly once.
        callback.onFailure(new RuntimeException("no fill"));
        callback.onSuccess(new g2_2() {
            @Override
            public void destroy() {
                destroyed[0]++;
            }
        });
        assertEquals(1, destroyed[0]);
    }

    @Test
    public void sourceProviderYieldsTheValueOfEachSourceKind() {
        Locale saved = Locale.getDefault();
        // Under the Turkish locale, 'I' lowercases to a dotless i by default, so "wifi" comes out
        // only if the lowercasing does not use the default locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("wifi", new SourceProvider(new UploadCallback(new UploadParams("WIFI"))).provide());
        } finally {
            Locale.setDefault(saved);
        }
        Object result = new Object();
        // Each source kind yields its own value. The result holder gives back the same object, the
        // path source gives the shared Registry.current value set just before, the cursor source
        // gives null, and the thumbnail spec gives DefaultValues.instance.
        assertSame(result, new SourceProvider(new ResultHolder(result)).provide());
        Registry.current.value = "current";
        assertEquals("current", new SourceProvider(new PathSource()).provide());
        assertNull(new SourceProvider(new CursorSource()).provide());
        assertSame(DefaultValues.instance, new SourceProvider(new ThumbnailSpec()).provide());
    }

    @Test
    public void uploadCallbackHandsResultAndErrorToService() {
        final List<Object> calls = new ArrayList<>();
        UploadCallback callback = new UploadCallback(new UploadService() {
            @Override
            public void onResult(List<Uri> uris) throws RemoteException {
                calls.add(uris);
                // onResult throws, yet the test reaches onFailure afterwards, so the callback must
                // not let the RemoteException out of onSuccess.
                throw new RemoteException("caller died");
            }

            @Override
            public void onError(String message) {
                calls.add(message);
            }
        });
        Uri uri = Uri.parse("content://media/external/images/1");
        callback.onSuccess(uri);
        callback.onFailure(new Exception("disk full"));
        // onSuccess hands the single Uri over wrapped in a list, and onFailure passes the
        // exception message with an "Internal error: " prefix.
        assertEquals(Arrays.asList(Arrays.asList(uri), "Internal error: disk full"), calls);
    }
}
