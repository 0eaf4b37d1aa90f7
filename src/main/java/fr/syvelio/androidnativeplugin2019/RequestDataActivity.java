/*
 * Lets Unity ask the user to pick a file from another app and copies the choice into a private
 * RequestBox folder. RequestSharedFile starts this activity with the action and MIME type as
 * extras, and onCreate turns them into an outgoing intent and waits for its result.
 * onActivityResult opens the returned URI and reads its display name. SaveData then streams the
 * bytes into RequestBox under the app's external files directory, or under internal storage when
 * external storage is not mounted. The activity finishes after every result, so the Unity activity
 * that started it is shown again and can find the copy through RequestFolderName.
 */
package fr.syvelio.androidnativeplugin2019;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RequestDataActivity extends Activity
{
    private static final String TAG = "RequestDataActivity";
    private static final String REQUESTBOX_FOLDER = "RequestBox/";
    public Context context;

    private  ParcelFileDescriptor inputPFD;
    private Intent requestFileIntent;
    public String requestMimeType;

    public static Activity GetUnityActivity()  {
        return UnityPlayer.currentActivity;
    }
    /**
     * The extra keys mimeType and intentAction must match the keys read in onCreate, otherwise the
     * defaults there are used.
     */
    public static void RequestSharedFile(String intentAction, String mimeType){


        Log.v(TAG, "RequestSharedFile : "+mimeType);

        Intent intent =  new Intent(GetUnityActivity(), RequestDataActivity.class);
        intent.putExtra("mimeType", mimeType);
        intent.putExtra("intentAction", intentAction);

        GetUnityActivity().startActivity(intent);
    }

    /**
     * Returns only the relative subfolder name with its trailing slash, not a full path; the base
     * directory depends on which storage SaveData chose.
     */
    public static String RequestFolderName(){
        return REQUESTBOX_FOLDER;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context =  getApplicationContext();

        Log.v(TAG,"FullImageActivity Create");

        Intent i = getIntent();
        // The defaults are any MIME type and ACTION_PICK, used when the caller left out an extra.
        requestMimeType = "*/*";

        String requestIntentAction = Intent.ACTION_PICK;
        if (i.hasExtra("mimeType"))
            requestMimeType = i.getExtras().getString("mimeType");

        if (i.hasExtra("intentAction"))
            requestIntentAction = i.getExtras().getString("intentAction");

        requestFileIntent = new Intent(requestIntentAction);
        requestFileIntent.setType(requestMimeType);

        // Request code 0 is not checked in onActivityResult, which treats any result as the pick.
        startActivityForResult(requestFileIntent, 0);


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {


        // A cancelled or failed pick skips the copy and falls through to finish.
        if (resultCode == RESULT_OK) {

            Uri returnUri = returnIntent.getData();

            ContentResolver cR = getContentResolver();
            String mimeType = cR.getType(returnUri);

            Cursor returnCursor =
                    getContentResolver().query(returnUri, null, null, null, null);
            /*
             * Get the column indexes of the data in the Cursor
             * and move to the first row in the Cursor.
             */
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            // The cursor must be on its first row before getString can read the display name.
            returnCursor.moveToFirst();

            try {
                // The file is opened read-only. If the provider cannot open it, the cursor is
                // closed and the activity ends without a copy.
                inputPFD = getContentResolver().openFileDescriptor(returnUri, "r");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e("MainActivity", "File not found.");
                returnCursor.close();
                finish();
                return;
            }

            FileDescriptor fd = inputPFD.getFileDescriptor();
            SaveData(fd, returnCursor.getString(nameIndex));
            returnCursor.close();
            try {
                inputPFD.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        finish();
    }
    /**
     * Writes into whichever RequestBox folder the storage state allows at call time, so one copy
     * may land internally and a later one externally.
     */
    private void SaveData(FileDescriptor fd, String fileName){
        try {


            File requestboxFolder;
            if (isExternalStorageWritable()) {
                requestboxFolder = new File(context.getExternalFilesDir(null),REQUESTBOX_FOLDER);
            } else {
                requestboxFolder = new File(context.getFilesDir(),REQUESTBOX_FOLDER);
            }

            // Create the RequestBox folder if necessary
            if (!requestboxFolder.exists()) {
                requestboxFolder.mkdirs();
            }

            InputStream is = new  FileInputStream(fd);

            // keep only the last path segment so the copy stays inside the RequestBox folder
            File downloadingFile = new File(requestboxFolder, new File(fileName).getName());

            // copy the selected file
            Log.v(TAG, "Copying file : "+downloadingFile.getAbsolutePath());
            // Copies in 256-byte chunks. FileOutputStream truncates an existing file, so picking a
            // file with an already used name replaces the earlier copy, and a display name such as
            // ../x.txt is stored as x.txt.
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
    /**
     * Only a fully mounted state counts; a read-only mount makes SaveData fall back to internal
     * storage.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    /**
     * Accepts read-only mounts as well, unlike the writable check.
     */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }
}
