/*
 * Checks MainEdit at start, when opening a photo and when saving it. At start the source view's
 * touches go through the touch detector to the activity, the colour picker, value bar and save
 * progress bar are hidden, and only Open is enabled. Opening a photo shows it at its own size and
 * enables editing, while a file that can't be read leaves the shown photo and its uri alone.
 * Saving writes a JPEG with the drawings burned in, then reloads the plain photo with the drawings
 * kept as placed ones, and without mounted storage writes nothing.
 */
package com.melteto.NeonTextOnPhoto;

import static com.melteto.NeonTextOnPhoto.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

// Jobs 1, 2 and 10: start, open a photo, save
@RunWith(RobolectricTestRunner.class)
public class MainEditTest
{
	@Test
	public void startsWithItsViewsJoined()
	{
		MainEdit a = start();
		// The detector is the view's listener and hands its events on to the activity.
		assertSame(a.touchDetector, shadowOf(a.sourceView).getOnTouchListener());
		assertSame(a, a.touchDetector.touchListener);
		assertEquals(View.GONE, a.colorPickerView.getVisibility());
		assertEquals(View.GONE, a.valueBar.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.saveProgressBar).getVisibility());
		assertFalse(a.interAd.isLoaded());
		// Before a photo is open, text and font items are disabled while Open is enabled.
		Menu menu = menu(a);
		assertTrue(menu.findItem(R.id.open).isEnabled());
		assertFalse(menu.findItem(R.id.text).isEnabled());
		assertFalse(menu.findItem(R.id.font).isEnabled());
	}

	@Test
	public void opensAPhotoAtItsSize() throws Exception
	{
		MainEdit a = start();
		Uri uri = photo(200, 100);
		open(a, uri);
		Bitmap shown = a.sourceView.getImageBitmap();
		// The 200 x 100 photo is shown unscaled as a 200 x 100 bitmap.
		assertEquals(200, shown.getWidth());
		assertEquals(100, shown.getHeight());
		assertEquals(uri, a.imageUri);
		assertEquals(SourceView.PICTURE, a.editState);
		// A freshly opened photo counts as unchanged.
		assertFalse(a.sourceView.isPictureUpdated());
		assertTrue(menu(a).findItem(R.id.text).isEnabled());

		// A missing file gives the load error toast and keeps the earlier bitmap and uri.
		open(a, Uri.fromFile(new File("/no/such/photo.png")));
		assertEquals(a.getString(R.string.imageLoadErr), ShadowToast.getTextOfLatestToast());
		assertSame(shown, a.sourceView.getImageBitmap());
		assertEquals(uri, a.imageUri);
	}

	@Test
	public void savesThePhotoWithItsDrawings() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainEdit a = startWithPhoto();
		text(a, "Neon");
		Bitmap shown = a.sourceView.getImageBitmap();
		shadowOf(a).clickMenuItem(R.id.save);
		// Checked before idle: while the save runs the progress bar shows and Open is disabled.
		assertEquals(View.VISIBLE, a.findViewById(R.id.saveProgressBar).getVisibility());
		assertFalse(menu(a).findItem(R.id.open).isEnabled());
		idle();

		File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"NeonTextOnPhoto").listFiles();
		assertEquals(1, files.length);
		// The name is Neon_, eight digits, an underscore, six digits and .jpg.
		assertTrue(files[0].getName().matches("Neon_\\d{8}_\\d{6}\\.jpg"));
		Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(files[0]));
		assertEquals(200, saved.getWidth());
		// White pixels in the file show the text drawing was written into it.
		assertTrue(count(saved, Color.WHITE) > 100);
		assertEquals(a.getString(R.string.pictureSaved), ShadowToast.getTextOfLatestToast());
		// Reloaded, the drawing placed and still editable
		assertNotSame(shown, a.sourceView.getImageBitmap());
		// The reloaded photo has no white, so the text lives only as a placed drawing.
		assertEquals(0, count(a.sourceView.getImageBitmap(), Color.WHITE));
		assertEquals(1, a.sourceView.getPictureList().size());
		assertEquals(1, a.drawingList.size());
		assertFalse(a.sourceView.isPictureUpdated());
		assertEquals(View.GONE, a.findViewById(R.id.saveProgressBar).getVisibility());
		assertTrue(menu(a).findItem(R.id.save).isEnabled());
	}

	@Test
	public void savesNothingWithoutStorage() throws Exception
	{
		// Storage is left as Robolectric gives it, with no mounted state set.
		MainEdit a = startWithPhoto();
		text(a, "Neon");
		shadowOf(a).clickMenuItem(R.id.save);
		idle();
		assertEquals(a.getString(R.string.storageErr), ShadowToast.getTextOfLatestToast());
		// Neither the error toast's absence nor a created folder is allowed here: no directory may
		// exist.
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"NeonTextOnPhoto").exists());
	}
}
