/*
 * Plays Unity's part under Robolectric: an activity stands for Unity's, and each of the plug-in's
 * jobs runs on the files of the folder given as -Dexample.dir, which the build also packs as the
 * app's assets. It prints what each job returned.
 *   mvn -B test -Pexample -Dexample.dir=/absolute/path/to/folder
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import fr.syvelio.androidnativeplugin2019.AndroidNativePlugin;
import fr.syvelio.androidnativeplugin2019.R;
import fr.syvelio.androidnativeplugin2019.RequestDataActivity;
import fr.syvelio.androidnativeplugin2019.ZdthImportDataActivity;
import fr.syvelio.androidnativeplugin2019.imagegallery.FullImageActivity;
import fr.syvelio.androidnativeplugin2019.imagegallery.GridViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import otherapp.FolderProvider;

/**
 * Drives the plug-in's jobs one after another in a single Robolectric test, printing each result
 * so that a run on a real folder can be read and compared by eye.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private static void print(String line) {
        System.out.println(line);
    }

    /**
     * Formats a path the plug-in returned together with its size. An empty result, which the tests
     * show the plug-in gives when a copy fails, prints as two quotes so it stands out from a real
     * path.
     */
    private static String sized(String path) {
        return path.isEmpty() ? "\"\"" : path + " (" + new File(path).length() + " bytes)";
    }

    private static void list(File folder) {
        print(folder + ":");
        File[] files = folder.listFiles();
        // Sorting by name makes the printed listing the same from run to run, since listFiles
        // gives its entries in no set order.
        Arrays.sort(files);
        for (File f : files)
            print("  " + f.getName() + " (" + f.length() + " bytes)");
    }

    /**
     * Assumes the view is an ImageView whose drawable is a BitmapDrawable; any other view or
     * drawable throws ClassCastException.
     */
    private static Bitmap bitmap(View view) {
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
    }

    private static String shown(View view) {
        Bitmap bitmap = bitmap(view);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void run() throws Exception {
        File dir = new File(System.getProperty("example.dir"));
        // Only regular files of the folder take part, in name order, so every section below walks
        // the same files in the same order.
        File[] files = dir.listFiles(File::isFile);
        Arrays.sort(files);
        // Marks external storage as mounted and adds an obb folder, so that the external cache,
        // external files and OBB directories used below resolve to folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("obb");
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any plug-in call, as AndroidNativePluginTest does in its setup, so that the
        // plug-in works against this activity.
        UnityPlayer.currentActivity = unity;

        print("== 1. Plug-in instance");
        AndroidNativePlugin plugin = AndroidNativePlugin.instance();
        // The == check prints whether the second instance() call hands back the very same object
        // as the first.
        print("instance() = " + plugin + ", again the same: " + (plugin == AndroidNativePlugin.instance()));

        print("== 2. readStream into the share cache");
        // Each file is streamed in under its own name. The printed path is the copy the plug-in
        // made, and its size can be compared against the source file.
        for (File f : files)
            print(f.getName() + " -> " + sized(plugin.readStream(new FileInputStream(f), f.getName())));

        print("== 3. SaveCache (the folder's files as the APK's assets and in the OBB file)");
        // The name follows the main.<version>.<package>.obb form that Utils.getObbFile opens, here
        // with version 1.
        String obbName = "main.1." + unity.getPackageName() + ".obb";
        ZipOutputStream obb = new ZipOutputStream(new FileOutputStream(new File(unity.getObbDir(), obbName)));
        for (File f : files) {
            obb.putNextEntry(new ZipEntry("assets/" + dir.getName() + "/" + f.getName()));
            obb.write(Files.readAllBytes(f.toPath()));
        }
        obb.close();
        // SaveCache is looked up with getDeclaredMethod and made accessible, so that reflection
        // can call it whatever its access, the way Unity reaches it by name.
        Method saveCache = AndroidNativePlugin.class.getDeclaredMethod("SaveCache", String.class);
        saveCache.setAccessible(true);
        for (File f : files) {
            // Each file is tried in three forms: an APK asset path, an OBB path and its plain file
            // path. AndroidNativePluginTest expects the first two to be copied into the share
            // cache and the plain path to come back unchanged.
            for (String path : new String[] {"jar:file:///data/app/base.apk!/assets/" + f.getName(),
                    "jar:file:///sdcard/Android/obb/" + obbName + "!/assets/" + dir.getName() + "/" + f.getName(),
                    f.getPath()})
                print(path + " -> " + sized((String) saveCache.invoke(plugin, path)));
        }

        print("== 4. LogDir of the external cache");
        Method logDir = AndroidNativePlugin.class.getDeclaredMethod("LogDir", File.class);
        logDir.setAccessible(true);
        // Clearing the Robolectric log first leaves only the lines that this LogDir call writes
        // under the AndroidNativePlugin tag.
        ShadowLog.clear();
        logDir.invoke(plugin, unity.getExternalCacheDir());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidNativePlugin"))
            print(item.msg);

        print("== 5. RequestSharedFile, each file picked in another app");
        FolderProvider.folder = dir;
        Robolectric.setupContentProvider(FolderProvider.class, "otherapp.documents");
        for (File f : files) {
            // Each round handles one pick. RequestSharedFile starts RequestDataActivity from the
            // Unity activity, and that activity is built from the captured intent. It then starts
            // a picker for a result, and receiveResult answers with the file's content URI.
            RequestDataActivity.RequestSharedFile(Intent.ACTION_GET_CONTENT, "*/*");
            RequestDataActivity request = Robolectric.buildActivity(RequestDataActivity.class,
                    shadowOf(unity).getNextStartedActivity()).setup().get();
            Intent picker = shadowOf(request).getNextStartedActivityForResult().intent;
            shadowOf(request).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://otherapp.documents/" + f.getName())));
        }
        // Lists what the picks copied into the request folder under the external files directory.
        list(new File(unity.getExternalFilesDir(null), RequestDataActivity.RequestFolderName()));

        print("== 6. Each file opened with the app (content: and file:)");
        Intent relaunch = null;
        for (File f : files) {
            // Both URI kinds are tried for each file: the provider's content URI and a file URI on
            // the folder itself.
            for (Uri uri : new Uri[] {Uri.parse("content://otherapp.documents/" + f.getName()), Uri.fromFile(f)}) {
                Intent view = new Intent(Intent.ACTION_VIEW, uri);
                // The copied intent carries the MIME type that resolveType finds for the URI. The
                // printed name is the activity the package manager picks for it;
                // RequestAndImportTest expects ZdthImportDataActivity.
                print(uri + " resolves to " + unity.getPackageManager().resolveActivity(
                        new Intent(view).setDataAndType(uri, view.resolveType(unity)), 0).activityInfo.name);
                // Building ZdthImportDataActivity with the view intent runs the import. The intent
                // it starts next is kept, so after the loops relaunch holds the one from the last
                // file and URI.
                relaunch = shadowOf(Robolectric.buildActivity(ZdthImportDataActivity.class, view).setup().get())
                        .getNextStartedActivity();
            }
        }
        list(new File(unity.getExternalFilesDir(null), "Inbox"));
        print("relaunch: " + relaunch);

        print("== 7. Image gallery grid on " + dir);
        // AsyncTask work is queued on this paused executor instead of running at once. runAll
        // below runs the decoding, and idling the main looper then delivers the results to the
        // cells.
        PausedExecutorService decoder = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(decoder);
        // A plain folder path, so Utils lists its files by absolute path and drops names without
        // an image extension.
        GridViewActivity gallery = Robolectric.buildActivity(GridViewActivity.class,
                new Intent(unity, GridViewActivity.class).putExtra("assetDirPath", dir.getPath())).setup().get();
        decoder.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = gallery.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getChildCount(); i++)
            print("cell " + i + ": " + grid.getAdapter().getItem(i) + " shown "
                    + shown(grid.getChildAt(i).findViewById(R.id.imageView)));
        // Taps the second cell, or the first when the grid has only one: with 3 cells min(1, 2) is
        // 1, and with 1 cell min(1, 0) is 0.
        int tapped = Math.min(1, grid.getChildCount() - 1);
        grid.getChildAt(tapped).findViewById(R.id.imageView).performClick();
        Intent viewerIntent = shadowOf(gallery).getNextStartedActivity();
        // Prints -1 when the intent has no position extra.
        print("tap on cell " + tapped + " starts " + viewerIntent + " position=" + viewerIntent.getIntExtra("position", -1));

        print("== 8. Full-screen viewer");
        // The viewer is started with the very intent the tap produced, so it opens at the tapped
        // position on the same folder.
        FullImageActivity viewer = Robolectric.buildActivity(FullImageActivity.class, viewerIntent).setup().get();
        ViewPager pager = viewer.findViewById(R.id.pager);
        TextView info = viewer.findViewById(R.id.info);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i).findViewById(R.id.imgDisplay);
            // The pager also keeps neighbouring pages as children. Only the child whose left edge
            // equals the pager's scroll offset is the page in view.
            if (pager.getChildAt(i).getLeft() != pager.getScrollX())
                continue;
            print("page " + pager.getCurrentItem() + " shows an image of " + shown(page));
            // The info bar starts gone and each tap flips it, so the three lines read hidden, then
            // shown with the file name, then hidden, and the bar ends up shown after the third
            // tap.
            for (int tap = 0; tap < 3; tap++) {
                print("info bar " + (info.getVisibility() == View.VISIBLE ? "shown: " + info.getText() : "hidden"));
                page.performClick();
            }
        }
        // Each page's bitmap is recorded before the jump, because a page that leaves the pager can
        // no longer be reached through it.
        Map<View, Bitmap> pages = new HashMap<>();
        for (int i = 0; i < pager.getChildCount(); i++)
            pages.put(pager.getChildAt(i), bitmap(pager.getChildAt(i).findViewById(R.id.imgDisplay)));
        // Jumping to the last page without smooth scrolling makes the pager drop pages beyond its
        // offscreen limit. With a single image nothing moves, and the loop below prints nothing.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        // A page with no parent was removed by the pager; its bitmap, still held in the map, shows
        // whether it was recycled.
        for (Map.Entry<View, Bitmap> page : pages.entrySet())
            if (page.getKey().getParent() == null)
                print("swiped to page " + pager.getCurrentItem() + "; the " + page.getValue().getWidth() + "x"
                        + page.getValue().getHeight() + " image of a page swiped away is recycled: " + page.getValue().isRecycled());
    }
}
