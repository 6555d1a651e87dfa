/*
 * Lets the user open a photo, lay neon-styled text or symbol drawings on it, and save the composed
 * image. A picked image is shown by loadBackImage, then newDrawing and showDrawing build the
 * edited drawing in SourceView and switch to the EDIT state, where OverlayView shows its guideline
 * bound. Menu items, the SeekBar and the colour picker change fields of the edited drawing and
 * push them to SourceView through applyStyle. Touch gestures move either the photo or the
 * drawing's bound. A tap outside places the drawing as a SourceView picture plus a copy in
 * drawingList, both lists kept at the same indexes, and saveImage paints every picture onto the
 * photo bitmap.
 */
package com.melteto.NeonTextOnPhoto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

/**
 * Receives gestures from TouchDetector, colours from ColorPickerView and values from the SeekBar,
 * all applied to the edited drawing or the photo.
 */
public class MainEdit extends AppCompatActivity implements TouchDetector.OnTouchListener,
		ColorPickerView.OnColorListener, SeekBar.OnSeekBarChangeListener
{
	@SuppressWarnings("unused")
	private static final String TAG = "MainEdit";
	@SuppressWarnings("unused")
	private static final boolean DBG = false;

	// Drawing types
	static final int TEXT = 0;
	static final int SYMBOL = 1;

	// The app's defaults for a new drawing
	private static final int DEFAULT_PAINT_MODE = SourceView.OUTLINE;
	/**
	 * Outline width, glow and brightness are fractions from 0 to 1, the same scale the SeekBar
	 * gives as progress over max.
	 */
	private static final float DEFAULT_OUTLINE_WIDTH = 0.1f;
	private static final float DEFAULT_GLOW = 0.5f;
	private static final float DEFAULT_BRIGHTNESS = 0.5f;

	/**
	 * Matched in onActivityResult to tell the image pick apart from other results.
	 */
	private static final int REQUEST_IMAGE = 1;
	/**
	 * Bundle keys used by onSaveInstanceState and restoreWork.
	 */
	private static final String KEY_IMAGE_URI = "imageUri";
	private static final String KEY_EDIT_STATE = "editState";
	private static final String KEY_DRAWING_LIST = "drawingList";
	private static final String KEY_DRAWING = "drawing";

	SourceView sourceView;
	OverlayView overlayView;
	ColorPickerView colorPickerView;
	SeekBar valueBar;
	TouchDetector touchDetector;
	InterstitialAd interAd;
	Uri imageUri;
	boolean isPaused, isDestroyed;
	/**
	 * When false, onPrepareOptionsMenu disables every item and group.
	 */
	boolean isMenuEnabled = true;
	/**
	 * One of SourceView's SOURCE, PICTURE or EDIT states, set through setEditState so SourceView
	 * and the overlay match it.
	 */
	int editState;
	// The drawing being edited, null when none
	Drawing drawing;
	// One drawing per picture in SourceView's picture list, same order
	ArrayList<Drawing> drawingList = new ArrayList<>();
	// The menu item whose value the SeekBar sets
	int valueItem;
	// A gesture started inside the edited drawing's guideline circle
	boolean isDrawingTouched;

	/**
	 * Handed to SaveBitmapTask with the saved file's name.
	 */
	class ImageUriScanner implements MediaScannerConnection.OnScanCompletedListener
	{
		boolean imageUriUpdated;

		@Override
		public void onScanCompleted(String path, Uri uri)
		{
			// A null uri leaves the flag false.
			if (uri != null)
				imageUriUpdated = true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_edit);
		sourceView = findViewById(R.id.sourceView);
		overlayView = findViewById(R.id.overlayView);
		colorPickerView = findViewById(R.id.colorPickerView);
		valueBar = findViewById(R.id.valueBar);
		// TouchDetector takes SourceView's raw touches and reports gestures to this activity's
		// onTouch methods.
		touchDetector = new TouchDetector(this, sourceView);
		touchDetector.setOnTouchListener(this, null);
		sourceView.setOnTouchListener(touchDetector);
		colorPickerView.setOnColorListener(this);
		valueBar.setOnSeekBarChangeListener(this);
		interAd = new InterstitialAd(this);
		// Starts with the photo alone, before any image is loaded.
		setEditState(SourceView.SOURCE);
		if (savedInstanceState != null)
			// The photo is fitted once the view has its size
			sourceView.post(() -> restoreWork(savedInstanceState));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isPaused = false;
	}

	@Override
	protected void onPause()
	{
		isPaused = true;
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		isDestroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_IMAGE_URI, imageUri);
		outState.putInt(KEY_EDIT_STATE, editState);
		// Each drawing's exposeRectf runs before the list is serialized, matched by createRectf in
		// restoreWork after reading it back.
		for (Drawing d : drawingList)
			d.exposeRectf();
		outState.putSerializable(KEY_DRAWING_LIST, drawingList);
		if (drawing != null)
		{
			// keepPlace copies the live place and angle from SourceView, so the drawing comes back
			// where the user left it.
			keepPlace();
			drawing.exposeRectf();
		}
		// A null drawing is stored too, and read back as no drawing being edited.
		outState.putSerializable(KEY_DRAWING, drawing);
	}

	@SuppressWarnings("unchecked")
	private void restoreWork(Bundle state)
	{
		imageUri = state.getParcelable(KEY_IMAGE_URI);
		// With no photo or one that no longer loads, nothing else is restored and the SOURCE state
		// from onCreate stays.
		if (imageUri == null || loadBackImage(imageUri) != 0)
			return;
		drawingList = (ArrayList<Drawing>) state.getSerializable(KEY_DRAWING_LIST);
		// Each placed drawing is rebuilt in its saved rectf and turned back into a picture in list
		// order, so picture indexes match drawingList again.
		for (Drawing d : drawingList)
		{
			d.createRectf();
			showDrawing(d, null);
			sourceView.createPicture(null);
		}
		// Read after the loop because each showDrawing there assigned its drawing to this field.
		drawing = (Drawing) state.getSerializable(KEY_DRAWING);
		// Replaces the EDIT state that the loop's showDrawing calls left behind.
		setEditState(state.getInt(KEY_EDIT_STATE));
		if (drawing != null)
		{
			drawing.createRectf();
			showDrawing(drawing, null);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Leaves without asking when there is no photo or no picture change to lose.
		if (sourceView.getDrawable() == null || !sourceView.isPictureUpdated())
		{
			super.onBackPressed();
			return;
		}
		new AlertDialog.Builder(this)
				.setMessage(R.string.exitConfirm)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main_edit, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean hasPhoto = isMenuEnabled && sourceView.getDrawable() != null;
		// Short-circuiting keeps drawing.type from being read when no drawing is edited.
		boolean isEdit = hasPhoto && drawing != null;
		menu.findItem(R.id.open).setEnabled(isMenuEnabled);
		menu.setGroupEnabled(R.id.photoGroup, hasPhoto);
		menu.setGroupEnabled(R.id.drawingGroup, isEdit);
		menu.setGroupEnabled(R.id.textGroup, isEdit && drawing.type == TEXT);
		menu.findItem(R.id.bold).setChecked(isEdit && drawing.isTextBold);
		menu.findItem(R.id.italic).setChecked(isEdit && drawing.isTextItalic);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.open:
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_IMAGE);
			break;
		case R.id.text:
			showTextDialog();
			break;
		case R.id.symbol:
			// The chosen symbol is fetched by its index from the same array the dialog lists.
			new AlertDialog.Builder(this)
					.setItems(R.array.symbols, (dialog, which) ->
							setSymbol(getResources().getStringArray(R.array.symbols)[which]))
					.show();
			break;
		case R.id.save:
			saveImage();
			break;
		case R.id.font:
			new AlertDialog.Builder(this)
					.setItems(R.array.fonts, (dialog, which) ->
					{
						// An index into R.array.fonts, read by getTypeface.
						drawing.textFont = which;
						applyFont();
					})
					.show();
			break;
		case R.id.bold:
			drawing.isTextBold = !drawing.isTextBold;
			applyFont();
			break;
		case R.id.italic:
			drawing.isTextItalic = !drawing.isTextItalic;
			applyFont();
			break;
		case R.id.fill:
			setPaintMode(SourceView.FILL);
			break;
		case R.id.outline:
			setPaintMode(SourceView.OUTLINE);
			break;
		case R.id.fillAndOutline:
			setPaintMode(SourceView.FILL_AND_STROKE);
			break;
		case R.id.outlineWidth:
			showValueBar(R.id.outlineWidth, drawing.outlineWidth);
			break;
		case R.id.glow:
			showValueBar(R.id.glow, drawing.glowSpread);
			break;
		case R.id.brightness:
			showValueBar(R.id.brightness, drawing.brightness);
			break;
		case R.id.opacity:
			showValueBar(R.id.opacity, drawing.opacity);
			break;
		case R.id.lineSpacing:
			// Line spacing runs from 0 to 2 and is halved for the bar; onProgressChanged doubles
			// it back, so 1.5 shows as 0.75 of the bar.
			showValueBar(R.id.lineSpacing, drawing.lineSpacing / 2);
			break;
		case R.id.colour:
			colorPickerView.setSelectColor(drawing.mainColor);
			// Opacity from 0 to 1 becomes alpha from 0 to 255, so 0.5 gives Math.round(127.5),
			// which is 128.
			colorPickerView.setSelectAlpha(Math.round(drawing.opacity * 255));
			colorPickerView.setVisibility(View.VISIBLE);
			break;
		case R.id.mirrorHorizontal:
			// Adds minus the bound's own width to it, then mirror copies OverlayView's resulting
			// scales into the drawing and SourceView.
			overlayView.addBoundWidth(-overlayView.getBoundRectf().width());
			mirror();
			break;
		case R.id.mirrorVertical:
			overlayView.addBoundHeight(-overlayView.getBoundRectf().height());
			mirror();
			break;
		case R.id.alignLeft:
			setTextAlign(SourceView.TEXT_ALIGN_LEFT);
			break;
		case R.id.alignCenter:
			setTextAlign(SourceView.TEXT_ALIGN_CENTER);
			break;
		case R.id.alignRight:
			setTextAlign(SourceView.TEXT_ALIGN_RIGHT);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks and other requests change nothing.
		if (requestCode != REQUEST_IMAGE || resultCode != RESULT_OK || data == null)
			return;
		Uri uri = data.getData();
		// On failure the current photo and its drawings stay as they were.
		int errMsg = loadBackImage(uri);
		if (errMsg != 0)
		{
			Util.ShowToastMessage(this, new int[] { errMsg });
			return;
		}
		imageUri = uri;
		// Drawings belong to the old photo, so SourceView's pictures and the list are both
		// cleared.
		removeAllDrawing();
		setEditState(SourceView.PICTURE);
		sourceView.markPicture();
	}

	// Shows the photo of uri, returns GetImage's error string id, 0 when fine
	int loadBackImage(Uri uri)
	{
		int[] errMsg = { 0 };
		Bitmap bmp = Util.GetImage(this, uri, new int[] { 1 }, errMsg);
		if (bmp == null)
			return (errMsg[0] != 0) ? errMsg[0] : R.string.imageLoadErr;
		sourceView.setImageBitmap(bmp);
		sourceView.measureSourceRect();
		sourceView.fitCenter();
		return 0;
	}

	void removeAllDrawing()
	{
		sourceView.removeAllPicture();
		drawingList.clear();
		drawing = null;
	}

	void setEditState(int state)
	{
		editState = state;
		sourceView.setViewState(state);
		// The guideline overlay shows only in EDIT; leaving EDIT also hides the bar and picker,
		// which act on the edited drawing.
		overlayView.setVisibility((state == SourceView.EDIT) ? View.VISIBLE : View.INVISIBLE);
		if (state != SourceView.EDIT)
		{
			valueBar.setVisibility(View.GONE);
			colorPickerView.setVisibility(View.GONE);
		}
		// Makes onPrepareOptionsMenu run again, so the groups follow the new state.
		invalidateOptionsMenu();
	}

	void enableEditMenu(boolean enable)
	{
		isMenuEnabled = enable;
		invalidateOptionsMenu();
	}

	private void showTextDialog()
	{
		EditText editText = new EditText(this);
		// Text may span several lines, which line spacing and alignment then lay out.
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		if (drawing != null && drawing.type == TEXT)
			editText.setText(drawing.text);
		new AlertDialog.Builder(this)
				.setView(editText)
				.setPositiveButton(android.R.string.ok, (dialog, which) ->
						setText(editText.getText().toString()))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void setText(String text)
	{
		// A text drawing keeps its style and place with new text; with no drawing or a symbol,
		// newDrawing takes over.
		if (drawing != null && drawing.type == TEXT)
		{
			drawing.text = text;
			sourceView.setText(text);
			applyStyle();
		}
		else
			newDrawing(TEXT, text);
	}

	private void setSymbol(String symbol)
	{
		if (drawing != null && drawing.type == SYMBOL)
		{
			drawing.text = symbol;
			sourceView.setSymbol(symbol);
			applyStyle();
		}
		else
			newDrawing(SYMBOL, symbol);
	}

	// A new drawing with the app's defaults, or from the edited one, keeping its colour and place
	private void newDrawing(int type, String text)
	{
		// With no edited drawing, the defaults apply and the shape is fitted into SourceView's
		// source rect.
		if (drawing == null)
		{
			Drawing d = new Drawing(type, DEFAULT_PAINT_MODE, DEFAULT_OUTLINE_WIDTH);
			d.text = text;
			d.glowSpread = DEFAULT_GLOW;
			d.brightness = DEFAULT_BRIGHTNESS;
			showDrawing(d, new RectF(sourceView.getSourceRect()));
		}
		else
		{
			keepPlace();
			// keepPlace refreshes rectf first, so the replacement fits where the old one was; the
			// old one is dropped, not placed.
			showDrawing(new Drawing(drawing, type, text), drawing.rectf);
		}
	}

	// Shows d for editing with all its values, in its rectf, or fitted centred in place
	private void showDrawing(Drawing d, RectF place)
	{
		drawing = d;
		// getTypeface reads the fields of drawing, so it must be assigned first.
		Typeface font = getTypeface();
		RectF rectf = (d.type == TEXT) ? sourceView.createText(d.text, font, d.textAlign, d.lineSpacing)
				: sourceView.createSymbol(d.text, font);
		// A 200 by 100 shape fitted into a 100 by 100 place scales by 0.5 to 100 by 50, centred 25
		// from the top.
		if (place != null)
		{
			Matrix matrix = new Matrix();
			matrix.setRectToRect(rectf, place, Matrix.ScaleToFit.CENTER);
			d.rectf = new RectF();
			matrix.mapRect(d.rectf, rectf);
		}
		// With place null, the drawing's own saved rectf is used unchanged.
		sourceView.setDrawRectf(d.rectf);
		sourceView.setDrawScale(d.scaleX, d.scaleY);
		sourceView.setDrawAngle(d.angle);
		applyStyle();
		setEditState(SourceView.EDIT);
	}

	private Typeface getTypeface()
	{
		// BOLD and ITALIC are style bits, so both together give BOLD_ITALIC.
		int style = (drawing.isTextBold ? Typeface.BOLD : 0) | (drawing.isTextItalic ? Typeface.ITALIC : 0);
		// The font family name is the entry at textFont in R.array.fonts.
		return Typeface.create(getResources().getStringArray(R.array.fonts)[drawing.textFont], style);
	}

	private void applyFont()
	{
		// Symbols take the typeface by being rebuilt with their text.
		if (drawing.type == TEXT)
			sourceView.setTypeface(getTypeface());
		else
			sourceView.setSymbol(drawing.text, getTypeface());
		applyStyle();
	}

	private void setTextAlign(int align)
	{
		drawing.textAlign = align;
		sourceView.setTextAlign(align);
		// Alignment changes the shape's layout, so the guideline is refitted.
		fitBound();
	}

	private void setPaintMode(int mode)
	{
		drawing.paintMode = mode;
		applyStyle();
	}

	// Glow and the bright line depend on the mode and width: the style is applied in this order
	private void applyStyle()
	{
		sourceView.setPaintMode(drawing.paintMode);
		sourceView.setOutlineWidth(drawing.outlineWidth);
		sourceView.setGlowSpread(drawing.glowSpread);
		sourceView.setMainColor(drawing.mainColor);
		sourceView.setBrightness(drawing.brightness, drawing.opacity);
		fitBound();
	}

	// The guideline bound around the edited drawing
	private void fitBound()
	{
		// Called after anything that moves, zooms or resizes the drawing in SourceView, so the
		// guideline stays over it.
		overlayView.setBoundRectf(sourceView.mapToBoundRectf());
		overlayView.setBoundAngle(sourceView.getDrawAngle());
	}

	// The edited drawing follows its bound, and turns red with its centre off the photo
	private void followBound()
	{
		RectF bound = overlayView.getBoundRectf();
		// The reverse of fitBound: during drawing gestures the overlay leads and SourceView
		// follows.
		sourceView.mapToDrawRectf(bound);
		// The red flag is read in onTouchUp, where letting go deletes the drawing.
		overlayView.paintRed(!sourceView.getImageRect().contains((int) bound.centerX(), (int) bound.centerY()));
	}

	private void mirror()
	{
		drawing.scaleX = overlayView.scaleX;
		drawing.scaleY = overlayView.scaleY;
		sourceView.setDrawScale(overlayView.scaleX, overlayView.scaleY);
	}

	private void keepPlace()
	{
		// SourceView holds the live place during gestures, so the drawing's fields are refreshed
		// from it before being stored or copied.
		drawing.rectf = sourceView.getDrawRectf();
		drawing.angle = sourceView.getDrawAngle();
	}

	private void placeDrawing()
	{
		// keepPlace runs before the copy so the list entry gets the final place; createPicture and
		// add keep both lists at the same index.
		keepPlace();
		sourceView.createPicture(null);
		drawingList.add(new Drawing(drawing));
		drawing = null;
		setEditState(SourceView.PICTURE);
	}

	private void showValueBar(int item, float value)
	{
		valueItem = item;
		// A value of 0.1 with a max of 100 gives progress 10.
		valueBar.setProgress(Math.round(value * valueBar.getMax()));
		valueBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Progress 10 of 100 gives 0.1; showValueBar's own setProgress also lands here and
		// reapplies the same value.
		float value = (float) progress / seekBar.getMax();
		switch (valueItem)
		{
		case R.id.outlineWidth:
			drawing.outlineWidth = value;
			break;
		case R.id.glow:
			drawing.glowSpread = value;
			break;
		case R.id.brightness:
			drawing.brightness = value;
			break;
		case R.id.opacity:
			drawing.opacity = value;
			break;
		case R.id.lineSpacing:
			// applyStyle doesn't pass line spacing, so it is sent to SourceView here.
			drawing.lineSpacing = value * 2;
			sourceView.setLineSpacing(drawing.lineSpacing);
			break;
		}
		applyStyle();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void OnColorPicked(int color)
	{
		// Runs while the user picks; OnColorSelected also closes the picker.
		drawing.mainColor = color;
		sourceView.setMainColor(color);
	}

	@Override
	public void OnColorSelected(int color)
	{
		OnColorPicked(color);
		colorPickerView.setVisibility(View.GONE);
	}

	private void saveImage()
	{
		// An edited drawing is placed first so it is part of the saved pictures.
		if (drawing != null)
			placeDrawing();
		if (!Util.isStorageDeviceAvailable())
		{
			Util.ShowToastMessage(this, new int[] { R.string.storageErr });
			return;
		}
		Bitmap bitmap = sourceView.getImageBitmap();
		Canvas canvas = new Canvas(bitmap);
		// Pictures are painted in list order, so later ones land on top.
		for (Picture picture : sourceView.getPictureList())
			canvas.drawPicture(picture);
		String[] name = Util.GetDefaultFileName("NeonTextOnPhoto", "Neon_");
		new SaveBitmapTask(this, new ImageUriScanner(), name[0], name[1]).execute(bitmap);
	}

	private boolean isInGuideline(float x, float y)
	{
		RectF bound = overlayView.getBoundRectf();
		// Inside means within half the bound's diagonal from its centre: a 60 by 80 bound gives a
		// radius of 50.
		return Math.hypot(x - bound.centerX(), y - bound.centerY())
				<= Math.hypot(bound.width(), bound.height()) / 2;
	}

	@Override
	public boolean onTouchDown(float x, float y)
	{
		// Gestures move the drawing only when one is edited and the touch starts near it;
		// otherwise they move the photo.
		isDrawingTouched = drawing != null && isInGuideline(x, y);
		overlayView.showGuideline(isDrawingTouched);
		return true;
	}

	@Override
	public boolean onTouchMove(float dx, float dy, float x, float y)
	{
		if (isDrawingTouched)
		{
			overlayView.move(dx, dy);
			followBound();
		}
		else
		{
			sourceView.move(dx, dy);
			fitBound();
		}
		return true;
	}

	@Override
	public boolean onTouchRotate(float angle, float x, float y)
	{
		// Only drawings rotate; a rotation on the photo is ignored.
		if (isDrawingTouched)
		{
			overlayView.rotate(angle, x, y);
			sourceView.rotateDraw(angle);
			followBound();
		}
		return true;
	}

	@Override
	public boolean onTouchZoom(float scale, float x, float y)
	{
		if (isDrawingTouched)
		{
			overlayView.zoom(scale, x, y);
			followBound();
		}
		else
		{
			sourceView.zoom(scale, x, y);
			fitBound();
		}
		return true;
	}

	@Override
	public boolean onTouchUp(float x, float y, int id)
	{
		overlayView.showGuideline(false);
		isDrawingTouched = false;
		if (overlayView.isRed)
		{
			// Let go off the photo: the drawing is deleted
			overlayView.paintRed(false);
			drawing = null;
			editState = SourceView.PICTURE;
		}
		// Back from a long press too
		setEditState(editState);
		return true;
	}

	@Override
	public boolean onTouchPointerUp(float x, float y, int id)
	{
		// Returns false, leaving a lifted second finger unhandled.
		return false;
	}

	@Override
	public boolean onTouchSingleTap(float x, float y)
	{
		if (drawing != null)
		{
			// A tap on the edited drawing keeps editing it; a tap elsewhere places it, then looks
			// for one to take back.
			if (isInGuideline(x, y))
				return true;
			placeDrawing();
		}
		// Take back the newest placed drawing under the tap
		RectF rectf = new RectF();
		// Searches newest first and maps each stored rectf through the image matrix into view
		// coordinates; removing at the same index keeps both lists aligned.
		for (int i = drawingList.size() - 1; i >= 0; i--)
		{
			sourceView.getImageMatrix().mapRect(rectf, drawingList.get(i).rectf);
			if (rectf.contains(x, y))
			{
				sourceView.removePicture(i);
				showDrawing(drawingList.remove(i), null);
				break;
			}
		}
		return true;
	}

	@Override
	public boolean onTouchDoubleTap(float x, float y)
	{
		// The photo is refitted, and the guideline follows it.
		sourceView.fitCenter();
		fitBound();
		return true;
	}

	@Override
	public boolean onTouchLong(float x, float y)
	{
		// The photo alone until the finger lifts
		sourceView.setViewState(SourceView.SOURCE);
		// onTouchUp restores the state through setEditState.
		overlayView.setVisibility(View.INVISIBLE);
		return true;
	}
}
