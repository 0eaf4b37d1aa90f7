package fr.syvelio.androidnativeplugin2019.imagegallery;

import android.app.Activity;
import android.os.Bundle;
import android.widget.GridView;

import fr.syvelio.androidnativeplugin2019.R;
import fr.syvelio.androidnativeplugin2019.imagegallery.adapter.GridViewImageAdapter;
import fr.syvelio.androidnativeplugin2019.imagegallery.helper.Utils;

/**
 * Shows the images of the folder given as "assetDirPath" (a Unity asset path, an OBB path or a
 * plain folder) in a grid, with the images of "thumbDirPath" as thumbnails when it has one each.
 */
public class GridViewActivity extends Activity {

    private static final int NUM_OF_COLUMNS = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.androidnativeplugin_gallery_gridviewlayout);

        Utils utils = new Utils(this);
        String assetDirPath = getIntent().getStringExtra("assetDirPath");
        String thumbDirPath = getIntent().getStringExtra("thumbDirPath");

        int columnWidth = getResources().getDisplayMetrics().widthPixels / NUM_OF_COLUMNS;
        GridView gridView = findViewById(R.id.gridView);
        gridView.setNumColumns(NUM_OF_COLUMNS);
        gridView.setColumnWidth(columnWidth);

        gridView.setAdapter(new GridViewImageAdapter(this, utils.getFilePaths(assetDirPath),
                utils.getFilePaths(thumbDirPath), columnWidth, columnWidth, assetDirPath,
                utils.isAssetPath(assetDirPath), utils.isObbPath(assetDirPath)));
    }
}
