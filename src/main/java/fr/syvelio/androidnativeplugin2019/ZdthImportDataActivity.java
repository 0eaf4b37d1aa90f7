/*
 * Handles an incoming intent whose data URI points at content from elsewhere. It copies that
 * content into a private Inbox folder, then relaunches the main Unity activity. onCreate first
 * reads the activity class name from the manifest meta-data entry mainAppActivity, keeping the
 * built-in default if that fails. importData refuses sources inside this app's own data directory
 * or served by its own content provider. It then streams the content to Inbox in external files
 * storage, or in internal storage when external storage is not mounted. Because importData logs
 * its own failures, the main activity is launched even when nothing was copied; an intent without
 * data just finishes.
 */
package fr.syvelio.androidnativeplugin2019;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ZdthImportDataActivity extends Activity {

    private static final String TAG = "ZdthImportDataActivity";
    private static final String INBOX_FOLDER = "Inbox/";


    String mainAppActivity = "com.unity3d.player.UnityPlayerNativeActivity";

    public Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context =  getApplicationContext();


        try {
            // GET_META_DATA is required for ai.metaData to be filled. With no meta-data at all it
            // is null, so getString throws, and the NullPointerException handler keeps the default
            // class name.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // keep the default activity when the meta-data entry is missing
            mainAppActivity = bundle.getString("mainAppActivity", mainAppActivity);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        Uri data = getIntent().getData();

        // Without data nothing is imported and the main activity is not started.
        if (data != null)
        {

            Log.v(TAG, "Start Importing data : "+data.toString());

            // clear the intent data so this intent isn't re-used in the future
            getIntent().setData(null);
            try {
                // Only exceptions escaping importData end here; its own refusals and copy errors
                // return normally.
                importData(data);
            }catch(Exception e){
                Log.e(TAG, "Error Importing data (oncreate) : " + e.toString());

                finish();
                return ;
            }

            Intent i = new Intent();
            // The class name is resolved at run time from the meta-data value. NEW_TASK with
            // CLEAR_TOP brings the task holding that activity forward and removes activities above
            // it.
            i.setClassName(context, mainAppActivity);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);

        }


        finish();
    }

    private void importData(Uri data){

        String scheme = data.getScheme();

        Log.v(TAG, "importData data scheme : "+scheme);

        Log.v(TAG, "importData SCHEME_CONTENT : "+ContentResolver.SCHEME_CONTENT);

        // A refused source returns silently to onCreate, which still relaunches the main activity.
        if (isOwnPrivateSource(data)) {
            Log.e(TAG, "Error importData : source belongs to the application itself");
            return;
        }

        InputStream is = null;
        try {
            ContentResolver cr = context.getContentResolver();
            is = cr.openInputStream(data);
            // openInputStream can return null when the provider yields no stream; that case
            // returns without logging.
            if (is == null) return;
        } catch(Exception e){
            Log.e(TAG, "Error SCHEME_CONTENT : " + e.toString());
        }

        // The stream is null here only after openInputStream threw.
        if(is == null)
            Log.e(TAG, "Error inputStream is null : ");
        else
        {
            try {

                File inboxFolder;
                if (isExternalStorageWritable()) {
                     inboxFolder = new File(context.getExternalFilesDir(null),INBOX_FOLDER);
                } else {
                     inboxFolder = new File(context.getFilesDir(),INBOX_FOLDER);
                }

                // Create the Inbox folder if necessary
                if (!inboxFolder.exists()) {
                    inboxFolder.mkdirs();
                }

                String fileName = new File(data.toString()).getName();
                File downloadingFile = new File(inboxFolder, fileName);

                // copy the received file
                Log.v(TAG, "Copying file : "+downloadingFile.getAbsolutePath());
                byte[] buf = new byte[256];
                FileOutputStream out = new FileOutputStream(downloadingFile);
                int bytesRead;
                while ((bytesRead = is.read(buf)) != -1) {
                    out.write(buf, 0, bytesRead);
                }
                is.close();
                out.close();

            }catch(Exception e){
                Log.e(TAG, "Error Importing data (importData) : " + e.toString());
            }
        }

    }
    /**
     * Returns true when the URI reaches this app's own files. It also answers true for a missing
     * path or authority and for canonicalization errors, and false for every other scheme.
     */
    private boolean isOwnPrivateSource(Uri data) {
        String scheme = data.getScheme();
        try {
            if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                String path = data.getPath();
                if (path == null) return true;
                // Canonical paths resolve .. and symbolic links before the prefix test. With
                // dataDir /data/user/0/app, the path /data/user/0/app/../app/f becomes
                // /data/user/0/app/f and is refused. The path /data/user/0/app2/f passes, because
                // the separator is appended before startsWith.
                String target = new File(path).getCanonicalPath();
                String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
                return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
            }
            if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                String authority = data.getAuthority();
                if (authority == null) return true;
                // A provider that does not resolve gives null and counts as foreign, as does one
                // owned by another package.
                ProviderInfo info = getPackageManager().resolveContentProvider(authority, 0);
                return info != null && getPackageName().equals(info.packageName);
            }
        } catch (IOException e) {
            return true;
        }
        return false;
    }
    /**
     * Only MEDIA_MOUNTED counts as writable; a read-only mount sends the copy to internal storage.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }
}
