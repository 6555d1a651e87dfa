/*
 * Checks touches on the SourceView of MainEdit with the 200 x 100 photo open, shown 1.6 times in
 * the 320 x 414 view. One finger on the drawing moves it in photo units, two fingers zoom it or
 * turn it in steps of 90 degrees, the menu mirrors it, and dragging it off the photo deletes it.
 * Touches off the drawing move and zoom the photo instead, a double tap fits the photo again, and
 * a long press hides the drawings until the finger lifts. A tap off the drawing places it among
 * the pictures, and a tap on a placed drawing takes it back to edit.
 */
package com.melteto.NeonTextOnPhoto;

import static android.view.MotionEvent.*;
import static com.melteto.NeonTextOnPhoto.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

// Jobs 8 and 9: touches on the photo, as MotionEvents on the SourceView
@RunWith(RobolectricTestRunner.class)
public class TouchTest
{
	/**
	 * Codes for the second finger, pointer index 1, going down and up.
	 */
	private static final int POINTER_1_DOWN = ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT);
	private static final int POINTER_1_UP = ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT);

	// The 200 x 100 photo shows 1.6 times, centred in the 320 x 414 view
	private static final float SCALE = 1.6f, CX = 160, CY = 207;

	/**
	 * Both fingers start d0 either side of x and spread to d1 either side, so the zoom factor is
	 * d1 / d0.
	 */
	private static void zoom(View v, float x, float y, float d0, float d1)
	{
		touch(v, ACTION_DOWN, x - d0, y);
		touch(v, POINTER_1_DOWN, x - d0, y, x + d0, y);
		touch(v, ACTION_MOVE, x - d1, y, x + d1, y);
		touch(v, POINTER_1_UP, x - d1, y, x + d1, y);
		touch(v, ACTION_UP, x - d1, y);
	}

	@Test
	public void movesZoomsTurnsAndMirrorsADrawing() throws Exception
	{
		MainEdit a = startWithPhoto();
		pick(a, R.id.symbol, 0);
		View v = a.sourceView;
		RectF r0 = a.sourceView.getDrawRectf();
		// A finger down on the drawing shows the guideline until it lifts.
		touch(v, ACTION_DOWN, CX, CY);
		assertTrue(a.overlayView.hasGuideline);
		touch(v, ACTION_MOVE, CX + 16, CY + 8);
		touch(v, ACTION_UP, CX + 16, CY + 8);
		assertFalse(a.overlayView.hasGuideline);
		RectF r1 = a.sourceView.getDrawRectf();
		// A screen move of 16, 8 is 10, 5 in photo units at scale 1.6.
		assertEquals(r0.left + 16 / SCALE, r1.left, 0.1);
		assertEquals(r0.top + 8 / SCALE, r1.top, 0.1);

		// Fingers from 20 to 40 either side double the drawing's width.
		zoom(v, CX, CY, 20, 40);
		assertEquals(2, a.sourceView.getDrawRectf().width() / r1.width(), 0.1);

		// Two fingers turned by 80 degrees: a turn of 90
		touch(v, ACTION_DOWN, CX, CY);
		touch(v, POINTER_1_DOWN, CX, CY, CX + 40, CY);
		// The second finger goes from 40, 0 to 7, 39 from the first, a turn of atan2(39, 7), about
		// 80 degrees, kept as 90.
		touch(v, ACTION_MOVE, CX, CY, CX + 7, CY + 39);
		touch(v, ACTION_UP, CX, CY);
		assertEquals(90, a.sourceView.getDrawAngle(), 0);
		assertEquals(90, a.overlayView.getBoundAngle(), 0);

		shadowOf(a).clickMenuItem(R.id.mirrorHorizontal);
		// Mirroring sets the view's dScaleX to -1 and flips the overlay's width negative.
		assertEquals(-1, a.sourceView.dScaleX, 0);
		assertTrue(a.overlayView.isNegativeWidth());
		shadowOf(a).clickMenuItem(R.id.mirrorVertical);
		assertEquals(-1, a.drawing.scaleY, 0);
		assertTrue(a.overlayView.isNegativeHeight());

		// Dragged off the photo it turns red, and is deleted there
		touch(v, ACTION_DOWN, CX, CY);
		// 200 px below the centre is past the photo, which spans 160 px on screen, so the overlay
		// turns red and release deletes the drawing.
		touch(v, ACTION_MOVE, CX, CY + 200);
		assertTrue(a.overlayView.isRed);
		touch(v, ACTION_UP, CX, CY + 200);
		assertNull(a.drawing);
		assertEquals(SourceView.PICTURE, a.editState);
		assertTrue(a.sourceView.getPictureList().isEmpty());
	}

	@Test
	public void movesZoomsAndFitsThePhoto() throws Exception
	{
		MainEdit a = startWithPhoto();
		pick(a, R.id.symbol, 0);
		View v = a.sourceView;
		// A copy of the fitted matrix, to compare after the double tap.
		Matrix fit = new Matrix(a.sourceView.getImageMatrix());
		RectF rectf = a.sourceView.getDrawRectf(), bound = a.overlayView.getBoundRectf();
		// A drag that starts off the drawing moves the photo, not the drawing.
		touch(v, ACTION_DOWN, 10, 10);
		touch(v, ACTION_MOVE, 30, 20);
		touch(v, ACTION_UP, 30, 20);
		float[] m = new float[9];
		a.sourceView.getImageMatrix().getValues(m);
		// The fitted photo spans the full 320 px width with no offset, so the 20 px drag gives a
		// translation of 20.
		assertEquals(20, m[Matrix.MTRANS_X], 0.01);
		// The drawing keeps its place on the photo and its overlay bound follows the photo 20 px.
		assertEquals(rectf, a.sourceView.getDrawRectf());
		assertEquals(bound.left + 20, a.overlayView.getBoundRectf().left, 0.01);

		// Fingers from 10 to 20 either side double the scale from 1.6 to 3.2.
		zoom(v, 50, 20, 10, 20);
		a.sourceView.getImageMatrix().getValues(m);
		assertEquals(SCALE * 2, m[Matrix.MSCALE_X], 0.01);

		// Two taps 100 ms apart are a double tap, which fits the photo again and restores the
		// bound.
		touch(v, ACTION_DOWN, 10, 10);
		touch(v, ACTION_UP, 10, 10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		touch(v, ACTION_DOWN, 10, 10);
		touch(v, ACTION_UP, 10, 10);
		assertEquals(fit, a.sourceView.getImageMatrix());
		assertEquals(bound, a.overlayView.getBoundRectf());

		// A long press shows the photo alone until the finger lifts
		touch(v, ACTION_DOWN, 10, 10);
		// Waiting past the long press timeout hides the drawings and overlay while the finger
		// stays down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		assertFalse(a.sourceView.isDrawPicture);
		assertEquals(View.INVISIBLE, a.overlayView.getVisibility());
		touch(v, ACTION_UP, 10, 10);
		assertTrue(a.sourceView.isDrawEdit);
		assertEquals(View.VISIBLE, a.overlayView.getVisibility());
	}

	@Test
	public void placesADrawingAndTakesItBack() throws Exception
	{
		MainEdit a = startWithPhoto();
		pick(a, R.id.symbol, 0);
		Drawing star = a.drawing;
		RectF rectf = a.sourceView.getDrawRectf();
		// A tap off the drawing places it: no drawing is under edit and the picture and drawing
		// lists hold it.
		tap(a.sourceView, 10, 10);
		assertNull(a.drawing);
		assertEquals(SourceView.PICTURE, a.editState);
		assertEquals(1, a.sourceView.getPictureList().size());
		assertEquals(1, a.drawingList.size());
		assertEquals(star.text, a.drawingList.get(0).text);
		assertTrue(a.sourceView.isPictureUpdated());

		// A tap on the placed drawing at the photo's centre takes it back to edit, emptying both
		// lists and keeping its rect.
		tap(a.sourceView, CX, CY);
		assertEquals(star.text, a.drawing.text);
		assertEquals(SourceView.EDIT, a.editState);
		assertTrue(a.sourceView.getPictureList().isEmpty());
		assertTrue(a.drawingList.isEmpty());
		assertEquals(rectf, a.sourceView.getDrawRectf());
	}
}
