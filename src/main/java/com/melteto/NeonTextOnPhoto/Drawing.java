/*
 * A serializable record of one text item's settings (type, paint mode, text and style, rotation,
 * mirroring, outline, glow, brightness, opacity and color) together with its bounds. RectF is
 * transient, so exposeRectf must copy the bounds into four floats before writing, and createRectf
 * must rebuild rectf after reading.
 */
package com.melteto.NeonTextOnPhoto;

import android.graphics.Color;
import android.graphics.RectF;

import java.io.Serializable;

class Drawing implements Serializable {
	@SuppressWarnings("unused")
	private static final String TAG = "Drawing";
	@SuppressWarnings("unused")
	private static final boolean DBG = false;

	static final long serialVersionUID = 100L;
	/**
	 * Written with the object, so a loaded drawing carries the version it was saved with.
	 */
	int version = 100;  // saved drawing version
	
	// Controls
	int type;
	int paintMode;
	String text;
	int textFont;
	int textAlign;
	boolean isTextBold;
	boolean isTextItalic;
	float lineSpacing;
	float angle;
	// Mirrored status, 1 or -1
	float scaleX, scaleY;
	float outlineWidth;
    float glowSpread;
	float brightness;
    float opacity;
	int mainColor;
	
	transient RectF rectf;
	// Helper, rectfLeft/Top/Right/Bottom for serialization conversion
	private float rectfLeft, rectfTop, rectfRight, rectfBottom;
	
	Drawing() {
	}
	
	/**
	 * Makes a new RectF so the copy and the source never share bounds; version keeps its default
	 * 100 rather than being copied.
	 */
	Drawing(Drawing drawing) {
		type = drawing.type;
		paintMode = drawing.paintMode;
		text = drawing.text;
		textFont = drawing.textFont;
		textAlign = drawing.textAlign;
		isTextBold = drawing.isTextBold;
		isTextItalic = drawing.isTextItalic;
		lineSpacing = drawing.lineSpacing;
		angle = drawing.angle;
		scaleX = drawing.scaleX;
		scaleY = drawing.scaleY;
		outlineWidth = drawing.outlineWidth;
		glowSpread = drawing.glowSpread;
		brightness = drawing.brightness;
		opacity = drawing.opacity;

		mainColor = drawing.mainColor;
		rectf = new RectF(drawing.rectf);
	}
	
	/**
	 * Starts white, opaque, unmirrored, with line spacing 1 and empty bounds.
	 */
	Drawing(int type, int paintMode, float defaultLineWidth) {
		this.type = type;
		this.paintMode = paintMode;
		scaleX = scaleY = 1;
		lineSpacing = 1;
		outlineWidth = defaultLineWidth;
		opacity = 1;
		mainColor = Color.WHITE;
	    rectf = new RectF();
	}
	
	// Copy with new type and text, text style reset
	Drawing(Drawing drawing, int type, String text) {
		this.type = type;
		this.paintMode = drawing.paintMode;
		this.text = text;
		// Font and alignment reset to index 0.
		textFont = 0;
		textAlign = 0;
		isTextBold = isTextItalic = false;
		lineSpacing = 1;
		angle = drawing.angle;
		scaleX = drawing.scaleX;
		scaleY = drawing.scaleY;
		outlineWidth = drawing.outlineWidth;
		glowSpread = drawing.glowSpread;
		brightness = drawing.brightness;
		opacity = drawing.opacity;
		mainColor = drawing.mainColor;
		rectf = new RectF(drawing.rectf);
	}

	/**
	 * Call after deserialization; until then rectf is null.
	 */
	void createRectf() {
		rectf = new RectF(rectfLeft, rectfTop, rectfRight, rectfBottom);
	}

	/**
	 * Call before serialization so the current bounds are stored.
	 */
	void exposeRectf() {
		rectfLeft = rectf.left;
		rectfTop = rectf.top;
		rectfRight = rectf.right;
		rectfBottom = rectf.bottom;
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + ": type " + type + 
				" paintMode " + paintMode + " text \"" + text + "\""
				+ ", ver " + version;
	}
}
