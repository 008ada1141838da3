/*
 * Runs the app's main screen on the host under Robolectric. install() registers four fake
 * packages, three of them with a launcher entry, in the shadow package manager before MainActivity
 * is built. waitForList() then drives the main looper until the app list has rows. The test prints
 * each visible row as blocked, open or group, using AppListManager's block flags, and renders the
 * decor view at 720×1280 into target/main-screen.png.
 */
package app.soldavo.android.netblocker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.gallery.MediaItem;
import applist.AppListManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the host's part only. Robolectric creates XApplication from the
 * manifest and launches MainActivity as the system would; a few packages stand for the device's
 * apps. It prints the rows of the app list and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /** Installs a package in the host's package manager, with a launcher activity if asked. */
    public static void install(String packageName, String label, int uid, boolean launchable) {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        // Makes the package visible to getPackageManager() queries in this test's process.
        shadowOf(context.getPackageManager()).installPackage(info);
        if (launchable) {
            // The shadow returns this ResolveInfo only for an intent equal to this one, so the app
            // shows as launchable only to a query for the main launcher intent filtered to this
            // package.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
            ActivityInfo activity = new ActivityInfo();
            activity.packageName = packageName;
            activity.name = packageName + ".Main";
            activity.applicationInfo = info.applicationInfo;
            android.content.pm.ResolveInfo resolve = new android.content.pm.ResolveInfo();
            resolve.activityInfo = activity;
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(launch, resolve);
        }
    }

    /** Runs the main looper until the list shows at least one row or the time is up. */
    public static RecyclerView waitForList(MainActivity activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.apps_list_view);
        // At most 200 rounds, each moving the looper clock 100 ms and sleeping 20 ms of real time
        // for work on other threads, so it gives up after about 20 s of looper time and 4 s of
        // real time.
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Runs the tasks still queued even after a timeout, so the list may come back empty.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void start() throws Exception {
        install("org.example.browser", "Browser", 10101, true);
        install("org.example.mail", "Mail", 10102, true);
        install("org.example.maps", "Maps", 10103, true);
        // Installed without a launcher entry, to show how the list treats an app that cannot be
        // launched.
        install("org.example.sync", "Sync service", 10104, false);
        // setup() takes the activity through create, start, resume and visible, as a launch would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = waitForList(activity);
        System.out.println("NetBlocker main screen, " + list.getAdapter().getItemCount() + " rows:");
        // Names from AppListManager map to their block flag; printRows labels any row name missing
        // here as a group.
        Map<String, Boolean> blocked = new HashMap<>();
        for (MediaItem app : new AppListManager(activity).getApps()) {
            blocked.put(app.name, app.netBlocked);
        }
        printRows(list, blocked);
        View root = activity.getWindow().getDecorView();
        // A fixed exact size, so that layout and the bitmap below share the same 720×1280 area.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        // The path is relative to the working directory, and the directory is created if missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    private static void printRows(View view, Map<String, Boolean> blocked) {
        // Only name views that are actually shown count, so hidden or detached rows are skipped.
        if (view.getId() == R.id.item_name_tv && view.isShown()) {
            String name = ((TextView) view).getText().toString();
            Boolean isBlocked = blocked.get(name);
            System.out.println("  " + name + ": " + (isBlocked == null ? "group" : isBlocked ? "blocked" : "open"));
        }
        if (view instanceof ViewGroup) {
            // Depth-first, so rows print in view tree order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printRows(((ViewGroup) view).getChildAt(i), blocked);
            }
        }
    }
}
