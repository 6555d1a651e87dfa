/*
 * A color picker view: a hue ring surrounds a saturation/value square, and above them sits a
 * rounded button that shows the current color over a checkered backdrop, with a tick on it. The
 * layout sizes are computed in onDraw on the first draw, while wheelRadius is still zero.
 * onTouchEvent hit-tests against those same sizes, so no area is tappable before that first draw.
 * Touches update selectHSV and selectColor through PickColor. Lifting a touch that began in the
 * ring or square fires OnColorPicked, and a tap begun and ended on the button fires
 * OnColorSelected. setSelectColor and setSelectAlpha change the state from outside.
 */
package com.melteto.NeonTextOnPhoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
	@SuppressWarnings("unused")
	private static final String TAG = "ColorPickerView";
	@SuppressWarnings("unused")
	private static final boolean DBG = false;

	/**
	 * OnColorPicked fires on release of a gesture that began in the ring or inner circle.
	 * OnColorSelected fires only when the gesture began and ended on the button and the release
	 * did not also change the color.
	 */
	public interface OnColorListener {
		public void OnColorSelected(int color);
		public void OnColorPicked(int color);
	}

	// MAX_WIDTH/HEIGHT in unit dp
	private static final float ASPECT_RATIO = 1.25f;
	/**
	 * 400 / 320 equals ASPECT_RATIO, so the default maximum size already has the shape the view
	 * keeps.
	 */
	private static final int MAX_WIDTH = 320;
	private static final int MAX_HEIGHT = 400;
	/**
	 * Checker tile side and button border width, both in dp and scaled by density in
	 * InitColorPicker.
	 */
	private static final int BUTTON_BMP_WIDTH = 16;
	private static final int BUTTON_BORDER_WIDTH = 1;
	private static final float SV_BORDER_WIDTH = 0.5f;  // dp
    private static final float PI = (float) Math.PI;
    /**
     * Seven stops: the first and last are the same red, so the sweep closes seamlessly and each of
     * the six segments covers 60 degrees of hue. PickColor interpolates this same table to turn a
     * touch angle back into the color drawn there.
     */
    private static final int sweepColors[] = { 
    	0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 
    	0xFF0000FF, 0xFFFF00FF, 0xFFFF0000
    };
    
    /**
     * Kept in step with selectColor by setSelectColor and PickColor. setSelectAlpha changes only
     * alpha, which HSV does not hold.
     */
    float[] selectHSV;     // hsv of selected color
	int selectColor;       // ARGB 

	int maxViewWidth, maxViewHeight;
	/**
	 * Zero means the layout has not been computed yet, and onDraw uses that as its trigger.
	 */
	float wheelRadius;
	float wheelCenterX, wheelCenterY;  // hsv wheel center XY
	
	// Upper area drawings
	// Tappable area (touch events)
	float btnRadius;
	/**
	 * Rectangles are centered on the origin because drawing and hit tests translate to the wheel
	 * center first.
	 */
	RectF btnRectf;  // color bar rectf w/ border
	boolean inButton;
	// Paint for button background
	Paint btnBkgndPaint;
	// Tile paint covers background
	Paint btnTilePaint;
	// Paint for button bar fill w/ selected color
	Paint btnPaint;
	RectF btnBoundRectf;
	Paint btnBoundPaint;
	// Tick mark for selection
	Paint btnTickPaint;
	Paint btnBorderPaint;
    // Intermediate saved states for touch events detect
	boolean downInButton;
	
	// Lower area drawings
	// Paint for hue ring
	float ringWidth;
	float ringRadius;
	RectF ringRectf;
	Paint ringPaint;
	boolean inRing;
	boolean downInRing;
	
	// Paint for SV picker
	float svSize;
	float svRadius;
	RectF svRectf;
	Paint svPaint;
	/**
	 * valShader depends only on size and is built once; satShader depends on the hue and is
	 * rebuilt on every draw.
	 */
	LinearGradient satShader, valShader;
	ComposeShader svShader;
	// White border
	Paint svBorderPaint;
	// Selection circle
	Paint svCirclePaint;
	boolean inCircle;
	boolean downInCircle;
	
	OnColorListener colorListener;

	public ColorPickerView(Context context) {
		super(context);
		InitColorPicker();
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitColorPicker();
	}

	public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		InitColorPicker();
	}
	
	/**
	 * selectColor is still 0 here, so selectHSV starts as hue 0, saturation 0, value 0.
	 */
	private void InitColorPicker() {
		float density = getResources().getDisplayMetrics().density;
		maxViewWidth = (int) Math.ceil(MAX_WIDTH * density);
		maxViewHeight = (int) Math.ceil(MAX_HEIGHT * density);
		selectHSV = new float[3];
		Color.colorToHSV(selectColor, selectHSV);
		float btnBorderWidth = BUTTON_BORDER_WIDTH * density;
		
		btnRectf = new RectF();
		btnBoundRectf = new RectF();
		btnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		btnPaint.setStyle(Paint.Style.FILL);
		btnBkgndPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		btnBkgndPaint.setStyle(Paint.Style.FILL);
		btnBkgndPaint.setColor(Color.WHITE);
		// Build tiling icon shader
		// bmp width should be even
		int bmpWidth = (int) (BUTTON_BMP_WIDTH * density + .5f) / 2 * 2;
		// An alpha-only bitmap with translucent squares in the top-left and bottom-right quarters
		// forms one checker tile, which shows through translucent selected colors.
		Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpWidth, Bitmap.Config.ALPHA_8);
    	Rect rect = new Rect(0, 0, bmpWidth / 2, bmpWidth / 2);
    	Paint p = new Paint();
    	p.setAlpha(0x44);
    	Canvas bmpcanvas = new Canvas(bmp);
    	bmpcanvas.drawRect(rect, p);
    	rect.offset(bmpWidth / 2, bmpWidth / 2);
    	bmpcanvas.drawRect(rect, p);
        BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    	btnTilePaint = new Paint();
    	btnTilePaint.setStyle(Paint.Style.FILL);
    	btnTilePaint.setShader(shader);
		btnBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		btnBorderPaint.setStyle(Paint.Style.STROKE);
		btnBorderPaint.setStrokeWidth(btnBorderWidth);
		btnBorderPaint.setColor(Color.WHITE);
		
		btnBoundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		btnBoundPaint.setStyle(Paint.Style.STROKE);
		btnTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		btnTickPaint.setStyle(Paint.Style.FILL);
		btnTickPaint.setTextAlign(Paint.Align.CENTER);
		
		ringRectf = new RectF();
		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The gradient is centered at (0,0) because onDraw translates the canvas to the wheel
		// center before drawing the ring.
		ringPaint.setShader(new SweepGradient(0, 0, sweepColors, null));
		ringPaint.setStyle(Paint.Style.STROKE);
		
		svRectf = new RectF();
		svPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		svPaint.setStyle(Paint.Style.FILL);
		svBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		svBorderPaint.setStyle(Paint.Style.STROKE);
		svBorderPaint.setStrokeWidth(SV_BORDER_WIDTH * density);
		svBorderPaint.setColor(Color.WHITE);
		svCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		svCirclePaint.setStyle(Paint.Style.STROKE);
		
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}
	
	int getSelectColor() {
		return selectColor;
	}

	/**
	 * This also colors the button's inner stroke, which setSelectAlpha leaves unchanged.
	 */
	void setSelectColor(int color) {
		selectColor = color;
		Color.colorToHSV(selectColor, selectHSV);
		btnBoundPaint.setColor(selectColor);
		invalidate();
	}
	
	void setSelectAlpha(int alpha) {
		// Replaces the top byte and keeps RGB, e.g. alpha 0x80 on 0xFF123456 gives 0x80123456.
		selectColor = ((alpha << 24) + (selectColor & 0x00FFFFFF));
		invalidate();
	}
	
	void setOnColorListener(OnColorListener listener) {
		colorListener = listener;
	}
	
	/**
	 * Takes each side from MeasureLength, then shrinks the side that is not EXACTLY so
	 * height/width is 1.25. For example, at density 2 with AT_MOST 600x1000, the sides are 600 and
	 * 800; the ratio 1.33 exceeds 1.25, so the height becomes 750.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		boolean widthExact = widthMode == MeasureSpec.EXACTLY;
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		boolean heightExact = heightMode == MeasureSpec.EXACTLY;
		int maxWidth = MeasureLength(widthMeasureSpec, maxViewWidth);
		int maxHeight = MeasureLength(heightMeasureSpec, maxViewHeight);
		int width = maxWidth, height = maxHeight;
		float aspect = (float) maxHeight / maxWidth;
		if (aspect > ASPECT_RATIO && !heightExact) {
			height = (int) (maxWidth * ASPECT_RATIO);
		}
		else if (aspect < ASPECT_RATIO && !widthExact) {
			width = (int) (maxHeight / ASPECT_RATIO);
		}
		setMeasuredDimension(width, height);
	}

	/**
	 * EXACTLY uses the spec size even above maxLength, AT_MOST caps the size at maxLength, and any
	 * other mode yields maxLength.
	 */
	private static int MeasureLength(int measureSpec, int maxLength) {
		int maxSize = maxLength;
	    int specMode = MeasureSpec.getMode(measureSpec);
	    int specSize = MeasureSpec.getSize(measureSpec);
	    if (specMode == MeasureSpec.EXACTLY) {
	        maxSize = specSize;
	    } else if (specMode == MeasureSpec.AT_MOST) {
	        maxSize = Math.min(maxSize, specSize);
	    }		
		return maxSize;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Computed once, from the view size at the first draw; every later draw and touch reuses
		// these values.
		if (wheelRadius == 0f) {  // Initial reset after actual view size given
			int viewWidth = getWidth(), viewHeight = getHeight();
			// Example with a 640x800 view: 800 >= 800, so the radius is 320, giving btnRadius 60,
			// ringWidth 80, ringRadius 280, a square half-side of 160 and a circle radius of 16.
			if (viewHeight >= viewWidth * ASPECT_RATIO) {
				wheelRadius = viewWidth / 2f;
			}
			else {
				wheelRadius = viewHeight / ASPECT_RATIO / 2f;
			}
			btnRadius = wheelRadius * 3f / 16f;
			ringWidth = wheelRadius / 4f;
			ringRadius = wheelRadius - ringWidth / 2f;
			svSize = wheelRadius / 2f;
			svRadius = svSize / 10f;
			// Preset common X/Y coords, change only for different position
			wheelCenterX = (float) viewWidth / 2;
			// Shifting the center down by a quarter radius leaves room for the button above. At
			// the 1.25 aspect the wheel bottom lands exactly on the view's bottom edge.
			wheelCenterY = (float) viewHeight / 2 + wheelRadius / 4f;
			// The radius is taken at mid-stroke, so the ring spans from wheelRadius - ringWidth
			// out to wheelRadius.
			ringRectf.set(-ringRadius, -ringRadius, ringRadius, ringRadius);
			// Tappable SV area
			svRectf.set(-svSize, -svSize, svSize, svSize);
			// The button spans the square plus one ring width on each side.
			btnRectf.set(-(svSize + ringWidth), -btnRadius, 
					svSize + ringWidth, btnRadius);
			btnBoundRectf.set(btnRectf);
			btnBoundRectf.inset(btnRadius / 10, btnRadius / 10);

			ringPaint.setStrokeWidth(ringWidth);
			btnBoundPaint.setStrokeWidth(btnRadius / 5f);
			btnTickPaint.setTextSize(btnRadius);
			svCirclePaint.setStrokeWidth(svRadius / 3f);
			// Vertical white-to-black gradient for value, top to bottom.
			valShader = new LinearGradient(svSize, -svSize, svSize, svSize, Color.WHITE,
					Color.BLACK, Shader.TileMode.CLAMP);
		}
		canvas.translate(wheelCenterX, wheelCenterY);
		
		// Draw ring
		canvas.drawOval(ringRectf, ringPaint);
		// Draw rect + circle
		int rgb = Color.HSVToColor(new float[] { selectHSV[0], 1, 1 });
		satShader = new LinearGradient(-svSize, svSize, svSize, svSize, Color.WHITE,
				rgb, Shader.TileMode.CLAMP);
		// MULTIPLY of the white-to-black value gradient with the white-to-hue saturation gradient
		// gives white top-left, the pure hue top-right, and black along the bottom.
		svShader = new ComposeShader(valShader, satShader, PorterDuff.Mode.MULTIPLY);
		svPaint.setShader(svShader);
		// 0 <= s, v <= 1
		float circleX = selectHSV[1] * svRectf.width() + svRectf.left;
		float circleY = svRectf.bottom - selectHSV[2] * svRectf.height();
		int circleColor;
		// The marker contrasts with the square: black on bright areas, white on dark ones.
		if (selectHSV[2] > 0.5f) {
			circleColor = Color.BLACK;
		}
		else {
			circleColor = Color.WHITE;
		}
		svCirclePaint.setColor(circleColor);
		canvas.drawRect(svRectf, svPaint);
		canvas.drawRect(svRectf, svBorderPaint);
		canvas.drawCircle(circleX, circleY, svRadius, svCirclePaint);
		// Draw button
		// Button tick color
		int color;
		// A mostly transparent color sits over the white backdrop, so it also gets a black tick.
		if (selectHSV[2] > 0.5f || Color.alpha(selectColor) < 0x80) {
			color = Color.BLACK;
		}
		else {
			color = Color.WHITE;
		}
		btnTickPaint.setColor(color);
		btnPaint.setColor(selectColor);

		// Moves up to the button center, leaving a gap of half a btnRadius between the wheel top
		// and the button bottom; onTouchEvent uses the same offset.
		canvas.translate(0, -(wheelRadius + btnRadius * 3f / 2f));
		// Layers in order: white base, checker tiles, the (possibly translucent) selected color,
		// the inner stroke, then the white border.
		canvas.drawRoundRect(btnRectf, btnRadius, btnRadius, btnBkgndPaint);
		canvas.drawRoundRect(btnRectf, btnRadius, btnRadius, btnTilePaint);
		canvas.drawRoundRect(btnRectf, btnRadius, btnRadius, btnPaint);
		canvas.drawRoundRect(btnBoundRectf, btnRadius * 9f / 10f, btnRadius * 9f / 10f, btnBoundPaint);
		canvas.drawRoundRect(btnRectf, btnRadius, btnRadius, btnBorderPaint);
		// The tick's baseline is lowered by a third of the text size to center the glyph roughly
		// in the button.
		canvas.drawText("\u2714", 0, btnRadius / 3f, btnTickPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float eventX = event.getX(), eventY = event.getY();
		boolean dirty = false, colorSelected = false, colorPicked = false;
		// Touch events in button area (for apply), svArea (circle), ring area 
		inButton = btnRectf.contains(eventX - wheelCenterX, 
				eventY - (wheelCenterY - wheelRadius - btnRadius * 3f / 2f));
		float hypot = (float) Math.hypot(eventX - wheelCenterX, eventY - wheelCenterY);
		// inRing covers everything inside the wheel but outside the square, including the gaps
		// between the square and the ring's inner edge.
		inRing = !svRectf.contains(eventX - wheelCenterX, eventY - wheelCenterY) &&
			hypot <= wheelRadius;
		// inCircle covers the whole disc inside the ring, square included.
		inCircle = (hypot <= wheelRadius - ringWidth);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The down flags record where the gesture began, so a drag from the square into the
			// ring keeps adjusting saturation/value instead of hue.
			downInButton = inButton;
			downInCircle = inCircle;
			downInRing = inRing;
			dirty = PickColor(eventX - wheelCenterX, eventY - wheelCenterY);
			break;
		case MotionEvent.ACTION_UP:
			colorPicked = downInRing | downInCircle;
			colorSelected = downInButton & inButton;
			dirty = PickColor(eventX - wheelCenterX, eventY - wheelCenterY);
			// Clears all flags so the next gesture starts clean; this also makes the return value
			// false for the release.
			downInButton = inButton = downInRing = inRing = downInCircle = inCircle = false;
			break;
		case MotionEvent.ACTION_MOVE:
			dirty = PickColor(eventX - wheelCenterX, eventY - wheelCenterY);
			break;
		}
		if (dirty) {
			invalidate();
		}
		else if (colorSelected) {
			if (colorListener != null) {
				colorListener.OnColorSelected(selectColor);
			}
		}
		if (colorPicked) {
			if (colorListener != null) {
				colorListener.OnColorPicked(selectColor);
			}
		}
		// The view keeps receiving the gesture only when it began on the button, ring or inner
		// circle.
		return (downInButton | downInRing | downInCircle);
	}
	
	/**
	 * The mode is chosen by where the gesture began. A gesture begun in the inner circle sets
	 * saturation/value, clamped to the square, while the finger stays inside the wheel. A gesture
	 * begun in the ring sets the hue while the finger stays in the ring. Returns whether anything
	 * changed.
	 */
	private boolean PickColor(float x, float y) {
		boolean dirty = false;
		if ((inRing || inCircle) && downInCircle) {
			// SV area
		    float sat = (x - svRectf.left) / svRectf.width();
		    sat = sat < 0 ? 0 : (sat > 1 ? 1 : sat);
		    float val = (svRectf.bottom - y) / svRectf.height();
		    val = val < 0 ? 0 : (val > 1 ? 1 : val);
			selectHSV[1] = sat;
			selectHSV[2] = val;
			selectColor = Color.HSVToColor(Color.alpha(selectColor),
					selectHSV);
			dirty = true;
		}
		else if (inRing && downInRing) {
			// Ring area
			float ang = (float) Math.atan2(y, x) / 2 / PI;
			ang += ang < 0 ? 1 : 0;
			// Example: 0.25 falls halfway between yellow and green, giving red 128 and green 255,
			// a hue of about 90.
			int rgb = InterpColor(sweepColors, ang);
			float[] hsv = new float[3];
			Color.colorToHSV(rgb, hsv);
			selectHSV[0] = hsv[0];
			// A zero saturation or value is raised to 1 so a hue drag from black or gray shows a
			// visible color.
			selectHSV[1] = (selectHSV[1] == 0 ? 1 : selectHSV[1]);
			selectHSV[2] = (selectHSV[2] == 0 ? 1 : selectHSV[2]);
			selectColor = Color.HSVToColor(Color.alpha(selectColor),
					selectHSV);
			dirty = true;
		}
		return dirty;
	}
	
	/**
	 * Linear blend rounded to an int: p = 0 gives s, and p = 1 gives d.
	 */
	private static int Ave(int s, int d, float p) {
	    return s + Math.round(p * (d - s));
	}
	
	/**
	 * Splits 0..1 into length-1 equal segments and blends the two neighboring stops; the end
	 * clamps keep i + 1 within the array.
	 */
	private static int InterpColor(int colors[], float unit) {
		if (unit <= 0) {
			return colors[0];
		}
		else if (unit >= 1) {
			return colors[colors.length - 1];
		}
		float p = unit * (colors.length - 1);
		int i = (int) p;
		p -= i;
	    int c0 = colors[i];
	    int c1 = colors[i + 1];
        int a = Ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = Ave(Color.red(c0), Color.red(c1), p);
        int g = Ave(Color.green(c0), Color.green(c1), p);
        int b = Ave(Color.blue(c0), Color.blue(c1), p);
	    return Color.argb(a, r, g, b);
	}
}
