/*
 * Checks the two ways a file from another app enters the plug-in. Picking one through
 * RequestDataActivity copies it into the request folder. Opening one with ZdthImportDataActivity
 * copies it into Inbox and relaunches Unity's activity. setUp writes report.txt into a temporary
 * folder and serves it through FolderProvider under otherapp.documents, so document reads like
 * another app's file; pick runs the full request round trip, and open builds the import activity
 * from a view intent.
 */
package fr.syvelio.androidnativeplugin2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import otherapp.FolderProvider;

@RunWith(RobolectricTestRunner.class)
public class RequestAndImportTest {

    @Rule
    public TemporaryFolder otherApp = new TemporaryFolder();

    private Activity unity;
    private File inbox;
    private final Uri document = Uri.parse("content://otherapp.documents/report.txt");

    @Before
    public void setUp() throws Exception {
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        inbox = new File(unity.getFilesDir(), "Inbox");
        Files.write(otherApp.newFile("report.txt").toPath(), "quarterly figures".getBytes());
        FolderProvider.folder = otherApp.getRoot();
        Robolectric.setupContentProvider(FolderProvider.class, "otherapp.documents");
    }

    private RequestDataActivity pick(int resultCode, Intent result) {
        // Starts the request the way Unity does, then builds RequestDataActivity from the intent
        // that the Unity activity tried to start.
        RequestDataActivity.RequestSharedFile(Intent.ACTION_GET_CONTENT, "text/plain");
        RequestDataActivity activity = Robolectric.buildActivity(RequestDataActivity.class,
                shadowOf(unity).getNextStartedActivity()).setup().get();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker must carry the action and the MIME type that were given to RequestSharedFile.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("text/plain", picker.getType());
        // Delivers the chosen result; whatever it is, the activity has to finish afterwards.
        shadowOf(activity).receiveResult(picker, resultCode, result);
        assertTrue(activity.isFinishing());
        return activity;
    }

    private ZdthImportDataActivity open(Intent view) {
        return Robolectric.buildActivity(ZdthImportDataActivity.class, view).setup().get();
    }

    @Test
    public void pickedDocumentIsCopiedIntoRequestBox() throws Exception {
        pick(Activity.RESULT_OK, new Intent().setData(document));
        // The folder name and the file name are joined as one string, so the expected copy is
        // RequestFolderName() followed by report.txt, under the app's files directory.
        File copy = new File(unity.getFilesDir(), RequestDataActivity.RequestFolderName() + "report.txt");
        assertEquals("quarterly figures", new String(Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void cancelledPickCopiesNothing() {
        pick(Activity.RESULT_CANCELED, null);
        // A cancelled pick must not even create the folder.
        assertFalse(new File(unity.getFilesDir(), RequestDataActivity.RequestFolderName()).exists());
    }

    @Test
    public void openedContentAndFileUrisAreCopiedIntoInboxThenTheAppIsRelaunched() throws Exception {
        ZdthImportDataActivity activity = open(new Intent(Intent.ACTION_VIEW, document));
        // 17 is the byte length of quarterly figures: 9 letters, 1 space and 7 letters.
        assertEquals(17, new File(inbox, "report.txt").length());
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.unity3d.player.UnityPlayerNativeActivity", relaunch.getComponent().getClassName());
        // Comparing the whole flag set means the relaunch may carry no flag beyond these two.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, relaunch.getFlags());
        assertTrue(activity.isFinishing());

        File photo = otherApp.newFile("photo.png");
        // 300 zero bytes, since only the copied length is checked, not the content.
        Files.write(photo.toPath(), new byte[300]);
        open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(photo)));
        assertEquals(300, new File(inbox, "photo.png").length());
    }

    @Test
    public void theAppsOwnFilesAndProvidersAreRefused() throws Exception {
        // A file in the app's own files directory must not be imported.
        File secret = new File(unity.getFilesDir(), "secret.txt");
        Files.write(secret.toPath(), "private".getBytes());
        open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(secret)));

        // Registering a provider under the app's own package makes a content URI on this authority
        // one of the app's own, which must be refused as well.
        ProviderInfo own = new ProviderInfo();
        own.authority = "fr.syvelio.androidnativeplugin";
        own.packageName = unity.getPackageName();
        own.name = FolderProvider.class.getName();
        shadowOf(unity.getPackageManager()).addOrUpdateProvider(own);
        Robolectric.setupContentProvider(FolderProvider.class, own.authority);
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("content://fr.syvelio.androidnativeplugin/report.txt")));

        // Neither refused URI may even create the Inbox folder.
        assertFalse(inbox.exists());
    }

    @Test
    public void anIntentWithNoDataJustFinishes() {
        // With no data there is nothing to import: no relaunch is started, and the activity still
        // finishes.
        ZdthImportDataActivity activity = open(new Intent(Intent.ACTION_VIEW));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void viewIntentsOnContentAndFileUrisResolveToTheImport() {
        for (Intent view : new Intent[] {new Intent(Intent.ACTION_VIEW).setDataAndType(document, "text/plain"),
                new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/a.pdf"))}) {
            // Exactly one match means the view intent goes straight to the import. This holds both
            // for a typed content URI and for an untyped file URI.
            List<ResolveInfo> found = unity.getPackageManager().queryIntentActivities(view, 0);
            assertEquals(1, found.size());
            assertEquals(ZdthImportDataActivity.class.getName(), found.get(0).activityInfo.name);
        }
    }
}
