package com.melteto.NeonTextOnPhoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

// What a user does with MainEdit, for the tests
final class Jobs
{
	static MainEdit start()
	{
		// setup() takes the activity through create, start and resume, so its views are laid out
		// before a test touches them.
		return Robolectric.buildActivity(MainEdit.class).setup().get();
	}

	static void idle()
	{
		// The main looper is paused under Robolectric, so posted work runs only when a test idles
		// it; this runs everything due now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// A blue photo file of w x h
	static Uri photo(int w, int h) throws IOException
	{
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		File file = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so every pixel reads back exactly blue and the quality of 100 is
			// ignored.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}

	// "Open photo", the picker answering uri
	static void open(MainEdit a, Uri uri)
	{
		shadowOf(a).clickMenuItem(R.id.open);
		// This is null, and the next line throws, if clicking Open started no activity for a
		// result.
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		idle();
	}

	static MainEdit startWithPhoto() throws IOException
	{
		MainEdit a = start();
		open(a, photo(200, 100));
		return a;
	}

	// "Text", typed in the dialog, OK
	static void text(MainEdit a, String text)
	{
		shadowOf(a).clickMenuItem(R.id.text);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's custom panel holds the EditText as its first child.
		EditText edit = (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
		edit.setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	// The item of a menu item's list dialog
	static void pick(MainEdit a, int menuItem, int position)
	{
		shadowOf(a).clickMenuItem(menuItem);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog.getListView()).performItemClick(position);
		idle();
	}

	// The view as it shows on screen
	static Bitmap screen(View view)
	{
		// The view must be laid out already, since a width or height of 0 makes createBitmap
		// throw.
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		return bmp;
	}

	// Pixels whose colour is near color's
	static int count(Bitmap bmp, int color)
	{
		int n = 0;
		for (int y = 0; y < bmp.getHeight(); y++)
			for (int x = 0; x < bmp.getWidth(); x++)
			{
				int c = bmp.getPixel(x, y);
				// Near means the red, green and blue differences add up to under 60; alpha is not
				// compared.
				if (Math.abs(Color.red(c) - Color.red(color)) + Math.abs(Color.green(c) - Color.green(color))
						+ Math.abs(Color.blue(c) - Color.blue(color)) < 60)
					n++;
			}
		return n;
	}

	// The options menu as it shows
	static Menu menu(MainEdit a)
	{
		// The PopupMenu only supplies an empty Menu for the activity to fill. It is never shown.
		Menu menu = new PopupMenu(a, a.sourceView).getMenu();
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	// A tap, once GestureDetector has waited for a second one
	static void tap(View view, float x, float y)
	{
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		// A single tap is confirmed only after the double-tap timeout, so the clock moves on a
		// second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	// A finger (or two) on the view: action and x, y of each pointer
	static void touch(View view, int action, float... xy)
	{
		// The values are x, y pairs, and pointer i gets id i. An odd last value is dropped.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
