/*
 * Checks SourceView's building of text and ColorPickerView's response to touches. createText
 * splits each line into runs drawn as glyph paths and runs drawn as emoji bitmaps, with positions
 * relative to the line's start, and lays the lines out left, centred or right, with the whole path
 * centred on x 0. lineBounds finds each line's extent by clipping the text path to the top and
 * bottom halves of its bounds. The picker test measures, lays out and draws a picker, then touches
 * its hue ring, its saturation and value square and its check bar, and reads the colours a small
 * listener keeps.
 */
package com.melteto.NeonTextOnPhoto;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

// The rules of SourceView's text and ColorPickerView's touches
@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
	@Test
	public void splitsLinesIntoGlyphRunsAndEmojiRuns()
	{
		SourceView view = new SourceView(RuntimeEnvironment.getApplication());
		// In "Ab", two emoji, " c", newline, "x", the chars run A 0, b 1, space 2, emoji 3 to 6,
		// space 7, c 8, x at 0 of the second line.
		view.createText("Ab \uD83D\uDE00\uD83D\uDE00 c\nx", Typeface.DEFAULT, SourceView.TEXT_ALIGN_LEFT, 1);
		// Glyph runs 0 to 2 and 8 to 9 close with -1, -1, then the second line's run 0 to 1 closes
		// too; the spaces fall in neither run.
		assertArrayEquals(new int[] { 0, 2, 8, 9, -1, -1, 0, 1, -1, -1 }, Arrays.copyOf(view.pathPositions, 10));
		// The two emoji form one run 3 to 7 on the first line, and the second line has none.
		assertArrayEquals(new int[] { 3, 7, -1, -1, -1, -1 }, Arrays.copyOf(view.emojiPositions, 6));
		// Only the first line, which holds emoji, gets an emoji bitmap.
		assertNotNull(view.emojiBmps[0]);
		assertNull(view.emojiBmps[1]);
	}

	// The bounds of the first and second line of the text's path
	private static Rect[] lineBounds(SourceView view, int align)
	{
		view.createText("WWWWWW\nI", Typeface.DEFAULT, align, 1);
		// The whole path stays centred on x 0 whatever the align.
		assertEquals(0, view.itemBounds0.centerX(), 0.5);
		Rect all = new Rect();
		view.itemBounds0.roundOut(all);
		Rect[] lines = new Rect[2];
		for (int i = 0; i < 2; i++)
		{
			Region region = new Region();
			// The top half of the rounded-out bounds holds the first line and the bottom half the
			// second.
			region.setPath(view.itemPath0, new Region(all.left, i == 0 ? all.top : all.centerY(),
					all.right, i == 0 ? all.centerY() : all.bottom));
			lines[i] = region.getBounds();
		}
		return lines;
	}

	@Test
	public void alignsLinesLeftCentredAndRight()
	{
		SourceView view = new SourceView(RuntimeEnvironment.getApplication());
		Rect[] left = lineBounds(view, SourceView.TEXT_ALIGN_LEFT);
		// Left edges meet within 20 px, and the short line ends before the long one's middle.
		assertEquals(left[0].left, left[1].left, 20);
		assertTrue(left[1].right < left[0].centerX());
		Rect[] centre = lineBounds(view, SourceView.TEXT_ALIGN_CENTER);
		assertEquals(centre[0].centerX(), centre[1].centerX(), 10);
		Rect[] right = lineBounds(view, SourceView.TEXT_ALIGN_RIGHT);
		assertEquals(right[0].right, right[1].right, 20);
		assertTrue(right[1].left > right[0].centerX());
	}

	private static class Listener implements ColorPickerView.OnColorListener
	{
		/**
		 * The last colours the picker reported as picked and as selected.
		 */
		int picked, selected;

		@Override
		public void OnColorSelected(int color)
		{
			selected = color;
		}

		@Override
		public void OnColorPicked(int color)
		{
			picked = color;
		}
	}

	/**
	 * Every action is sent with one pointer at the same point.
	 */
	private static void touch(View view, float x, float y, int... actions)
	{
		for (int action : actions)
		{
			long now = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		}
	}

	@Test
	public void picksTheColourUnderTheFinger()
	{
		ColorPickerView picker = new ColorPickerView(RuntimeEnvironment.getApplication());
		Listener listener = new Listener();
		picker.setOnColorListener(listener);
		picker.setSelectAlpha(255);
		picker.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
		// Measured at most 320 x 600, the picker asks for a height of 400.
		assertEquals(400, picker.getMeasuredHeight());
		picker.layout(0, 0, 320, 400);
		picker.draw(new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888)));
		float cx = picker.wheelCenterX, cy = picker.wheelCenterY;
		int down = MotionEvent.ACTION_DOWN, up = MotionEvent.ACTION_UP;

		// The ring: the hue at its angle, between yellow and green below the centre
		touch(picker, cx, cy + picker.ringRadius, down, up);
		float[] hsv = new float[3];
		Color.colorToHSV(listener.picked, hsv);
		assertEquals(90, hsv[0], 1);
		// The square: saturation to the right, value upwards
		touch(picker, cx + picker.svSize, cy - picker.svSize, down, up);
		float[] full = new float[3];
		Color.colorToHSV(listener.picked, full);
		assertArrayEquals(new float[] { hsv[0], 1, 1 }, full, 0.02f);
		touch(picker, cx - picker.svSize, cy + picker.svSize, down, up);
		assertEquals(Color.BLACK, listener.picked);
		// Touches on the ring and square only pick; nothing is selected yet.
		assertEquals(0, listener.selected);
		// The check bar selects, from a touch that starts and ends in it
		float by = cy - picker.wheelRadius - picker.btnRadius * 1.5f;
		// A touch that starts at the centre and lifts on the bar does not select.
		touch(picker, cx, cy, down);
		touch(picker, cx, by, up);
		assertEquals(0, listener.selected);
		// A touch that starts and ends on the bar selects the picker's current colour.
		touch(picker, cx, by, down, up);
		assertEquals(picker.getSelectColor(), listener.selected);
		assertNotEquals(0, listener.selected);
	}
}
