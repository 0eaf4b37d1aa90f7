/*
 * Shows a folder's images full screen in a ViewPager, one page per image, starting at the intent's
 * position. onCreate lists the folder with Utils and passes the list to FullScreenImageAdapter,
 * along with whether the folder is an APK asset path or an OBB path. It also gives the adapter
 * this activity through fiInstance, and toggleInfo later reads the same imagePaths list at the
 * pager's current item.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import fr.syvelio.androidnativeplugin2019.R;
import fr.syvelio.androidnativeplugin2019.imagegallery.adapter.FullScreenImageAdapter;
import fr.syvelio.androidnativeplugin2019.imagegallery.helper.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Pages through the images of "assetDirPath", starting at "position".
 */
public class FullImageActivity extends Activity {

    private ViewPager viewPager;
    private TextView info;
    private ArrayList<String> imagePaths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.androidnativeplugin_gallery_fullimagelayout);

        Utils utils = new Utils(this);
        String assetDirPath = getIntent().getStringExtra("assetDirPath");
        imagePaths = utils.getFilePaths(assetDirPath);

        FullScreenImageAdapter adapter = new FullScreenImageAdapter(this, imagePaths,
                utils.isAssetPath(assetDirPath), utils.isObbPath(assetDirPath));
        // Set before the pager gets the adapter, so every page it builds can reach this activity.
        adapter.fiInstance = this;

        info = findViewById(R.id.info);
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        // Comes after setAdapter, since the pager needs the adapter to move to a page. Without the
        // extra it opens at item 0.
        viewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }

    /**
     * Shows or hides the info bar, which names the image shown.
     */
    public void toggleInfo() {
        // The name is set on every call, including when hiding, and comes from the current item,
        // so after a swipe the bar names the new image the next time it shows.
        info.setText(new File(imagePaths.get(viewPager.getCurrentItem())).getName());
        info.setVisibility(info.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
