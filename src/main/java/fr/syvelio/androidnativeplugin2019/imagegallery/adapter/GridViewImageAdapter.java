/*
 * Fills a grid with one cell per image path and decodes each cell's picture on a background
 * AsyncTask while a placeholder and a spinner show. Both path lists are sorted in place at
 * construction. Thumbnails are used only when the two lists have equal length, and they are paired
 * with files by index. getView binds a ViewHolder to a cell, records its position and starts a
 * decode task. The task opens a stream through getStream from assets, an OBB via Utils, or the
 * file system, and onPostExecute puts the bitmap or the placeholder into the cell. Tapping a cell
 * starts FullImageActivity with that cell's position and the asset directory.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import fr.syvelio.androidnativeplugin2019.R;
import fr.syvelio.androidnativeplugin2019.imagegallery.FullImageActivity;
import fr.syvelio.androidnativeplugin2019.imagegallery.helper.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GridViewImageAdapter extends ArrayAdapter<String>  {

	private static final String TAG = "ImageGallery";

	private Activity _activity;
	private ArrayList<String> _filePaths = new ArrayList<String>();
	private ArrayList<String> _thumbFilePaths = new ArrayList<String>();
	private int imageWidth;
	private int columnWidth;
	private int defaultImageResource;

	private boolean _isFromAsset;

	private boolean _isFromObb;

	private Utils utils;

	private String _assetDirectoryPath;

	public GridViewImageAdapter(Activity activity,
								ArrayList<String> filePaths, ArrayList<String> thumbFilePaths, int imageWidth, int columnWidth, String assetDir, boolean isFromAsset, boolean isFromObb) {
		// Resource id 0 is passed because getView inflates its own layout. The base class keeps
		// the same list reference that is sorted below, so its order matches _filePaths.
		super(activity,0,filePaths);
		this._activity = activity;
		this._filePaths = filePaths;
		this._thumbFilePaths = thumbFilePaths;
		this.imageWidth = imageWidth;
		this.columnWidth = columnWidth;
		this._assetDirectoryPath = assetDir;
		this._isFromAsset = isFromAsset;
		this._isFromObb = isFromObb;

		utils = new Utils(_activity);

		Collections.sort(_filePaths, new Comparator<String>()
        {

            @Override
            public int compare(String str1, String str2) {

                return str1.compareTo(str2);
            }
        });

		// Both lists use the same ordering, so thumbnail i matches file i when their names sort
		// alike. For example, "a.jpg","b.jpg" pair with "a_t.jpg","b_t.jpg".
		Collections.sort(_thumbFilePaths, new Comparator<String>()
		{

			@Override
			public int compare(String str1, String str2) {

				return str1.compareTo(str2);
			}
		});

        // The placeholder shows while a cell loads and whenever its decode yields no bitmap.
        defaultImageResource = R.drawable.androidnativeplugin_tailoralogo_256;
	}

	@Override
	public int getCount() {
		return this._filePaths.size();
	}

	@Override
	public String getItem(int position) {
		return this._filePaths.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The ids are simply the positions.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vHolder =  null;
		Log.v(TAG, "getView : " + position);
		// A new cell gets its holder, click listener and thumbnail choice once. A recycled cell
		// reuses all three, and only its position changes below.
		if (convertView == null) {
			Log.v(TAG, "newView : " + position);
			vHolder = new ViewHolder();

			LayoutInflater inflater = this._activity.getLayoutInflater();

			convertView = inflater.inflate(R.layout.androidnativeplugin_gallery_griditemlayout, null);

			vHolder.imageView = convertView
					.findViewById(R.id.imageView);
			vHolder.progressBar = convertView.findViewById(R.id.progressBar);

			convertView.setTag(vHolder);
			// The listener keeps the holder rather than a position, so a recycled cell opens the
			// position it was last given.
			vHolder.imageView.setOnClickListener(new OnImageClickListener(vHolder, _assetDirectoryPath));
			// Equal sizes is the only check made. A thumbnail list of any other length, including
			// an empty one, makes the cell decode the full image.
			vHolder.hasThumbnail = _thumbFilePaths.size() == _filePaths.size();
		} else {
			Log.v(TAG, "convertView : " + position);
			vHolder = (ViewHolder) convertView.getTag();
		}

		vHolder.position = position;

		// Resetting to the placeholder first stops a recycled cell from showing its previous image
		// until the new decode finishes.
		vHolder.imageView.setImageResource(this.defaultImageResource);

		vHolder.progressBar.setVisibility(View.VISIBLE);
		vHolder.progressBar.setIndeterminate(true);
		// A fresh task starts on every getView call, including calls for recycled cells.
		new DownloadAsyncTask().execute(vHolder);

		return convertView;
	}

	private static class ViewHolder {
		Bitmap bitmap;
		ImageView imageView;
		ProgressBar progressBar;
		int position;
		boolean hasThumbnail;
	}

	class OnImageClickListener implements View.OnClickListener {

		ViewHolder _vHolder;
		String _assetDirPath;

		public OnImageClickListener(ViewHolder vHolder, String assetDirPath) {
			this._vHolder = vHolder;
			this._assetDirPath = assetDirPath;
		}

		@Override
		public void onClick(View v) {
			// on selecting grid view image
            Intent i = new Intent(_activity, FullImageActivity.class);
            // This value is an index into the sorted file list.
            i.putExtra("position", _vHolder.position);
            i.putExtra("assetDirPath", _assetDirPath);
			Log.v(TAG, "OnClick on position : " + _vHolder.position);
			_activity.startActivity(i);
		}

	}

    /*
      * Async task that decodes the image shown in a grid cell.
      */
    private class DownloadAsyncTask extends AsyncTask<ViewHolder, Void, ViewHolder> {
        @Override
        protected ViewHolder doInBackground(ViewHolder... params) {
			ViewHolder vHolder = params[0];

			// This runs off the UI thread and reads the holder's position at the time it runs.
			// Thumbnails and OBB images pass a fixed second argument, while other full images pass
			// imageWidth for both dimensions.
			if (vHolder.hasThumbnail) {
				InputStream ins = getStream(_thumbFilePaths.get(vHolder.position));
				vHolder.bitmap = Utils.decodeStream(
						ins, 1);
			} else {
				InputStream ins = getStream(_filePaths.get(vHolder.position));
				if (_isFromObb) {
					vHolder.bitmap = Utils.decodeStream(
							ins, 4);
				} else {
					vHolder.bitmap = Utils.decodeStream(
							ins, imageWidth, imageWidth);
				}
			}
			return vHolder;

        }
        @Override
        protected void onPostExecute(ViewHolder result) {
			// This runs on the UI thread. A null bitmap falls back to the placeholder, and the
			// spinner is hidden in either case.
			if (result.bitmap != null) {
				result.imageView.setImageBitmap(result.bitmap);
			} else {
				result.imageView.setImageResource(defaultImageResource);
			}
			result.progressBar.setVisibility(View.INVISIBLE);
        }

    }
	/**
	 * Assets are checked before the OBB. Any failure is printed and null is returned, so callers
	 * get null rather than an exception.
	 */
	public InputStream getStream(String pathName) {
		InputStream ins = null;

		if (_isFromAsset) {
			try {
				ins = this._activity.getAssets().open(pathName);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (_isFromObb) {
			try {
				ins = utils.GetObbStream(pathName);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			try {
				ins = new FileInputStream(pathName);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return ins;
	}
}
