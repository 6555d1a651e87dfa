/*
 * Writes a bitmap to a JPEG file on a worker thread and then updates the editing screen that
 * started it. Before the work runs, it locks the host's edit menu, shows a progress bar and
 * removes any media-store row for the target path. After a successful write, it asks the media
 * scanner to index the file and toasts the results. It then reloads or clears the host's picture,
 * unlocks the menu and may show an interstitial ad.
 */
package com.melteto.NeonTextOnPhoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.view.View;

import java.io.File;

class SaveBitmapTask extends AsyncTask<Bitmap, Integer, int[]>
{
	private static final String TAG = "SaveBitmapTask";
	private static final boolean DBG = false;

	private MainEdit host;
	private Context appContext;
	private MainEdit.ImageUriScanner imageUriScanner;
	private String dirName;
	private String fileName;
	private String pathName;

	SaveBitmapTask(MainEdit host, MainEdit.ImageUriScanner imageUriScanner,
			String dirName, String fileName)
	{
		this.host = host;
		this.imageUriScanner = imageUriScanner;
		this.dirName = dirName;
		this.fileName = fileName;
		appContext = this.host.getApplicationContext();
		// With dirName "d" and fileName "n", this is "d/n.jpg", the path that is deleted and
		// scanned.
		pathName = this.dirName + File.separator + this.fileName + ".jpg";
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		if (host != null)
		{
			host.enableEditMenu(false);
			host.findViewById(R.id.saveProgressBar).setVisibility(View.VISIBLE);
		}
		Util.DeleteImageUri(appContext, pathName);
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
	}

	@Override
	protected int[] doInBackground(Bitmap... params)
	{
		// Only the first bitmap is used; the result holds up to two error string ids, and zero
		// means no error.
		return Util.WriteBitmapExternal(dirName, fileName + ".jpg", params[0]);
	}

	@Override
	protected void onPostExecute(int[] result)
	{
		super.onPostExecute(null);
		if (result[0] == 0)
		{
			String[] file =
			{ pathName }, mimeType =
			{ "image/jpeg" };
			MediaScannerConnection.scanFile(appContext, file, mimeType, imageUriScanner);
		}
		// A zero here becomes the success message; zero entries are skipped by the toast helper.
		if (result[0] == 0)
			result[0] = R.string.pictureSaved;
		Util.ShowToastMessage(appContext, new int[]
		{ result[0] });
		if (host != null)
		{
			if (!host.isDestroyed)
			{
				int errMsg = 0;
				// loadBackImage returns an error string id, with 0 meaning success.
				if (!imageUriScanner.imageUriUpdated)
					errMsg = host.loadBackImage(host.imageUri);
				else
					host.removeAllDrawing();
				if (errMsg == 0)
				{
					host.sourceView.markPicture();
					host.enableEditMenu(true);
				}
				else
				{
					host.imageUri = null;
					host.enableEditMenu(true);
					host.setEditState(SourceView.PICTURE);
				}
				host.findViewById(R.id.saveProgressBar).setVisibility(View.GONE);
				if (!host.isPaused && host.interAd != null && host.interAd.isLoaded())
					host.interAd.show();
				Util.ShowToastMessage(appContext, new int[]
				{ errMsg });
			}
		}
		// Drops the activity reference so the finished task does not keep it reachable.
		host = null;
		appContext = null;
	}
}
