/*
 * Supplies the pages of a ViewPager that shows one full-screen image per page. The constructor
 * sorts the given path list in place, and each page index is an index into that sorted list.
 * instantiateItem inflates a page, decodes its image from app assets, from an OBB stream through
 * Utils, or from a plain file path, and adds the page to the container. The two flags choose the
 * source, and assets win when both are set. destroyItem recycles the page's bitmap and removes the
 * view. Tapping an image calls toggleInfo on the FullImageActivity held in fiInstance.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.syvelio.androidnativeplugin2019.R;
import fr.syvelio.androidnativeplugin2019.TouchImageView;
import fr.syvelio.androidnativeplugin2019.imagegallery.FullImageActivity;
import fr.syvelio.androidnativeplugin2019.imagegallery.helper.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FullScreenImageAdapter extends PagerAdapter {
    private Activity _activity;
    private ArrayList<String> _imagePaths;
    private LayoutInflater inflater;
    /**
     * When both flags are false, the paths are treated as plain file paths.
     */
    private boolean _isFromAsset;
    private boolean _isFromObb;

    private static final String TAG = "ImageGallery";

    private Utils utils;

    /**
     * The owning activity must assign this before any image is tapped, because the click listener
     * dereferences it directly.
     */
    public FullImageActivity fiInstance;

    public FullScreenImageAdapter(Activity activity,
                                  ArrayList<String> imagePaths, boolean isFromAsset, boolean isFromObb) {
        this._activity = activity;
        this._imagePaths = imagePaths;
        this._isFromAsset = isFromAsset;
        this._isFromObb = isFromObb;
        utils = new Utils(_activity);
        Log.v(TAG, "FullScreenImageAdapter constructeur");

        // sort
        Collections.sort(_imagePaths, new Comparator<String>()
        {

            @Override
            public int compare(String str1, String str2) {

                // String.compareTo orders by character code, so "img10.jpg" sorts before
                // "img2.jpg". The caller's own list is reordered, since the field holds that same
                // reference.
                return str1.compareTo(str2);
            }
        });

    }

    @Override
    public int getCount() {
        // The page count follows the sorted list, so an empty list gives zero pages.
        return this._imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // object is the view returned by instantiateItem.
        return view == object;
    }

    int lastPosition;

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // ViewPager also instantiates neighbouring pages, so lastPosition holds the last page
        // created, and the click log reads that value.
        this.lastPosition = position;
        Log.v(TAG, "FullScreenImageAdapter instanciate item " + position);

        Bitmap bitmap = null;

        inflater = (LayoutInflater) _activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View viewLayout = inflater.inflate(R.layout.androidnativeplugin_gallery_fullscreenimagelayout, container,
                false);

        TouchImageView imgDisplay = viewLayout.findViewById(R.id.imgDisplay);

        Log.v(TAG, "FullScreenImageAdapter getting stream item");
        // Only one source is tried. In the asset and OBB branches a failure is only printed,
        // bitmap stays null, and that null is passed to setImageBitmap.
        if (_isFromAsset) {
            Log.v(TAG, "FullScreenImageAdapter from asset");
            try {
                InputStream ims = this._activity.getAssets().open(
                        _imagePaths.get(position));

                Log.v(TAG, "FullScreenImageAdapter decoding stream item");
                bitmap = Utils.decodeStream(ims, 1024, 1024);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (_isFromObb) {
            Log.v(TAG, "FullScreenImageAdapter from asset OBB");
            try {
                InputStream ims = utils.GetObbStream(_imagePaths.get(position));

                Log.v(TAG, "FullScreenImageAdapter decoding stream item (obb)");
                bitmap = Utils.decodeStream(ims, 1);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            Log.v(TAG, "FullScreenImageAdapter not from asset");
            final String imagePath = _imagePaths.get(position);

            Log.v(TAG, "FullScreenImageAdapter decoding file item");
            bitmap = Utils.decodeBitmapFile(imagePath, 1024, 1024);
        }

        // Set the bitmap into ImageView
        imgDisplay.setImageBitmap(bitmap);

        imgDisplay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v(TAG, "Toogle from adapter" + lastPosition);
                fiInstance.toggleInfo();
            }
        });

        Log.v(TAG, "FullScreenImageAdapter add layout");
        // Add the view to the viewpager
        container.addView(viewLayout);

        // The returned page root is the key object that isViewFromObject compares and that
        // destroyItem later receives.
        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.v(TAG, "FullScreenImageAdapter destroyItem " + position);
        // The object is the root view that instantiateItem returned, so this cast holds for pages
        // this adapter created.
        View viewLayout = (View) object;

        TouchImageView imgDisplay = viewLayout.findViewById(R.id.imgDisplay);

        // The page's decoded bitmap is freed once the ViewPager drops the page. The two null
        // checks cover a missing drawable and a drawable with no bitmap.
        BitmapDrawable bmpDrawable = (BitmapDrawable) imgDisplay.getDrawable();
        if (bmpDrawable != null) {
            if(bmpDrawable.getBitmap() != null) {
                Log.v(TAG, "FullScreenImageAdapter getBitmap().recycle() " + position);
                bmpDrawable.getBitmap().recycle();
            }
        }
        container.removeView(viewLayout);
    }

}
