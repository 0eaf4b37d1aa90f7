package fr.syvelio.androidnativeplugin2019.imagegallery.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Utils {

    private static final String TAG = "ImageGallery";
    private static final String ASSETS_MARK = "!/assets/";
    private static final String OBB_ASSETS = "assets/";
    private static final String IMAGE_NAME = ".*\\.(png|jpe?g|gif|bmp|webp)";

    private Activity _activity;

    public Utils(Activity activity) {
        this._activity = activity;
    }

    /**
     * A Unity streaming-assets path inside the APK: jar:file:///.../base.apk!/assets/dir/a.png
     */
    public boolean isAssetPath(String path) {
        return path != null && path.startsWith("jar:file:") && path.contains(".apk" + ASSETS_MARK);
    }

    /**
     * A Unity streaming-assets path inside the OBB expansion file: jar:file:///.../main.1.pkg.obb!/assets/dir/a.png
     */
    public boolean isObbPath(String path) {
        return path != null && path.startsWith("jar:file:") && path.contains(".obb" + ASSETS_MARK);
    }

    /**
     * Returns the part after "!/assets/", the path that the asset manager or the OBB's assets/ take.
     */
    public String TransformToLocalAssetPath(String path) {
        int i = path.indexOf(ASSETS_MARK);
        return i < 0 ? path : path.substring(i + ASSETS_MARK.length());
    }

    private File getObbFile() throws Exception {
        String packageName = _activity.getPackageName();
        int versionCode = _activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        return new File(_activity.getObbDir(), "main." + versionCode + "." + packageName + ".obb");
    }

    /**
     * Opens the entry assets/path of the main OBB expansion file. Closing the stream closes the file.
     */
    public InputStream GetObbStream(String path) throws Exception {
        final ZipFile zip = new ZipFile(getObbFile());
        ZipEntry entry = zip.getEntry(OBB_ASSETS + path);
        if (entry == null) {
            zip.close();
            throw new FileNotFoundException(OBB_ASSETS + path);
        }
        return new FilterInputStream(zip.getInputStream(entry)) {
            @Override
            public void close() throws IOException {
                zip.close();
            }
        };
    }

    /**
     * Lists the images of a folder in the form that the adapters open them: asset-relative for an
     * asset path, relative to the OBB's assets/ for an OBB path, else absolute file paths. The
     * adapters sort the list.
     */
    public ArrayList<String> getFilePaths(String dirPath) {
        ArrayList<String> paths = new ArrayList<String>();
        if (dirPath == null)
            return paths;
        try {
            String dir = TransformToLocalAssetPath(dirPath).replaceAll("/+$", "");
            String prefix = dir.isEmpty() ? "" : dir + "/";
            if (isAssetPath(dirPath)) {
                for (String name : _activity.getAssets().list(dir))
                    paths.add(prefix + name);
            } else if (isObbPath(dirPath)) {
                ZipFile zip = new ZipFile(getObbFile());
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    String name = e.nextElement().getName();
                    if (name.startsWith(OBB_ASSETS + prefix) && name.indexOf('/', OBB_ASSETS.length() + prefix.length()) < 0)
                        paths.add(name.substring(OBB_ASSETS.length()));
                }
                zip.close();
            } else {
                File[] files = new File(dirPath).listFiles();
                if (files != null)
                    for (File f : files)
                        paths.add(f.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error listing " + dirPath + " : " + e.toString());
        }
        for (int i = paths.size() - 1; i >= 0; i--)
            if (!paths.get(i).toLowerCase().matches(IMAGE_NAME))
                paths.remove(i);
        return paths;
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps the image at least
     * reqWidth by reqHeight. A null or unreadable stream gives null.
     */
    public static Bitmap decodeStream(InputStream in, int reqWidth, int reqHeight) {
        byte[] data = readAll(in);
        if (data == null)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);
        int inSampleSize = 1;
        while (options.outHeight / (inSampleSize * 2) >= reqHeight
                && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return decode(data, inSampleSize);
    }

    public static Bitmap decodeStream(InputStream in, int inSampleSize) {
        return decode(readAll(in), inSampleSize);
    }

    private static Bitmap decode(byte[] data, int inSampleSize) {
        if (data == null)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);
    }

    public static Bitmap decodeBitmapFile(String path, int reqWidth, int reqHeight) {
        try {
            return decodeStream(new FileInputStream(path), reqWidth, reqHeight);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error decoding " + path + " : " + e.toString());
            return null;
        }
    }

    /** Reads and closes the stream; null when there is none or it fails. */
    private static byte[] readAll(InputStream in) {
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int bytesRead;
            while ((bytesRead = in.read(buf)) != -1) {
                out.write(buf, 0, bytesRead);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "Error reading stream : " + e.toString());
            return null;
        }
    }
}
