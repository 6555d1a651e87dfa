/*
 * Checks adding text and symbols to the open photo and styling and colouring them. Each test
 * starts from the 200 x 100 photo, makes a drawing through the menu and its dialogs, and checks
 * both the Drawing's fields and the pixels of the source view. The helper changes captures the
 * view after idle and requires it to differ from the previous capture, and value adds a menu item
 * that opens the value bar with a progress, so every style step is shown to change the drawing on
 * screen. Colour is chosen through ColorPickerView's ring, square and check bar.
 */
package com.melteto.NeonTextOnPhoto;

import static com.melteto.NeonTextOnPhoto.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Jobs 3 to 7: add text and symbols, style and colour them
@RunWith(RobolectricTestRunner.class)
public class NeonTest
{
	@Test
	public void addsAndEditsText() throws Exception
	{
		MainEdit a = startWithPhoto();
		// Two lines, the second holding an emoji given as a surrogate pair.
		text(a, "Neon\nLight \uD83D\uDE00");
		Drawing drawing = a.drawing;
		assertEquals(MainEdit.TEXT, drawing.type);
		assertEquals(SourceView.EDIT, a.editState);
		assertEquals(View.VISIBLE, a.overlayView.getVisibility());
		RectF bound = a.overlayView.getBoundRectf();
		assertTrue(bound.width() > 100);
		// Placed centred on the photo, fitted in it
		RectF rectf = a.sourceView.getDrawRectf();
		assertTrue(new RectF(a.sourceView.getSourceRect()).contains(rectf));
		// The photo is 200 wide in its own units, so a centred drawing has centre x 100.
		assertEquals(100, rectf.centerX(), 1);
		// Emoji bitmaps are kept per line, and the emoji is on the second line, index 1.
		assertNotNull(a.sourceView.emojiBmps[1]);
		// White pixels on screen show the text drawn in its default white.
		assertTrue(count(screen(a.sourceView), Color.WHITE) > 100);

		// Typing again while a text is under edit changes the same Drawing and resizes its overlay
		// bound.
		text(a, "Glow");
		assertSame(drawing, a.drawing);
		assertEquals("Glow", drawing.text);
		assertNotEquals(bound, a.overlayView.getBoundRectf());
	}

	@Test
	public void addsSymbols() throws Exception
	{
		MainEdit a = startWithPhoto();
		pick(a, R.id.symbol, 0);
		Drawing star = a.drawing;
		assertEquals(MainEdit.SYMBOL, star.type);
		assertEquals("\u2605", star.text);
		Bitmap screen = screen(a.sourceView);
		assertTrue(count(screen, Color.WHITE) > 100);
		// Picking another symbol while one is under edit swaps its text in the same Drawing.
		pick(a, R.id.symbol, 2);
		assertSame(star, a.drawing);
		assertEquals("\u2665", star.text);
		assertFalse(screen.sameAs(screen(a.sourceView)));
		// Text from an edited symbol keeps its colour and place
		star.mainColor = Color.RED;
		RectF place = a.sourceView.getDrawRectf();
		// Text typed while a symbol is under edit turns it into text with the same colour,
		// vertical centre and width, each within 0.1.
		text(a, "Heart");
		assertEquals(MainEdit.TEXT, a.drawing.type);
		assertEquals(Color.RED, a.drawing.mainColor);
		RectF rectf = a.sourceView.getDrawRectf();
		assertEquals(place.centerY(), rectf.centerY(), 0.1);
		assertEquals(place.width(), rectf.width(), 0.1);
	}

	// Each step changes what is drawn and the Drawing's value
	private static Bitmap changes(MainEdit a, Bitmap before)
	{
		// Idle first, so redraws posted by the last step are done before capturing.
		idle();
		Bitmap after = screen(a.sourceView);
		assertFalse(before.sameAs(after));
		return after;
	}

	private static Bitmap value(MainEdit a, int item, int progress, Bitmap before)
	{
		shadowOf(a).clickMenuItem(item);
		// Each value item shows the value bar before its progress is set.
		assertEquals(View.VISIBLE, a.valueBar.getVisibility());
		a.valueBar.setProgress(progress);
		return changes(a, before);
	}

	@Test
	public void stylesText() throws Exception
	{
		MainEdit a = startWithPhoto();
		text(a, "Neon\nsign");
		Drawing d = a.drawing;
		Bitmap screen = screen(a.sourceView);
		pick(a, R.id.font, 1);
		assertEquals(1, d.textFont);
		screen = changes(a, screen);
		shadowOf(a).clickMenuItem(R.id.bold);
		assertTrue(d.isTextBold);
		// The Bold item's check mark follows the Drawing's bold flag.
		assertTrue(menu(a).findItem(R.id.bold).isChecked());
		screen = changes(a, screen);
		shadowOf(a).clickMenuItem(R.id.italic);
		assertTrue(d.isTextItalic);
		screen = changes(a, screen);
		shadowOf(a).clickMenuItem(R.id.alignRight);
		assertEquals(SourceView.TEXT_ALIGN_RIGHT, d.textAlign);
		screen = changes(a, screen);
		RectF bound = a.overlayView.getBoundRectf();
		// Progress 100 gives a line spacing of 2, and the lines' overlay bound grows taller.
		screen = value(a, R.id.lineSpacing, 100, screen);
		assertEquals(2, d.lineSpacing, 0.01);
		assertTrue(a.overlayView.getBoundRectf().height() > bound.height());

		// Align and line spacing are for text only
		pick(a, R.id.symbol, 0);
		// With a symbol under edit, align and line spacing are disabled, while font still applies.
		assertFalse(menu(a).findItem(R.id.align).isEnabled());
		assertFalse(menu(a).findItem(R.id.lineSpacing).isEnabled());
		pick(a, R.id.font, 2);
		assertEquals(2, a.drawing.textFont);
		changes(a, screen);
	}

	@Test
	public void stylesTheNeon() throws Exception
	{
		MainEdit a = startWithPhoto();
		pick(a, R.id.symbol, 0);
		Drawing d = a.drawing;
		Bitmap screen = screen(a.sourceView);
		// Menu ids and the paint modes they set are matched by index.
		int[] modes = { R.id.fill, R.id.fillAndOutline, R.id.outline };
		int[] paintModes = { SourceView.FILL, SourceView.FILL_AND_STROKE, SourceView.OUTLINE };
		for (int i = 0; i < modes.length; i++)
		{
			shadowOf(a).clickMenuItem(modes[i]);
			assertEquals(paintModes[i], d.paintMode);
			screen = changes(a, screen);
		}
		RectF bound = a.overlayView.getBoundRectf();
		// Progress 40 gives an outline width of 0.4, and the wider outline widens the overlay
		// bound.
		screen = value(a, R.id.outlineWidth, 40, screen);
		assertEquals(0.4f, d.outlineWidth, 0.001);
		assertTrue(a.overlayView.getBoundRectf().width() > bound.width());
		// For glow, brightness and opacity the progress divided by 100 is the value: 100, 0 and 30
		// give 1, 0 and 0.3.
		screen = value(a, R.id.glow, 100, screen);
		assertEquals(1, d.glowSpread, 0.001);
		screen = value(a, R.id.brightness, 0, screen);
		assertEquals(0, d.brightness, 0.001);
		value(a, R.id.opacity, 30, screen);
		assertEquals(0.3f, d.opacity, 0.001);
	}

	@Test
	public void coloursADrawing() throws Exception
	{
		MainEdit a = startWithPhoto();
		pick(a, R.id.symbol, 0);
		a.drawing.opacity = 0.5f;
		shadowOf(a).clickMenuItem(R.id.colour);
		ColorPickerView picker = a.colorPickerView;
		idle();
		assertEquals(View.VISIBLE, picker.getVisibility());
		// The picker shows the main colour white with the opacity 0.5 as alpha 0x80.
		assertEquals(0x80FFFFFF, picker.getSelectColor());
		// Draws the picker once before its wheel positions are used for touches.
		screen(picker);
		// The ring on the right is red, the square's top right corner full
		float x = picker.wheelCenterX + picker.ringRadius, y = picker.wheelCenterY;
		touch(picker, MotionEvent.ACTION_DOWN, x, y);
		touch(picker, MotionEvent.ACTION_UP, x, y);
		// OR with 0xFF000000 ignores the alpha kept from the opacity, leaving the picked red.
		assertEquals(Color.RED, a.drawing.mainColor | 0xFF000000);
		assertTrue(count(screen(a.sourceView), Color.RED) > 100);
		// Picking a colour leaves the picker open; the check bar 1.5 button radii above the wheel
		// closes it.
		assertEquals(View.VISIBLE, picker.getVisibility());
		x = picker.wheelCenterX;
		y = picker.wheelCenterY - picker.wheelRadius - picker.btnRadius * 1.5f;
		touch(picker, MotionEvent.ACTION_DOWN, x, y);
		touch(picker, MotionEvent.ACTION_UP, x, y);
		assertEquals(View.GONE, picker.getVisibility());
	}
}
