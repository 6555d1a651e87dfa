/*
 * Checks that MainEdit's work survives re-creation of the activity, that Back asks before unsaved
 * work is lost, and that a Drawing's rectf comes back after Java serialization. The first test
 * builds a state with two placed drawings and one drawing under edit, with mirror, paint mode,
 * glow and view geometry set, then compares every part of it after recreate. The second shows Back
 * held by a dialog until a save has run. The third reads a serialized Drawing back and expects its
 * rectf only after createRectf.
 */
package com.melteto.NeonTextOnPhoto;

import static android.view.MotionEvent.*;
import static com.melteto.NeonTextOnPhoto.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

// Job 11: the work kept across re-creation, and Back asking before unsaved work is lost
@RunWith(RobolectricTestRunner.class)
public class KeepWorkTest
{
	@Test
	public void keepsTheWorkAcrossRecreation() throws Exception
	{
		// The controller is kept so that recreate can later act on this same activity.
		ActivityController<MainEdit> controller = Robolectric.buildActivity(MainEdit.class).setup();
		MainEdit a = controller.get();
		open(a, photo(200, 100));
		text(a, "Neon");
		// 160, 207 is the photo's centre on screen, so this drag moves the new text drawing by 10
		// px right and 7 px up.
		touch(a.sourceView, ACTION_DOWN, 160, 207);
		touch(a.sourceView, ACTION_MOVE, 170, 200);
		touch(a.sourceView, ACTION_UP, 170, 200);
		// Mirrors the drawing under edit; the scaleX of -1 is checked on drawingList's first entry
		// after recreate.
		shadowOf(a).clickMenuItem(R.id.mirrorHorizontal);
		// A tap off the drawing places it, and the symbol below is placed the same way, giving two
		// pictures.
		tap(a.sourceView, 5, 5);
		pick(a, R.id.symbol, 0);
		tap(a.sourceView, 5, 5);
		text(a, "Edit");
		shadowOf(a).clickMenuItem(R.id.fill);
		shadowOf(a).clickMenuItem(R.id.glow);
		// Glow was the last value item chosen, so progress 90 becomes a glowSpread of 0.9.
		a.valueBar.setProgress(90);
		RectF rectf = a.sourceView.getDrawRectf();
		Bitmap screen = screen(a.sourceView);

		// recreate destroys this activity and builds a new instance from its saved state.
		MainEdit b = controller.recreate().get();
		idle();
		assertNotSame(a, b);
		assertEquals(a.imageUri, b.imageUri);
		assertEquals(2, b.sourceView.getPictureList().size());
		assertEquals(-1, b.drawingList.get(0).scaleX, 0);
		assertEquals(SourceView.EDIT, b.editState);
		assertEquals("Edit", b.drawing.text);
		assertEquals(SourceView.FILL, b.drawing.paintMode);
		assertEquals(0.9f, b.drawing.glowSpread, 0);
		assertEquals(rectf, b.sourceView.getDrawRectf());
		// The new view must draw pixel for pixel what the old one did.
		assertTrue(screen.sameAs(screen(b.sourceView)));
	}

	@Test
	public void asksBeforeLeavingUnsavedWork() throws Exception
	{
		// Saving needs external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTasks run inline, so the save is done by the idle after clicking save.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainEdit a = startWithPhoto();
		pick(a, R.id.symbol, 0);
		tap(a.sourceView, 5, 5);
		// Placing a drawing left unsaved work, so Back shows a dialog rather than finishing.
		a.onBackPressed();
		assertFalse(a.isFinishing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(a.isFinishing());

		// After a save nothing is unsaved, and Back finishes without asking.
		shadowOf(a).clickMenuItem(R.id.save);
		idle();
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void keepsADrawingsRectfThroughSerialization() throws Exception
	{
		Drawing drawing = new Drawing(MainEdit.TEXT, SourceView.OUTLINE, 0.1f);
		drawing.rectf.set(1, 2, 3, 4);
		drawing.exposeRectf();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(drawing);
		Drawing read = (Drawing) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// The rectf field is not restored by reading the object; createRectf rebuilds it from what
		// exposeRectf kept.
		assertNull(read.rectf);
		read.createRectf();
		assertEquals(new RectF(1, 2, 3, 4), read.rectf);
		assertEquals(0.1f, read.outlineWidth, 0);
	}
}
