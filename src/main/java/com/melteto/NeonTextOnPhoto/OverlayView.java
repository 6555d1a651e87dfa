/*
 * Draws editing guides over a selected item: a rectangle and the circle through its corners,
 * rotated by sAngle about the bounds' center, with a white line just inside and a black line just
 * outside, plus an optional translucent red disc. Bounds may hold a negative width or height to
 * record mirroring; scaleX/scaleY mirror those signs, and onDraw sorts a copy before drawing.
 * setBoundRectf, move and zoom save the prior bounds in lastBoundRectf so undo can restore one
 * step.
 */
package com.melteto.NeonTextOnPhoto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class OverlayView extends View {
	@SuppressWarnings("unused")
	private static final String TAG = "OverlayView";
	@SuppressWarnings("unused")
	private static final boolean DBG = false;

	// Guideline width, scaled by display density
	private static final int GUIDELINE_WIDTH = 1; // dp		
	private static final int GUIDELINE_WHITE = 0x80FFFFFF;
	private static final int GUIDELINE_RED = 0x60FF0000;
	private static final int GUIDELINE_BLACK = 0x80000000;
	// For rotation
	float scaleX, scaleY, sAngle;
	RectF sRectf;
	float guidelineWidth;
	// Bound rectangle / circle
	RectF boundRectf, lastBoundRectf;
	Paint guidePaint;
	// Helper
	boolean hasGuideline;
	boolean isRed;
	Matrix imgMatrix;

	public OverlayView(Context context) {
		super(context);
		initView(context);
	}

	public OverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	private void initView(Context context) {
		scaleX = scaleY = 1;
		sRectf = new RectF();
		boundRectf = new RectF();
		lastBoundRectf = new RectF();
		imgMatrix = new Matrix();
		float density = context.getResources().getDisplayMetrics().density;
		guidelineWidth = GUIDELINE_WIDTH * density;
		guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		guidePaint.setStyle(Paint.Style.STROKE);
		guidePaint.setStrokeJoin(Paint.Join.MITER);
		guidePaint.setStrokeWidth(guidelineWidth);
	}

	void setBoundRectf(RectF rectf) {
		boundRectf.set(rectf);
		lastBoundRectf.set(boundRectf);
		scaleX = isNegativeWidth() ? -1 : 1;
		scaleY = isNegativeHeight() ? -1 : 1;
		invalidate();
	}
	
	// Add outside width
	void addBoundWidth(float dx) {
		// A negative inset grows each side by dx. Shrinking past zero flips the sign, e.g. width
		// 100 with dx -60 becomes -20 and sets scaleX to -1.
		boundRectf.inset(-dx, 0);
		scaleX = isNegativeWidth() ? -1 : 1;
		invalidate();
	}
	
	// Add outside height
	void addBoundHeight(float dy) {
		boundRectf.inset(0, -dy);
		scaleY = isNegativeHeight() ? -1 : 1;
		invalidate();
	}
	
	RectF getBoundRectf() {
		return new RectF(boundRectf);
	}
	
	boolean isNegativeWidth() {
		return boundRectf.width() < 0;
	}
	
	boolean isNegativeHeight() {
		return boundRectf.height() < 0;
	}
	
	void setBoundAngle(float angle) {
		sAngle = angle;
		invalidate();
	}
	
	float getBoundAngle() {
		return sAngle;
	}

	void move(float dx, float dy) {
		lastBoundRectf.set(boundRectf);
		boundRectf.offset(dx, dy);
		invalidate();
	}
	
	void zoom(float scale, float px, float py) {
		lastBoundRectf.set(boundRectf);
		// Scales about the pivot, so the pivot stays in place.
		imgMatrix.setScale(scale, scale, px, py);
		imgMatrix.mapRect(boundRectf);
		// mapRect() sorts the rect, flip back mirrored sides
		if (lastBoundRectf.width() < 0) {
			// Insetting by its own width swaps the sides, e.g. left 0, right 100 becomes left 100,
			// right 0, restoring the negative width.
			boundRectf.inset(boundRectf.width(), 0);
		}
		if (lastBoundRectf.height() < 0) {
			boundRectf.inset(0, boundRectf.height());
		}
		invalidate();
	}
	
	void rotate(float dang, float px, float py) {
		sAngle += dang;
		// Wraps into -180..180, e.g. 170 + 20 = 190 becomes -170.
		if (sAngle > 180) {
			sAngle -= 360;
		}
		if (sAngle < -180) {
			sAngle += 360;
		}
		invalidate();
	}
	
	void undo() {
		boundRectf.set(lastBoundRectf);
		invalidate();
	}

	void showGuideline(boolean show) {
		// Redraws only when the state actually changes.
		if (hasGuideline != show) {
			hasGuideline = show;
			invalidate();
		}
	}
	
	void paintRed(boolean paintRed) {
		if (isRed != paintRed) {
			isRed = paintRed;
			invalidate();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		sRectf.set(boundRectf);
		sRectf.sort();  // L<R, T<B
		float cx = boundRectf.centerX(), cy = boundRectf.centerY();
		// Half the diagonal, so the circle passes through the rectangle's corners.
		float radius = (float) Math.hypot(boundRectf.width(), boundRectf.height()) / 2;
		canvas.rotate(sAngle, cx, cy);
		// Draw white inner and black outer guidelines
		if (hasGuideline) {
			// A half-width inset puts the white stroke just inside the bounds; the later
			// full-width outset puts the black stroke just outside.
			sRectf.inset(guidelineWidth / 2, guidelineWidth / 2);
			guidePaint.setStyle(Paint.Style.STROKE);
			guidePaint.setColor(GUIDELINE_WHITE);
			canvas.drawRect(sRectf, guidePaint);
			// Shrink guiding circle to draw inside view
			canvas.drawCircle(cx, cy, radius - guidelineWidth / 2, guidePaint);
			sRectf.inset(-guidelineWidth, -guidelineWidth);
			guidePaint.setColor(GUIDELINE_BLACK);
			canvas.drawRect(sRectf, guidePaint);
			// Expand guiding circle to fill outside view
			canvas.drawCircle(cx, cy, guidelineWidth / 2 + radius, guidePaint);
		}
		if (isRed) {
			guidePaint.setStyle(Paint.Style.FILL);
			guidePaint.setColor(GUIDELINE_RED);
			// Drawn after the guides, so the red disc tints them too.
			canvas.drawCircle(cx, cy, radius, guidePaint);
		}
	}
}
