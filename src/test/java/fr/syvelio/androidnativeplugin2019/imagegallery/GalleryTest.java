/*
 * Checks the image gallery's grid and its full-screen viewer on PNGs written with ImageIO into
 * temporary folders. AsyncTask work is queued on the paused decoder, so grid builds
 * GridViewActivity, runs the queued decoding, then idles the main looper before any cell is
 * inspected. setUp creates images with a.png at 40x20, b.png at 30x60 and a notes.txt that the
 * gallery's image-name filter drops, so the grid has two cells.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import fr.syvelio.androidnativeplugin2019.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final PausedExecutorService decoder = new PausedExecutorService();
    private File images;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(decoder);
        images = folder("images", 40, 20, 30, 60);
        Files.write(new File(images, "notes.txt").toPath(), "not an image".getBytes());
    }

    /** Writes one PNG a (width, height) pair, named a.png, b.png... */
    private File folder(String name, int... sizes) throws Exception {
        File dir = tmp.newFolder(name);
        // Each pair gives one file, its letter taken from i / 2: the sizes 40, 20, 30, 60 give
        // a.png at 40x20 and b.png at 30x60.
        for (int i = 0; i < sizes.length; i += 2) {
            ImageIO.write(new BufferedImage(sizes[i], sizes[i + 1], BufferedImage.TYPE_INT_RGB), "png",
                    new File(dir, (char) ('a' + i / 2) + ".png"));
        }
        return dir;
    }

    private GridView grid(String dir, String thumbDir) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GridViewActivity.class)
                .putExtra("assetDirPath", dir).putExtra("thumbDirPath", thumbDir);
        GridView grid = Robolectric.buildActivity(GridViewActivity.class, start).setup().get().findViewById(R.id.gridView);
        decoder.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return grid;
    }

    private static Bitmap bitmap(View parent, int id) {
        return ((BitmapDrawable) ((ImageView) parent.findViewById(id)).getDrawable()).getBitmap();
    }

    private static String shown(View parent, int id) {
        Bitmap bitmap = bitmap(parent, id);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void gridShowsTheDecodedImagesAndATapOpensTheViewer() {
        GridView grid = grid(images.getPath(), null);
        // Two cells, not three, because notes.txt has no image extension.
        assertEquals(2, grid.getChildCount());
        assertEquals("40x20", shown(grid.getChildAt(0), R.id.imageView));
        assertEquals("30x60", shown(grid.getChildAt(1), R.id.imageView));
        // Once decoding has run, the cell's progress bar is hidden.
        assertEquals(View.INVISIBLE, grid.getChildAt(1).findViewById(R.id.progressBar).getVisibility());

        grid.getChildAt(1).findViewById(R.id.imageView).performClick();
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FullImageActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("position", -1));
        // The viewer gets the grid's own folder path, so it lists the same images, and position 1
        // is b.png.
        assertEquals(images.getPath(), viewer.getStringExtra("assetDirPath"));
    }

    @Test
    public void viewerShowsTheImageAtThePositionAndATapTogglesTheInfoBar() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FullImageActivity.class)
                .putExtra("position", 1).putExtra("assetDirPath", images.getPath());
        FullImageActivity viewer = Robolectric.buildActivity(FullImageActivity.class, start).setup().get();
        ViewPager pager = viewer.findViewById(R.id.pager);
        TextView info = viewer.findViewById(R.id.info);
        assertEquals(1, pager.getCurrentItem());
        // The info bar starts gone; each tap on the image flips it.
        assertEquals(View.GONE, info.getVisibility());

        View page = pager.getChildAt(1);
        assertEquals("30x60", shown(page, R.id.imgDisplay));
        page.findViewById(R.id.imgDisplay).performClick();
        assertEquals(View.VISIBLE, info.getVisibility());
        // The bar names the file at the current item, which is b.png for position 1.
        assertEquals("b.png", info.getText().toString());
        page.findViewById(R.id.imgDisplay).performClick();
        assertEquals(View.GONE, info.getVisibility());
    }

    @Test
    public void aPageSwipedAwayHasItsOwnBitmapRecycled() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FullImageActivity.class)
                .putExtra("assetDirPath", folder("three", 40, 20, 30, 60, 10, 10).getPath());
        ViewPager pager = Robolectric.buildActivity(FullImageActivity.class, start).setup().get().findViewById(R.id.pager);
        Bitmap first = bitmap(pager.getChildAt(0), R.id.imgDisplay);
        // Jumping from page 0 straight to page 2 puts page 0 two pages away, beyond the pager's
        // default offscreen limit of one. Page 0 is therefore taken out, and its bitmap must be
        // recycled.
        pager.setCurrentItem(2, false);
        assertTrue(first.isRecycled());
    }

    @Test
    public void thumbnailsAreShownOnlyWhenThereIsOnePerImage() throws Exception {
        // The thumbs folder has two images for the two full images, so cell 0 shows the 4x2
        // thumbnail. The few folder has only one, so the full 40x20 image is shown instead.
        assertEquals("4x2", shown(grid(images.getPath(), folder("thumbs", 4, 2, 3, 6).getPath()).getChildAt(0), R.id.imageView));
        assertEquals("40x20", shown(grid(images.getPath(), folder("few", 4, 2).getPath()).getChildAt(0), R.id.imageView));
    }

    @Test
    public void anUnreadableImageKeepsThePlaceholder() throws Exception {
        File unreadable = tmp.newFolder("unreadable");
        // A directory named a.png passes the name filter but cannot be decoded.
        new File(unreadable, "a.png").mkdir();
        View cell = grid(unreadable.getPath(), null).getChildAt(0);
        // The cell keeps the placeholder resource, and the progress bar still hides after the
        // failed decode.
        assertEquals(R.drawable.androidnativeplugin_tailoralogo_256,
                shadowOf(((ImageView) cell.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void imagesAreReadFromTheApkAssetsAndFromTheObb() throws Exception {
        // An APK asset path, which Utils lists through the asset manager as gallery/<name>.
        GridView assets = grid("jar:file:///data/app/base.apk!/assets/gallery", null);
        assertEquals("40x20", shown(assets.getChildAt(0), R.id.imageView));
        assertEquals("30x60", shown(assets.getChildAt(1), R.id.imageView));

        ShadowEnvironment.addExternalDir("obb");
        ZipOutputStream obb = new ZipOutputStream(new FileOutputStream(new File(
                RuntimeEnvironment.getApplication().getObbDir(), "main.1.fr.syvelio.androidnativeplugin2019.obb")));
        // Only the first two entries count. For the prefix pics/, assets/pics/deeper/a.png has a
        // slash after the prefix and assets/other/a.png lacks the prefix, so both are dropped.
        for (String entry : new String[] {"pics/a.png", "pics/b.png", "pics/deeper/a.png", "other/a.png"}) {
            obb.putNextEntry(new ZipEntry("assets/" + entry));
            // Each entry holds the bytes of the file in images that has the same base name.
            obb.write(Files.readAllBytes(new File(images, new File(entry).getName()).toPath()));
        }
        obb.close();
        GridView fromObb = grid("jar:file:///sdcard/main.1.fr.syvelio.androidnativeplugin2019.obb!/assets/pics", null);
        assertEquals(2, fromObb.getChildCount());
        assertEquals("10x5", shown(fromObb.getChildAt(0), R.id.imageView));
    }
}
