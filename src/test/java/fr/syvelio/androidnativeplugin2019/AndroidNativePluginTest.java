/*
 * Checks AndroidNativePlugin under Robolectric: the shared instance, readStream, and the SaveCache
 * and LogDir methods reached by reflection. Each test starts with a fresh activity placed in
 * UnityPlayer.currentActivity, and share names the TempShareFolder in that activity's external
 * cache, where copies are expected to land. Tests that rely on the current instance construct one
 * first, because the constructor makes it the one instance() returns.
 */
package fr.syvelio.androidnativeplugin2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativePluginTest {

    private Activity unity;
    private File share;

    @Before
    public void setUp() {
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        share = new File(unity.getExternalCacheDir(), "TempShareFolder");
    }

    /** Unity calls SaveCache and LogDir by name through JNI; this reaches them the same way. */
    private Object callByName(String name, Object arg) throws Exception {
        // The lookup uses the argument's runtime class, so that class must match the parameter
        // type exactly: a String for SaveCache and a File for LogDir.
        Method method = AndroidNativePlugin.class.getDeclaredMethod(name, arg.getClass());
        method.setAccessible(true);
        return method.invoke(AndroidNativePlugin.instance(), arg);
    }

    private static String read(Object path) throws Exception {
        // Decodes with the platform default charset, which is enough for the ASCII texts written
        // here.
        return new String(Files.readAllBytes(new File((String) path).toPath()));
    }

    @Test
    public void instanceIsCreatedOnceAndTheConstructorReplacesIt() throws Exception {
        Field shared = AndroidNativePlugin.class.getDeclaredField("INSTANCE");
        shared.setAccessible(true);
        // Clearing the static field makes the next instance() call create a new object, whatever
        // earlier tests left there.
        shared.set(null, null);
        AndroidNativePlugin first = AndroidNativePlugin.instance();
        assertSame(first, AndroidNativePlugin.instance());
        AndroidNativePlugin second = new AndroidNativePlugin();
        assertNotSame(first, second);
        assertSame(second, AndroidNativePlugin.instance());
    }

    @Test
    public void readStreamCopiesIntoTheShareCacheReplacingAFileOfTheSameName() throws Exception {
        AndroidNativePlugin plugin = new AndroidNativePlugin();
        // The first text is 22 bytes and the second 6. An overwrite that kept the old length would
        // therefore read back as secondger first version rather than second.
        String path = plugin.readStream(new ByteArrayInputStream("a longer first version".getBytes()), "a.txt");
        assertEquals(new File(share, "a.txt").getPath(), path);
        assertEquals(path, plugin.readStream(new ByteArrayInputStream("second".getBytes()), "a.txt"));
        assertEquals("second", read(path));
        // A null stream yields the empty string, not a path.
        assertEquals("", plugin.readStream(null, "b.txt"));
    }

    @Test
    public void saveCacheCopiesAssetAndObbPathsAndReturnsOtherPathsUnchanged() throws Exception {
        new AndroidNativePlugin();
        Object asset = callByName("SaveCache", "jar:file:///data/app/base.apk!/assets/gallery/a.png");
        assertEquals(new File(share, "a.png").getPath(), asset);
        assertEquals(93, new File((String) asset).length());

        // Adds the obb external folder so that getObbDir has somewhere to write the OBB file.
        ShadowEnvironment.addExternalDir("obb");
        ZipOutputStream obb = new ZipOutputStream(new FileOutputStream(new File(unity.getObbDir(),
                "main.1.fr.syvelio.androidnativeplugin2019.obb")));
        obb.putNextEntry(new ZipEntry("assets/dir/notes.txt"));
        obb.write("from the obb".getBytes());
        obb.close();
        Object fromObb = callByName("SaveCache",
                "jar:file:///sdcard/main.1.fr.syvelio.androidnativeplugin2019.obb!/assets/dir/notes.txt");
        assertEquals(new File(share, "notes.txt").getPath(), fromObb);
        assertEquals("from the obb", read(fromObb));

        // A path of neither the asset form nor the OBB form comes back as given.
        assertEquals("/sdcard/photo.png", callByName("SaveCache", "/sdcard/photo.png"));
    }

    @Test
    public void saveCacheGivesEmptyWhenTheCopyFails() throws Exception {
        new AndroidNativePlugin();
        // A missing asset, and an OBB path whose file or entry does not exist, both give the empty
        // string.
        assertEquals("", callByName("SaveCache", "jar:file:///data/app/base.apk!/assets/gallery/none.png"));
        assertEquals("", callByName("SaveCache", "jar:file:///sdcard/main.1.x.obb!/assets/none.png"));
    }

    @Test
    public void logDirLogsEveryPathBelowTheFolder() throws Exception {
        File root = new File(unity.getFilesDir(), "root");
        new File(root, "sub").mkdirs();
        new File(root, "sub/leaf.txt").createNewFile();
        ShadowLog.clear();
        callByName("LogDir", root);
        String lines = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidNativePlugin"))
            lines += item.type == Log.VERBOSE ? item.msg + "\n" : "";
        // The expected order is the folder itself, then sub, then the file inside it: each folder
        // is logged before what it contains.
        assertEquals("LogDir : " + root + "\nLogDir : " + root + "/sub\nLogDir : " + root + "/sub/leaf.txt\n", lines);
    }
}
