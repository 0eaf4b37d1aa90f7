/*
 * Keeps one shared instance tied to the current Unity activity, and turns asset or obb paths into
 * real files in the external cache. SaveCache asks Utils to classify and rewrite the path, then
 * opens the matching stream. It hands that stream to readStream, which copies it into a
 * TempShareFolder subfolder and returns the new path. A failure in either step yields an empty
 * string.
 */
package fr.syvelio.androidnativeplugin2019;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import fr.syvelio.androidnativeplugin2019.imagegallery.helper.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AndroidNativePlugin 
{
    private static final String CONTENT_PATH = "content://fr.syvelio.androidnativeplugin/";
    private static final String TAG = "AndroidNativePlugin";

    private static AndroidNativePlugin INSTANCE = null;
    Utils utils;


    /**
     * Registers itself as the shared instance before building Utils, so calling the constructor
     * directly replaces whatever instance() returned before.
     */
    public AndroidNativePlugin() {
        INSTANCE = this;
        utils = new Utils (GetUnityActivity());
    }

    /**
     * Creates the instance lazily on the first call; the constructor reads
     * UnityPlayer.currentActivity at that moment and passes it to Utils.
     */
    public static AndroidNativePlugin instance() {
        if (INSTANCE == null) {
            INSTANCE = new AndroidNativePlugin();
        }
        return INSTANCE;
    };


    public static Activity GetUnityActivity()  {
        return UnityPlayer.currentActivity;
    }

    /**
     * Logs every path beneath the given one, depth first; listFiles returns null for plain files,
     * which ends the recursion there.
     */
    private void LogDir(File baseFileDir) {
        Log.v(TAG, "LogDir : " + baseFileDir.getAbsolutePath());

        File[] list = baseFileDir.listFiles();
        if(list!=null) {
            for (int i = 0; i < list.length; i++) {
                LogDir(list[i]);
            }
        }
    }
    /**
     * Paths that Utils classifies as neither asset nor obb come back unchanged. For example, an
     * asset path whose local form ends in img.png becomes a cache path ending in
     * TempShareFolder/img.png.
     */
    private String SaveCache(String filePath){
        boolean isFromAsset = utils.isAssetPath(filePath);
        boolean isFromObb = utils.isObbPath(filePath);
        if(isFromAsset || isFromObb) {
            String localAssetPath = utils.TransformToLocalAssetPath(filePath);
            File localAssetFile = new File(
                    localAssetPath
            );
            try {

                InputStream is;

                // Obb content is read through Utils and everything else through the activity's
                // AssetManager, both using the same local path.
                if(isFromObb)
                    is = utils.GetObbStream(localAssetPath);
                else
                    is = GetUnityActivity().getAssets().open(localAssetPath);

                filePath = readStream(is, localAssetFile.getName());
            }catch(Exception e){
                Log.e(TAG, "Error create Connexion : " + e.toString());
                filePath = "";
            }
        }

        return filePath;
    }

    public String readStream(InputStream in, String sharedFilename) {
        try{

            File cacheDir =  GetUnityActivity().getExternalCacheDir();
            File cacheShareDir = new File(cacheDir, "TempShareFolder/");
            if (!cacheShareDir.exists())
                cacheShareDir.mkdirs();

            // An earlier file with the same name is deleted first, so repeated shares of one name
            // overwrite the copy.
            File downloadingFile = new File(cacheShareDir, sharedFilename);
            if (downloadingFile.exists())
                downloadingFile.delete();

            byte[] buf = new byte[256];
            FileOutputStream out = new FileOutputStream(downloadingFile);
            int bytesRead;
            while ((bytesRead = in.read(buf)) != -1) {
                out.write(buf, 0, bytesRead);
            }
            in.close();
            out.close();

            return  downloadingFile.getPath();

        }catch(Exception ex){
            Log.e(TAG, "Error create Connexion : " + ex.toString());
            return "";
        }
    }
    
}
