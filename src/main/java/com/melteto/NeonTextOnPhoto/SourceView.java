/*
 * Shows a photo through the view's image matrix and, over it, a list of recorded Pictures plus one
 * live editable item. The item is either multi-line text, built from glyph paths and emoji
 * bitmaps, or a single symbol path. For text, scanText splits each line into path runs and emoji
 * runs, then the text is measured and generateTextDraw lays it out into itemPath0/itemBounds0,
 * centered on the origin. updateDrawMatrix maps those bounds onto drawRectf in image coordinates
 * and adds flip and rotation. Three stacked paints (glow, main, bright) give the neon look,
 * createPicture records the item into pictureList, and onDraw replays the list before drawing the
 * live item.
 */
package com.melteto.NeonTextOnPhoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import java.util.LinkedList;

public class SourceView extends AppCompatImageView {

    @SuppressWarnings("unused")
    private static final String TAG = "SourceView";
    private static final boolean DBG = false;

    /**
     * View states for setViewState: SOURCE shows only the image, PICTURE adds the recorded
     * pictures, and EDIT also adds the live item.
     */
    static final int SOURCE = 0;
    static final int PICTURE = 1;
    static final int EDIT = 2;

    /**
     * Derived by setViewState; onDraw tests isDrawPicture first, so isDrawEdit has effect only
     * when isDrawPicture is also true.
     */
    boolean isDrawPicture;
    boolean isDrawEdit;

    /**
     * Modes for setPaintMode; NONE leaves the current paint styles as they are.
     */
    static final int NONE = 0;
    static final int OUTLINE = 1;
    static final int FILL = 2;
    static final int FILL_AND_STROKE = 3;

    /**
     * Last mode given to setPaintMode; setOutlineWidth reads it to decide whether brightPaint's
     * stroke follows the outline width.
     */
    int paintMode;
    float opacity;
    float brightness;
    int mainColor;
    float lineSpacing;
    /**
     * Pixel distance between baselines (lineSpacing times font spacing), set by generateTextDraw
     * and used as the per-line step when placing emoji.
     */
    float textLineSpacing;
    /**
     * Snapshots taken by markPicture and compared by isPictureUpdated.
     */
    int imageHashCode;
    int picListHashCode;
    private static final int PAINT_FLAGS = Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG;

    static final int TEXT_ALIGN_LEFT = 0;
    static final int TEXT_ALIGN_CENTER = 1;
    static final int TEXT_ALIGN_RIGHT = 2;

    int textAlign;

    /**
     * glowPaint, mainPaint and brightPaint draw the item path in that order; itemPaint builds the
     * paths and draws the emoji bitmaps.
     */
    TextPaint brightPaint;
    TextPaint mainPaint;
    TextPaint glowPaint;
    TextPaint itemPaint;
    /**
     * Bitmap bounds in image pixels, filled by measureSourceRect; used as the clip in onDraw and
     * as the recording size in createPicture.
     */
    Rect sourceRect;
    RectF bmpRectf;

    /**
     * Shift that generateTextDraw applied to itemPath0, reused so emoji rects, built around an
     * unshifted baseline, stay aligned with the glyph paths.
     */
    float textX0, textY0;

    /**
     * itemBounds0 is the layout box of the item, centered on the origin; pathRectf0 is the tight
     * box of the glyph paths; drawRectf is where itemBounds0 lands in image coordinates.
     */
    RectF itemBounds0;
    Path itemPath0;
    RectF pathRectf0;
    RectF drawRectf;

    /**
     * drawMatrix is itemMatrix plus flip and rotation; lastMatrix holds the image matrix from
     * before the last move or zoom, for undo; cMatrix is rebuilt on each frame.
     */
    Matrix drawMatrix;
    Matrix itemMatrix;
    Matrix lastMatrix;
    Matrix imgMatrix;
    Matrix cMatrix;

    /**
     * dAngle is in degrees and rotateDraw keeps it within -180..180; a scale of -1 mirrors the
     * item around the center of drawRectf.
     */
    float dAngle;
    float dScaleX, dScaleY;

    LinkedList<Picture> pictureList;

    // Emoji functions
    private final static float EMOJI_SIZE_MAX = 248.0f;
    /**
     * Pixel size at which text and symbols are built; drawMatrix then scales them to fit
     * drawRectf.
     */
    final static float TEXT_SIZE = 192.0f;

    /**
     * Indexed by emojiPositions index / 2, one slot per start/end pair. The slot of each
     * end-of-line pair stays null, and the draw loops use that null to separate lines.
     */
    Bitmap[] emojiBmps;
    RectF[] emojiRectfs;

    /**
     * Average glyph width at build size; it is the base unit for the outline width and the glow
     * width.
     */
    float textCharSize;
    String[] textLines;
    int[] pathPositions;
    int[] emojiPositions;

    float textSize;

    public SourceView(Context context) {
        super(context);
        initView(null, 0);
    }

    public SourceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    public SourceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle);
    }

    private void initView(AttributeSet attrs, int style) {
        glowPaint = new TextPaint();
        glowPaint.setFlags(PAINT_FLAGS);
        // Round joins keep thick strokes smooth at sharp glyph corners.
        glowPaint.setStrokeJoin(Paint.Join.ROUND);
        mainPaint = new TextPaint();
        mainPaint.setFlags(PAINT_FLAGS);
        mainPaint.setStrokeJoin(Paint.Join.ROUND);
        brightPaint = new TextPaint();
        brightPaint.setFlags(PAINT_FLAGS);
        brightPaint.setStrokeJoin(Paint.Join.ROUND);

        itemPaint = new TextPaint();
        // Allows fonts whose glyphs are embedded bitmaps to render, which matters when emoji runs
        // are drawn into bitmaps.
        itemPaint.setFlags(PAINT_FLAGS | Paint.EMBEDDED_BITMAP_TEXT_FLAG);
        sourceRect = new Rect();
        itemBounds0 = new RectF();
        pathRectf0 = new RectF();
        drawRectf = new RectF();
        bmpRectf = new RectF();
        itemPath0 = new Path();
        drawMatrix = new Matrix();
        itemMatrix = new Matrix();
        lastMatrix = new Matrix();
        imgMatrix = new Matrix();
        cMatrix = new Matrix();
        textSize = TEXT_SIZE;
        // Empty arrays let the draw loops and setters run before any text is created.
        textLines = new String[0];
        pathPositions = new int[0];
        emojiPositions = new int[0];

        pictureList = new LinkedList<>();

        // Software rendering makes sure the BlurMaskFilter set on glowPaint is applied when
        // drawing.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    void setViewState(int state) {
        // Example: PICTURE gives isDrawPicture true and isDrawEdit false, so recorded pictures
        // show but the live item does not.
        isDrawPicture = (state != SOURCE);
        isDrawEdit = (state == EDIT);
        invalidate();
    }

    /**
     * Returns null when there is no drawable or when it is not a BitmapDrawable.
     */
    Bitmap getImageBitmap() {
        Drawable d = getDrawable();

        if (d instanceof BitmapDrawable) {
            return ((BitmapDrawable) d).getBitmap();
        }

        return null;
    }

    /**
     * Uses getDrawingRect, which is the view's visible area including scroll offset; fitCenter
     * uses it as the target rectangle.
     */
    Rect getEditRect() {
        Rect rect = new Rect();
        getDrawingRect(rect);
        return rect;
    }

    /**
     * Must be called after the image changes, because sourceRect is cached: a bitmap gives
     * (0,0,w,h), any other drawable gives its bounds, and no drawable gives an empty rect.
     */
    void measureSourceRect() {
        Drawable d = getDrawable();

        if (d == null) {
            sourceRect.setEmpty();
            return;
        }

        if (!(d instanceof BitmapDrawable)) {
            d.copyBounds(sourceRect);
            return;
        }

        Bitmap bm = ((BitmapDrawable) d).getBitmap();

        if (bm == null) {
            sourceRect.setEmpty();
            return;
        }

        sourceRect.set(0, 0, bm.getWidth(), bm.getHeight());
    }

    Rect getSourceRect() {
        // A copy, so callers cannot change the cached rect.
        return new Rect(sourceRect);
    }

    /**
     * Maps the source rect through the image matrix into view coordinates and rounds it. Example:
     * a 1000x500 bitmap with scale 0.5 and translate (10,20) gives (10,20,510,270).
     */
    Rect getImageRect() {
        Rect imgRect = new Rect();
        RectF rectf = new RectF();
        RectF sRectf = new RectF(sourceRect);

        getImageMatrix().mapRect(rectf, sRectf);
        rectf.round(imgRect);

        return imgRect;
    }

    void move(float dx, float dy) {
        // Saves the current matrix first, so one undo() returns to the state before this step;
        // only one level is kept.
        lastMatrix.set(getImageMatrix());
        imgMatrix.set(lastMatrix);
        imgMatrix.postTranslate(dx, dy);
        setImageMatrix(imgMatrix);
        invalidate();
    }

    void zoom(float scale, float px, float py) {
        lastMatrix.set(getImageMatrix());
        imgMatrix.set(lastMatrix);
        // The scale is about (px,py) in view coordinates. Example: scale 2 at (100,100) keeps that
        // point fixed and doubles distances from it.
        imgMatrix.postScale(scale, scale, px, py);
        setImageMatrix(imgMatrix);
        invalidate();
    }

    void fitCenter() {
        RectF srcRect = new RectF(sourceRect);
        RectF rect = new RectF(getEditRect());

        // Before layout the edit rect is empty, and imgMatrix is then reapplied unchanged.
        // lastMatrix is not updated here.
        if (!rect.isEmpty()) {
            imgMatrix.setRectToRect(srcRect, rect, Matrix.ScaleToFit.CENTER);
        }

        setImageMatrix(imgMatrix);
        invalidate();
    }

    void undo() {
        setImageMatrix(lastMatrix);
        invalidate();
    }

    // Emoji functions

    /**
     * This method scans lines of text and splits them into runs of characters
     * that have glyph paths and runs of characters that have none (emoji),
     * it is called before getting bounds of text and emoji
     *
     * @param text       lines of text containing text and emoji
     * @param pathPos    start/end pairs of runs of characters with glyph paths, in line order
     * @param emojiPos   start/end pairs of runs of emoji characters, in line order
     *                   a pair of -1 values marks the end of a line
     */
    private static void scanText(final String[] text, int[] pathPos, int[] emojiPos) {
        // Returns its results through pathPos and emojiPos, which the caller must size.
        int idx, idxP, idxE;
        boolean isPreEmoji; // previous character belongs to a run of emoji characters
        boolean isPreCharOK; // previous character belongs to a run of characters with glyphs
        String ch;
        Paint p = new Paint();

        // Both indexes point at the last written slot, so the pre-increments below write the next
        // one.
        idxP = idxE = -1;

        for (int ln = 0; ln < text.length; ln++) {
            final String str = text[ln];
            int chCode;
            int chLen;
            final int strLen = text[ln].length();
            isPreCharOK = false;
            isPreEmoji = false;

            for (idx = 0; idx < strLen; idx += chLen) {
                chCode = str.codePointAt(idx);
                // Code points above U+FFFF are stored as surrogate pairs and take two chars.
                chLen = (chCode > Character.MAX_VALUE) ? 2 : 1;

                int jdxE = Math.min(idx + chLen, strLen);
                // Next code point, or -1 at the end of the line, used to catch a variation
                // selector that follows this character.
                int nChCode = (jdxE < strLen) ? str.codePointAt(jdxE) : -1;
                // Check VARIATION_SELECTORs (U+FE0E or U+FE0F)
                boolean isVarSel = (chCode == 0xFE0E || chCode == 0xFE0F || nChCode == 0xFE0E || nChCode == 0xFE0F);

                boolean isBlank = false;
                boolean isDraw = false;

                // A character that is, or is followed by, a variation selector is neither blank
                // nor drawable, so it goes into an emoji run. For example, a heart followed by
                // U+FE0F lands in one emoji run.
                if (!isVarSel) {
                    ch = str.substring(idx, jdxE);
                    // Whitespace is not recorded in either list and ends both kinds of run, so
                    // spaces split runs.
                    if (!ch.matches("\\s")) {
                        // A character has a glyph when its text path is not empty
                        Path p0 = new Path();
                        // Tests the glyph with this fresh default Paint, not itemPaint, so the
                        // split between path runs and emoji runs does not depend on the chosen
                        // typeface.
                        p.getTextPath(ch, 0, chLen, 0, 0, p0);
                        isDraw = !p0.isEmpty();
                    } else {
                        isBlank = true;
                    }
                }

                if (isBlank) {
                    isPreEmoji = false;
                    isPreCharOK = false;
                } else if (isDraw) {
                    // Has glyph
                    isPreEmoji = false;

                    // Check previous character for add new global point
                    if (!isPreCharOK) {
                        // Add global points
                        pathPos[++idxP] = idx;
                        // Starts a new start/end pair, with the end exclusive.
                        pathPos[++idxP] = idx + chLen;
                    } else {
                        // Update end point of last global point
                        pathPos[idxP] = idx + chLen;
                    }

                    isPreCharOK = true;
                } else {
                    // No glyph
                    if (!isPreEmoji) {
                        // Consecutive characters without glyphs share one emoji pair, whose end is
                        // extended below.
                        isPreEmoji = true;
                        // Need new group of emoji-characters
                        // Add point of group
                        emojiPos[++idxE] = idx;
                        emojiPos[++idxE] = idx+chLen;
                    } else {
                        emojiPos[idxE] = idx+chLen;
                    }
                    isPreCharOK = false;
                }
            }

            // End of line point
            pathPos[++idxP] = -1;
            pathPos[++idxP] = -1;
            emojiPos[++idxE] = -1;
            emojiPos[++idxE] = -1;
        }
    }

    /**
     * This method calculates average value of character sizes from text array of string with addressing,
     * is called after scanText method
     *
     * @param textLines lines of text to calculate
     * @param pathPos addressing list for text in a line order; -1 is special value, used to mark end of line
     * @param p paint used to build the text paths
     */
    static private float computeTextCharSize(final String[] textLines, final int[] pathPos, final Paint p) {
        float resultSize, counter;
        int idx, idxP, charPos, charPosE;
        final int ln = textLines.length;
        resultSize = counter = 0;
        // Walks the flat pair list line by line; a -1 start ends the current line.
        idxP = 0;
        Path path = new Path();
        RectF rectf = new RectF();

        for (int l = 0; l < ln; l++) {
            while (true) {
                charPos = pathPos[idxP];
                charPosE = pathPos[idxP + 1];
                if (charPos < 0) break; // End of current line
                p.getTextPath(textLines[l], charPos, charPosE, 0, 0, path);
                path.computeBounds(rectf, true);
                // Widths are summed over whole runs, while the divisor counts the characters of
                // runs with nonzero width. Example: runs "ab" (200 px) and "c" (100 px) give 300 /
                // 3 = 100.
                resultSize += rectf.width();

                if (rectf.width() > 0) counter += (charPosE - charPos);
                idxP += 2;
            }
            // Skips the -1,-1 terminator pair.
            idxP += 2; // End of line
        }

        // With no visible path runs the result stays 0.
        if (counter > 0) resultSize /= counter;

        return resultSize;
    }

    private void createEmojiBmps(final String[] textLines, final int[] emojiPositions, final int txtAlign, final Paint p) {
        int idx, idxE, charPos, charPosE;
        // Works on a copy at full alpha, so itemPaint is left untouched and the bitmaps are
        // opaque; opacity is applied later by drawing them with itemPaint.
        Paint paint = new Paint(p);
        paint.setAlpha(255);

        Rect emojiRect = new Rect();
        Rect lineRect = new Rect();
        float[] startXs = new float[textLines.length];
        // One slot per pair; slots of the terminator pairs are never set and stay null.
        emojiRectfs = new RectF[emojiPositions.length/2];
        emojiBmps = new Bitmap[emojiPositions.length/2];

        // idxE += 2 in the loop header skips each line's terminator pair.
        for (idx = 0, idxE = 0; idx < textLines.length; idx++, idxE += 2) {
            paint.getTextBounds(textLines[idx], 0, textLines[idx].length(), lineRect);
            // Clamps the left edge to 0 and picks the alignment anchor the same way
            // generateTextDraw does, so emoji line up with the glyph paths.
            if (lineRect.left > 0) lineRect.left = 0;
            if (txtAlign == TEXT_ALIGN_LEFT) {
                startXs[idx] = lineRect.left;
            } else if (txtAlign == TEXT_ALIGN_CENTER) {
                startXs[idx] = lineRect.left + lineRect.width()/2f;
            } else if (txtAlign == TEXT_ALIGN_RIGHT) {
                startXs[idx] = lineRect.left + lineRect.width();
            }

            while (true) {
                charPos = emojiPositions[idxE];
                charPosE = emojiPositions[idxE+1];
                if (charPos < 0) break; // End of current line

                paint.getTextBounds(textLines[idx], charPos, charPosE, emojiRect);
                // Advance width of the text before the run gives the emoji's horizontal position
                // on the line.
                float w0 = paint.measureText(textLines[idx], 0, charPos);
                emojiRectfs[idxE/2] = new RectF(emojiRect);
                // Example: a centered line with bounds left 0 and width 400 has its anchor at 200;
                // an emoji at w0 = 300 with bounds left 5 ends up with left = 5 - 200 + 300 = 105.
                emojiRectfs[idxE/2].offset(-startXs[idx] + w0, 0);
                try {
                    // createBitmap rejects a zero width or height, for example a run with empty
                    // bounds.
                    emojiBmps[idxE/2] = Bitmap.createBitmap(emojiRect.width(), emojiRect.height(), Bitmap.Config.ARGB_8888);
                } catch (IllegalArgumentException | OutOfMemoryError e) {
                    // The bitmap stays null and the emoji is skipped when drawing
                }

                if (emojiBmps[idxE/2] != null) {
                    Canvas canvas = new Canvas(emojiBmps[idxE/2]);
                    // Drawing at (-left, -top) puts the top-left of the run's bounds at the bitmap
                    // origin.
                    canvas.drawText(textLines[idx], charPos, charPosE, -emojiRect.left, -emojiRect.top, paint);
                }

                idxE += 2;
            }
        }
    }

    /**
     * This method builds the path of the lines of text into itemPath0 and their bounds
     * into itemBounds0, then centers both around the origin
     *
     * @param lines lines of string of text
     * @param p     TextPaint
     */
    private void generateTextDraw(final String[] lines, TextPaint p) {
        // Clears the previous item before building, because the loop only adds to these.
        itemBounds0.setEmpty();
        itemPath0.rewind();
        pathRectf0.setEmpty();

        Rect rect = new Rect();
        Path path = new Path();
        RectF rectf = new RectF();
        RectF rectf2 = new RectF();

        // Ascent is negative, so top is above the baseline.
        final float top = p.getFontMetrics().ascent;
        final float bottom = p.getFontMetrics().descent;
        final float fs = p.getFontSpacing();
        float[] startXs = new float[lines.length];

        float textLineHeight = 0;
        textLineSpacing = lineSpacing * fs;
        for (int i = 0; i < lines.length; i++) {
            p.getTextBounds(lines[i], 0, lines[i].length(), rect);
            // An empty or blank line gets a 2 px placeholder box at ascent/descent height, so it
            // still adds height. x runs from -textAlign to 2-textAlign: left [0,2], center [-1,1],
            // right [-2,0].
            if (lines[i].isEmpty() || rect.isEmpty()) {
                rectf.set(-textAlign, top + textLineHeight, 2 - textAlign, bottom + textLineHeight);
            } else {
                rectf.set(rect);
                if (rectf.left > 0) rectf.left = 0;
                if (textAlign == TEXT_ALIGN_LEFT) {
                    startXs[i] = rectf.left;
                } else if (textAlign == TEXT_ALIGN_CENTER) {
                    startXs[i] = rectf.width()/2 + rectf.left;
                } else if (textAlign == TEXT_ALIGN_RIGHT) {
                    startXs[i] = rectf.width() + rectf.left;
                }

                // Moves the alignment anchor to x = 0: left lines start there, centered lines are
                // centered on it, and right lines end on it.
                rectf.offset(-startXs[i], textLineHeight);

                p.getTextPath(lines[i], 0, lines[i].length(), -startXs[i], textLineHeight, path);
                path.computeBounds(rectf2, true);
                itemPath0.addPath(path);
                // pathRectf0 collects ink bounds only, while itemBounds0 below collects layout
                // boxes, including the placeholders.
                pathRectf0.union(rectf2);
            }
            // Line i has its baseline at i * textLineSpacing before centering.
            textLineHeight += textLineSpacing;
            itemBounds0.union(rectf);
        }

        itemPath0.close();

        // Adjustment offset
        float oy = itemBounds0.centerY();
        float ox = 0;

        // Left-aligned content spans about [0,w], so shifting by w/2 centers it; for example, a
        // width of 600 becomes [-300,300]. Right-aligned content spans [-w,0] and is shifted the
        // other way.
        if (textAlign == TEXT_ALIGN_LEFT) {
            ox = itemBounds0.width()/2f;
        } else if (textAlign == TEXT_ALIGN_CENTER) {
            // Centered text needs no horizontal offset
        } else if (textAlign == TEXT_ALIGN_RIGHT) {
            ox = -itemBounds0.width()/2f;
        }

        itemBounds0.offset(-ox, -oy);
        itemPath0.offset(-ox, -oy);
        pathRectf0.offset(-ox, -oy);

        // Keeps the shift so emoji rects, which sit around an unshifted baseline, can follow it.
        textX0 = -ox;
        textY0 = -oy;
    }

    /** This method collects details of text and creates bitmaps
    */
    RectF createText(String string, Typeface typeface, int align, float spacing) {
        // On null this returns the live itemBounds0, not a copy.
        if (string == null) return itemBounds0;

        // split drops trailing empty strings, so "a\n\n" gives one line, while "" gives one empty
        // line.
        textLines = string.split("\n");
        textAlign = align;
        lineSpacing = spacing;

        itemPaint.setTextSize(textSize);
        itemPaint.setTypeface(typeface);
        // Left alignment makes paths start at x = 0; alignment is done by the startXs offsets
        // instead.
        itemPaint.setTextAlign(Paint.Align.LEFT);
        itemPaint.setAlpha(255);

        pathPositions = new int[string.length()+1 + textLines.length * 2];
        emojiPositions = new int[string.length()+1 + textLines.length * 2];
        // Order matters: scanText fills both position arrays before createEmojiBmps and
        // computeTextCharSize read them.
        scanText(textLines, pathPositions, emojiPositions);
        createEmojiBmps(textLines, emojiPositions, textAlign, itemPaint);
        textCharSize = computeTextCharSize(textLines, pathPositions, itemPaint);

        generateTextDraw(textLines, itemPaint);
        // Starting with drawRectf equal to the item bounds makes updateDrawMatrix(null) build an
        // identity-scale itemMatrix.
        drawRectf.set(itemBounds0);

        updateDrawMatrix(null);

        return new RectF(drawRectf);
    }

    /**
     * This method sets to view details of text
     */
    RectF setText(String string, Typeface font) {
        // Changes only the typeface, then reuses the single-argument setText, which keeps size,
        // alignment and spacing.
        if (string == null) {
            return drawRectf;
        }

        itemPaint.setTypeface(font);

        return setText(string);
    }

    RectF setText(String string) {
        if (string == null) {
            return drawRectf;
        }

        // Rescans and rebuilds the emoji but keeps the current itemMatrix, so the item keeps its
        // scale and position while drawRectf grows or shrinks with the text.
        textLines = string.split("\n");

        pathPositions = new int[string.length()+1 + textLines.length * 2];
        emojiPositions = new int[string.length()+1 + textLines.length * 2];
        scanText(textLines, pathPositions, emojiPositions);
        createEmojiBmps(textLines, emojiPositions, textAlign, itemPaint);
        textCharSize = computeTextCharSize(textLines, pathPositions, itemPaint);

        return updateTextDraw();
    }

    RectF setTypeface(Typeface typeface) {
        itemPaint.setTypeface(typeface);
        // No rescan is needed, because scanText's split does not depend on the typeface; bitmaps
        // and char size do.
        createEmojiBmps(textLines, emojiPositions, textAlign, itemPaint);
        textCharSize = computeTextCharSize(textLines, pathPositions, itemPaint);

        return updateTextDraw();
    }

    RectF setTextAlign(int alignId) {
        textAlign = alignId;
        // Emoji positions depend on alignment, but average glyph width does not.
        createEmojiBmps(textLines, emojiPositions, textAlign, itemPaint);

        return updateTextDraw();
    }

    RectF setLineSpacing(float f) {
        lineSpacing = f;

        // Spacing affects only the layout, so emoji bitmaps and char size are kept.
        return updateTextDraw();
    }

    private RectF updateTextDraw() {
        generateTextDraw(textLines, itemPaint);

        if (itemBounds0.isEmpty()) {
            drawRectf.setEmpty();
        } else {
            // Maps the new bounds through the existing matrix. Example: at scale 0.5, an added
            // line adds half its height to drawRectf.
            itemMatrix.mapRect(drawRectf, itemBounds0);
        }

        updateDrawMatrix(itemMatrix);

        return new RectF(drawRectf);
    }

    RectF createSymbol(String string, Typeface font) {
        if (string == null) return itemBounds0;

        // Empty text arrays make the emoji loops draw nothing, so only the symbol path is drawn.
        textLines = new String[0];
        pathPositions = new int[0];
        emojiPositions = new int[0];

        itemPaint.setTextSize(textSize);
        itemPaint.setTypeface(font);
        itemPaint.setTextAlign(Paint.Align.LEFT);
        itemPaint.setAlpha(255); // max alpha

        itemPaint.getTextPath(string, 0, string.length(), 0, 0, itemPath0);
        itemPath0.close();
        itemPath0.computeBounds(pathRectf0, true);
        // Centers the symbol on its own path center; its layout bounds equal its ink bounds, and
        // its width becomes textCharSize, so outline and glow scale with the symbol.
        float ox = pathRectf0.centerX();
        float oy = pathRectf0.centerY();
        pathRectf0.offset(-ox, -oy);
        itemPath0.offset(-ox, -oy);
        itemBounds0.set(pathRectf0);
        textCharSize = pathRectf0.width();

        drawRectf.set(itemBounds0);

        updateDrawMatrix(null);

        return new RectF(drawRectf);
    }

    RectF setSymbol(String string, Typeface font) {
        if (string == null) {
            return drawRectf;
        }

        itemPaint.setTypeface(font);

        return setSymbol(string);
    }

    RectF setSymbol(String string) {
        if (string == null) {
            return drawRectf;
        }

        // Replaces the path but keeps the size and itemMatrix, so the new symbol takes the old
        // one's scale and position.
        itemPaint.getTextPath(string, 0, string.length(), 0, 0, itemPath0);
        itemPath0.close();
        itemPath0.computeBounds(pathRectf0, true);
        float ox = pathRectf0.centerX();
        float oy = pathRectf0.centerY();
        pathRectf0.offset(-ox, -oy);
        itemPath0.offset(-ox, -oy);
        itemBounds0.set(pathRectf0);
        textCharSize = pathRectf0.width();

        itemMatrix.mapRect(drawRectf, itemBounds0);
        updateDrawMatrix(itemMatrix);

        return new RectF(drawRectf);
    }

    void setPaintMode(int flag) {
        paintMode = flag;

        switch (flag) {
            case FILL:
                mainPaint.setStyle(Paint.Style.FILL);
                glowPaint.setStyle(Paint.Style.FILL);
                brightPaint.setStyle(Paint.Style.FILL);
                break;

            case FILL_AND_STROKE:
                mainPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                glowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                // brightPaint stays FILL here, so the bright core is not thickened by the stroke.
                brightPaint.setStyle(Paint.Style.FILL);
                break;

            case OUTLINE:
                mainPaint.setStyle(Paint.Style.STROKE);
                glowPaint.setStyle(Paint.Style.STROKE);
                brightPaint.setStyle(Paint.Style.STROKE);
                break;

            case NONE:
            default:
                break;
        }

        invalidate();
    }

    void setOutlineWidth(float rate) {
        // Example: textCharSize 100 and rate 0.2 give a width of 10, and brightPaint 6 in OUTLINE
        // mode. This reads paintMode, so call setPaintMode first.
        float width = Math.max(textCharSize * rate *0.5f, 0.01f);
        mainPaint.setStrokeWidth(width);

        if (paintMode == OUTLINE) {
            float r = Math.max(width * 0.6f, 0.01f);
            brightPaint.setStrokeWidth(r);
        }

        invalidate();
    }

    void setGlowSpread(float spread) {
        // Reads mainPaint's style and stroke width, so setPaintMode and setOutlineWidth should
        // come first.
        boolean isFill = mainPaint.getStyle().equals(Paint.Style.FILL);
        float baseWidth = mainPaint.getStrokeWidth();

        if (spread == 0) {
            // Without spread the glow has no blur and the same stroke as mainPaint.
            if (isFill) {
                glowPaint.setStyle(Paint.Style.FILL);
            }
            glowPaint.setMaskFilter(null);
            glowPaint.setStrokeWidth(baseWidth);
        } else {
            if (isFill) {
                // In fill mode the glow gets a stroke so its blur extends past the glyph edges,
                // and the main stroke width is ignored.
                glowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                baseWidth = 0;
            }

            // Blur value
            float width = spread * (textCharSize + baseWidth)/2;
            float r = Math.max(baseWidth + width, 0.01f);
            float b = Math.max(width, 0.01f);

            BlurMaskFilter blurFilter = new BlurMaskFilter(b, BlurMaskFilter.Blur.NORMAL);
            glowPaint.setMaskFilter(blurFilter);
            glowPaint.setStrokeWidth(r);
        }

        invalidate();
    }

    void setMainColor(int color) {
        mainColor = color;
        // Reapplies the current brightness and opacity to the new color.
        setBrightness(brightness, opacity);
    }

    void setBrightness(float a, float alpha) {
        brightness = a;
        opacity = alpha;

        if (a <= 0) {
            mainPaint.setColor(mainColor);
            brightPaint.setColor(mainColor);
            glowPaint.setColor(mainColor);
        } else {
            float[] mainHSV = new float[3];
            Color.colorToHSV(mainColor, mainHSV);
            // Raises value toward 1 by a. Example: V 0.6 with a 0.5 gives 0.8; the bright color
            // then also has saturation cut by a, so S 1 becomes 0.5.
            mainHSV[2] += (1.0f - mainHSV[2]) * a; // Add white (make more light)
            int lightColor = Color.HSVToColor(mainHSV);
            mainPaint.setColor(lightColor);
            glowPaint.setColor(lightColor);

            mainHSV[1] -= mainHSV[1] * a; // Reduce color saturation (make more white)
            int brightColor = Color.HSVToColor(mainHSV);
            brightPaint.setColor(brightColor);
        }

        // Alpha is set after color, because setColor also replaces alpha. Example: alpha 1 and a
        // 0.5 give glow 128 * 1.4 = 179.2, rounded to 179.
        int mainAlpha = Math.round(255 * alpha);
        int glowAlpha = Math.round(128 * alpha * (1 + (0.8f * a)));

        glowPaint.setAlpha(glowAlpha);
        mainPaint.setAlpha(mainAlpha);
        brightPaint.setAlpha(mainAlpha);
        itemPaint.setAlpha(mainAlpha);

        invalidate();
    }

    void setDrawRectf(RectF rectF) {
        RectF rect = new RectF(rectF);
        // Sorting accepts a rect dragged in any direction before itemMatrix is rebuilt from it.
        rect.sort();

        drawRectf.set(rect);
        updateDrawMatrix(null);
    }

    void setDrawAngle(float a) {
        dAngle = a;
        updateDrawMatrix(null);
    }

    float rotateDraw(float rAngle) {
        dAngle += rAngle;

        // Wraps once. Example: 170 + 20 = 190 becomes -170.
        if (dAngle > 180f) dAngle -= 360f;
        if (dAngle < -180f) dAngle += 360f;
        updateDrawMatrix(null);

        return dAngle;
    }

    void setDrawScale(float xScale, float yScale) {
        // Applied after itemMatrix, around the center of drawRectf; -1 mirrors, and
        // mapToBoundRectf checks for exactly -1.
        dScaleX = xScale;
        dScaleY = yScale;
        updateDrawMatrix(null);
    }

    RectF getDrawRectf() {
        return new RectF(drawRectf);
    }

    float getDrawAngle() {
        return dAngle;
    }

    /**
     * Fits the visible ink, in view coordinates, to srcRectF, then converts the result into image
     * coordinates; drawRectf becomes where the layout bounds land. An empty rect returns empty and
     * leaves the state unchanged.
     */
    RectF mapToDrawRectf(RectF srcRectF) {
        RectF dstRectF = new RectF(srcRectF);
        dstRectF.sort();
        if (dstRectF.isEmpty()) return new RectF();

        RectF pathRectF = new RectF(pathRectf0);
        if (!pathRectF.isEmpty() && mainPaint.getStyle() != Paint.Style.FILL) {
            // Half the stroke width is added, because a stroke is centered on the outline.
            float s = -(mainPaint.getStrokeWidth()/2);
            pathRectF.inset(s,s);
        }
        pathRectF.union(itemBounds0);
        Matrix imgInvMatrix = new Matrix();
        getImageMatrix().invert(imgInvMatrix);
        Matrix matrix = new Matrix();
        // FILL stretches each axis on its own, so the aspect ratio can change.
        matrix.setRectToRect(pathRectF, dstRectF, Matrix.ScaleToFit.FILL);
        matrix.postConcat(imgInvMatrix);
        matrix.mapRect(drawRectf, itemBounds0);

        updateDrawMatrix(matrix);

        return new RectF(drawRectf);
    }

    /**
     * The reverse of mapToDrawRectf: maps the ink bounds into view coordinates through drawRectf
     * and the image matrix, without rotation.
     */
    RectF mapToBoundRectf() {
        RectF boundRectf = new RectF();
        if (itemBounds0.isEmpty()) return boundRectf;

        RectF srcRectF = new RectF(pathRectf0);
        if (!srcRectF.isEmpty() && mainPaint.getStyle() != Paint.Style.FILL) {
            float s = -(mainPaint.getStrokeWidth()/2);
            srcRectF.inset(s,s);
        }
        srcRectF.union(itemBounds0);
        Matrix matrix = new Matrix();
        matrix.setRectToRect(itemBounds0, drawRectf, Matrix.ScaleToFit.FILL);
        matrix.postConcat(getImageMatrix());
        matrix.mapRect(boundRectf, srcRectF);
        // For a flip, inset by the full width swaps the edges. Example: left 10 and right 50
        // become left 50 and right 10, so the returned rect is inverted.
        if (dScaleX == -1) boundRectf.inset(boundRectf.width(),0);
        if (dScaleY == -1) boundRectf.inset(0, boundRectf.height());
        return boundRectf;
    }

    /**
     * Same as mapToBoundRectf, but uses the caller's matrix in place of the image matrix.
     */
    RectF mapToBoundRectf(Matrix mtx) {
        RectF boundRectf = new RectF();
        if (itemBounds0.isEmpty()) return boundRectf;

        RectF srcRectF = new RectF(pathRectf0);
        if (!srcRectF.isEmpty() && mainPaint.getStyle() != Paint.Style.FILL) {
            float s = -(mainPaint.getStrokeWidth()/2);
            srcRectF.inset(s,s);
        }
        srcRectF.union(itemBounds0);
        Matrix matrix = new Matrix();
        matrix.setRectToRect(itemBounds0, drawRectf, Matrix.ScaleToFit.FILL);
        matrix.postConcat(mtx);
        matrix.mapRect(boundRectf, srcRectF);
        if (dScaleX == -1) boundRectf.inset(boundRectf.width(),0);
        if (dScaleY == -1) boundRectf.inset(0, boundRectf.height());

        return boundRectf;
    }

    /**
     * With null, rebuilds itemMatrix from itemBounds0 to drawRectf; otherwise it adopts mtx. Flip
     * and then rotation are applied about drawRectf's center. Empty bounds give an identity
     * matrix.
     */
    private void updateDrawMatrix(Matrix mtx) {
        if (itemBounds0.isEmpty()) {
            drawMatrix.reset();
        } else {
            if (mtx == null) {
                itemMatrix.setRectToRect(itemBounds0, drawRectf, Matrix.ScaleToFit.FILL);
            } else {
                itemMatrix.set(mtx);
            }

            drawMatrix.set(itemMatrix);
            drawMatrix.postScale(dScaleX, dScaleY, drawRectf.centerX(), drawRectf.centerY());
            drawMatrix.postRotate(dAngle, drawRectf.centerX(), drawRectf.centerY());
        }

        invalidate();
    }

    /** This method creates picture from view image and inserts in the list */
    void createPicture(Picture pic) {
        if (pic == null) {
            int sourceW = sourceRect.width();
            int sourceH = sourceRect.height();

            pic = new Picture();
            Canvas canvas = pic.beginRecording(sourceW, sourceH);
            canvas.concat(drawMatrix);
            float yy = textY0;

            // Draw emoji on canvas
            for (int y = 0, idx = 0; y < textLines.length; y++, idx++, yy += textLineSpacing) {
                // Walks one line's emoji slots up to the null terminator slot; the outer idx++
                // then steps past that slot.
                for (; emojiRectfs[idx] != null; idx++) {
                    bmpRectf.set(emojiRectfs[idx]);
                    bmpRectf.offset(textX0, yy);

                    if (emojiBmps[idx] != null) {
                        canvas.drawBitmap(emojiBmps[idx], null, bmpRectf, itemPaint);
                    }
                }
            }

            if (!itemPath0.isEmpty()) {
                // Glow is drawn first, so the main and bright strokes sit on top of the blur.
                canvas.drawPath(itemPath0, glowPaint);
                canvas.drawPath(itemPath0, mainPaint);
                canvas.drawPath(itemPath0, brightPaint);
            }

            pic.endRecording();
        }

        pictureList.add(pic);
        invalidate();
    }

    @Nullable
    Picture removePicture(int id) {
        Picture pic = null;

        // An index at or past the size returns null and leaves the list unchanged.
        if (id < pictureList.size()) {
            pic = pictureList.remove(id);
            invalidate();
        }

        return pic;
    }

    void removeAllPicture() {
        pictureList.clear();
        invalidate();
    }

    LinkedList<Picture> getPictureList() {
        // Returns the live list, not a copy.
        return pictureList;
    }

    void markPicture() {
        // Compares the drawable's hash and the list hash, which combines the element hashes, so
        // adding or removing a picture normally shows up as a change.
        imageHashCode = getDrawable().hashCode();
        picListHashCode = pictureList.hashCode();
    }

    boolean isPictureUpdated() {
        return (getDrawable().hashCode() != imageHashCode || pictureList.hashCode() != picListHashCode);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        if (!isDrawPicture) {
            return;
        }

        // save/restore limits the source clip to the recorded pictures, so the live item can
        // extend past the image edges.
        canvas.save();
        canvas.concat(getImageMatrix());
        canvas.clipRect(sourceRect);

        for (Picture p : pictureList) {
            canvas.drawPicture(p);
        }
        canvas.restore();

        if (!isDrawEdit) {
            return;
        }

        // Item space, then drawMatrix, then the image matrix: this matches what createPicture
        // records, so a recorded picture looks the same as the live preview.
        cMatrix.set(drawMatrix);
        cMatrix.postConcat(getImageMatrix());
        canvas.concat(cMatrix);
        float yy = textY0;

        // Draw emoji on canvas
        for (int y = 0, idx = 0; y < textLines.length; y++, idx++, yy += textLineSpacing) {
            for (; emojiRectfs[idx] != null; idx++) {
                bmpRectf.set(emojiRectfs[idx]);
                bmpRectf.offset(textX0, yy);

                if (emojiBmps[idx] != null) {
                    canvas.drawBitmap(emojiBmps[idx], null, bmpRectf, itemPaint);
                }
            }
        }

        if (!itemPath0.isEmpty()){
            canvas.drawPath(itemPath0, glowPaint);
            canvas.drawPath(itemPath0, mainPaint);
            canvas.drawPath(itemPath0, brightPaint);
        }
    }
}
