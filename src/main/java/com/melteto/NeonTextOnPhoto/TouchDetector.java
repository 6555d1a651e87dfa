/*
 * Turns raw touch events on a view into calls on a primary listener, passing most of them to a
 * fallback listener when the primary returns false; touch-up goes to both. A three-state mode
 * separates one-finger dragging from two-finger gestures: a second pointer at least DISTANCE_MIN
 * away switches to zoom mode. In zoom mode, the twist angle decides between an incremental scale
 * step and a 90-degree rotate step. All coordinates are moved into the editor view's frame. The
 * gesture detector sees each event after the mode logic and reports taps and long presses.
 */
package com.melteto.NeonTextOnPhoto;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class TouchDetector implements View.OnTouchListener
{
	private static final boolean DBG = false;
	private static final String TAG = "TouchDetector";

	interface OnTouchListener
	{
		boolean onTouchDown(float x, float y);

		boolean onTouchMove(float dx, float dy, float x, float y);

		boolean onTouchRotate(float angle, float x, float y);

		boolean onTouchZoom(float scale, float x, float y);

		boolean onTouchUp(float x, float y, int id);

		boolean onTouchPointerUp(float x, float y, int id);

		boolean onTouchSingleTap(float x, float y);

		boolean onTouchDoubleTap(float x, float y);

		boolean onTouchLong(float x, float y);
	}

	/**
	 * Returns false for every callback, so with it as primary each event falls through to the
	 * fallback; it stands in for null listeners so no null checks are needed.
	 */
	private static final OnTouchListener nullListener = new OnTouchListener()
	{
		@Override
		public boolean onTouchDown(float x, float y)
		{
			return false;
		}

		@Override
		public boolean onTouchMove(float dx, float dy, float x, float y)
		{
			return false;
		}

		@Override
		public boolean onTouchRotate(float angle, float x, float y)
		{
			return false;
		}

		@Override
		public boolean onTouchZoom(float scale, float x, float y)
		{
			return false;
		}

		@Override
		public boolean onTouchUp(float x, float y, int id)
		{
			return false;
		}

		@Override
		public boolean onTouchPointerUp(float x, float y, int id)
		{
			return false;
		}

		@Override
		public boolean onTouchSingleTap(float x, float y)
		{
			return false;
		}

		@Override
		public boolean onTouchDoubleTap(float x, float y)
		{
			return false;
		}

		@Override
		public boolean onTouchLong(float x, float y)
		{
			return false;
		}
	};

	/**
	 * Distance is in event pixels; a twist of 70 degrees or more counts as a quarter turn; zoom is
	 * reported only for ratios of at least 1.01 or at most about 0.990.
	 */
	private static final float DISTANCE_MIN = 10;
	private static final float ANGLE_NONE = 360;
	private static final float ANGLE_90 = 70;
	private static final float DEGREE = (float) (180f / Math.PI);
	private static final float MOVE_STEP = 1;
	private static final float SCALE_STEP = 1.01f;

	GestureDetector gestureDet;
	OnTouchListener touchListener;
	OnTouchListener fallbackListener;
	View editor;
	/**
	 * lastPos moves only when a move is reported, so sub-step drags add up until they reach
	 * MOVE_STEP.
	 */
	PointF pos, lastPos;
	PointF startMidPt;
	float moveX, moveY;
	/**
	 * Baseline distance at the last reported zoom, so each reported scale is relative to the
	 * previous step, not to the gesture start.
	 */
	float lastDist = DISTANCE_MIN;
	float dist = DISTANCE_MIN;
	float startAngle = ANGLE_NONE;
	float angle = ANGLE_NONE;
	float angleTwist = 0;
	float scale;
	/**
	 * MODE_MOVE is also set on touch-down, before any motion; MODE_ZOOM means two pointers far
	 * enough apart.
	 */
	int mode = MODE_NONE;
	private static final int MODE_NONE = 0;
	private static final int MODE_MOVE = 1;
	private static final int MODE_ZOOM = 2;
	/**
	 * Screen locations of the editor and the touched view, refreshed on every event for use by the
	 * coordinate helpers.
	 */
	int[] editOffset = new int[2];
	int[] viewOffset = new int[2];

	TouchDetector(Context context, View contentView)
	{
		editor = contentView;
		fallbackListener = touchListener = nullListener;
		gestureDet = new GestureDetector(context, gestureListener);
	}

	void setOnTouchListener(OnTouchListener listener, OnTouchListener fallback)
	{
		if (listener == null)
			listener = nullListener;
		if (fallback == null)
			fallback = nullListener;
		touchListener = listener;
		fallbackListener = fallback;
	}

	boolean isTouching()
	{
		return mode > MODE_NONE;
	}

	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
	{
		@Override
		public void onLongPress(MotionEvent e)
		{
			if (mode != MODE_MOVE)
				return; // ZOOM 모드일 때도 LongPress이벤트가 발생된다.
			PointF pos = GetPosition(e, 0);
			if (!touchListener.onTouchLong(pos.x, pos.y))
				fallbackListener.onTouchLong(pos.x, pos.y);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			PointF pos = GetPosition(e, 0);
			if (!touchListener.onTouchSingleTap(pos.x, pos.y))
				fallbackListener.onTouchSingleTap(pos.x, pos.y);
			// Reports the tap as handled whether or not either listener took it.
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			PointF pos = GetPosition(e, 0);
			if (!touchListener.onTouchDoubleTap(pos.x, pos.y))
				fallbackListener.onTouchDoubleTap(pos.x, pos.y);
			return true;
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Offsets are refreshed here because either view may have moved since the last event.
		editor.getLocationOnScreen(editOffset);
		v.getLocationOnScreen(viewOffset);
		final int pointerIndex = event.getActionIndex();
		final int id = event.getPointerId(pointerIndex);
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			lastPos = GetPosition(event, pointerIndex);
			mode = MODE_MOVE; // 아직 moving은 아니지만 moving으로 만들려면 mode를 moving으로 해야함
			if (!touchListener.onTouchDown(lastPos.x, lastPos.y))
				fallbackListener.onTouchDown(lastPos.x, lastPos.y);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == MODE_MOVE)
			{
				// GetDistance returns 0 unless pointers with ids 0 and 1 are both down, so a
				// single finger always stays in the drag branch.
				dist = GetDistance(event);
				if (dist < DISTANCE_MIN)
				{
					pos = GetPosition(event, pointerIndex);
					moveX = pos.x - lastPos.x;
					moveY = pos.y - lastPos.y;
					// For example, a 0.4 px drag reports nothing; a further 0.7 px makes a total
					// of 1.1 px, which is reported and becomes the new baseline.
					if (Math.abs(moveX) >= MOVE_STEP
							|| Math.abs(moveY) >= MOVE_STEP)
					{
						if (!touchListener.onTouchMove(moveX, moveY, pos.x, pos.y))
							fallbackListener.onTouchMove(moveX, moveY, pos.x, pos.y);
						lastPos.set(pos);
					}
				}
				else
				{
					// The second finger is now far enough away, so the zoom baselines are recorded
					// before the mode switches.
					lastDist = dist;
					startAngle = GetAngle(event);
					startMidPt = GetMidpoint(event);
					mode = MODE_ZOOM;
				}
			}
			else if (mode == MODE_ZOOM)
			{
				dist = GetDistance(event);
				if (dist >= DISTANCE_MIN)
				{
					angle = GetAngle(event);
					// Wraps into the range -180 to 180; for example, a start of 170 and a current
					// angle of -175 give -345, which becomes 15.
					angleTwist = angle - startAngle;
					if (angleTwist > 180)
						angleTwist -= 360;
					if (angleTwist < -180)
						angleTwist += 360;
					// 회전 각이 아주 작은 각이 아니면 rotate 실행
					if (Math.abs(angleTwist) < ANGLE_90)
					{
						// For example, with lastDist 200: a distance of 203 gives 1.015, which is
						// reported and becomes the baseline; a distance of 201 gives 0.995, which
						// is ignored.
						scale = dist / lastDist;
						if (scale >= SCALE_STEP
								|| scale <= 1 / SCALE_STEP)
						{
							lastDist = dist;
							if (!touchListener.onTouchZoom(scale, startMidPt.x, startMidPt.y))
								fallbackListener.onTouchZoom(scale, startMidPt.x, startMidPt.y);
						}
					}
					else
					{
						// A twist of 75 gives +90, and one of -80 gives -90; the baselines are
						// reset so the next quarter turn needs another 70-degree twist.
						float rotate = Math.signum(angleTwist) * 90;
						if (!touchListener.onTouchRotate(rotate, startMidPt.x, startMidPt.y))
							fallbackListener.onTouchRotate(rotate, startMidPt.x, startMidPt.y);
						lastDist = dist;
						startAngle = angle;
						startMidPt = GetMidpoint(event);
					}
				}
				else
				{
					// 2개의 손가락이 아주 가까이 있으면 한개만 사용된다.
					lastPos = GetPosition(event, pointerIndex);
					// Dragging continues from the lifted finger's current position, so no jump is
					// reported.
					mode = MODE_MOVE;
				}
			}

			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger closer than DISTANCE_MIN leaves the mode at drag; the move handler
			// can still switch to zoom later.
			lastDist = GetDistance(event);
			if (lastDist >= DISTANCE_MIN)
			{
				startMidPt = GetMidpoint(event);
				startAngle = GetAngle(event);
				mode = MODE_ZOOM;
			}
			break;

		case MotionEvent.ACTION_UP:
			// Both listeners always receive touch-up, whatever the primary returns.
			pos = GetPosition(event, pointerIndex);
			mode = MODE_NONE;
			touchListener.onTouchUp(pos.x, pos.y, id);
			fallbackListener.onTouchUp(pos.x, pos.y, id);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			pos = GetPosition(event, pointerIndex);
			if (!touchListener.onTouchPointerUp(pos.x, pos.y, id))
				fallbackListener.onTouchPointerUp(pos.x, pos.y, id);
			break;
		case MotionEvent.ACTION_CANCEL:
			mode = MODE_NONE;
			break;
		default:
			break;
		}
		// Fed after the mode update, so onLongPress sees the current mode.
		gestureDet.onTouchEvent(event);
		// Always consumes the event so this view keeps receiving the rest of the gesture.
		return true;
	}

	/**
	 * Adds the touched view's screen position and subtracts the editor's; for example, a view at
	 * (100,300), an editor at (0,200) and an event at (10,20) give (110,120).
	 */
	private PointF GetPosition(MotionEvent event, int pointerIndex)
	{
		float x = event.getX(pointerIndex);
		float y = event.getY(pointerIndex);
		x += viewOffset[0] - editOffset[0];
		y += viewOffset[1] - editOffset[1];
		return new PointF(x, y);
	}

	/**
	 * Uses pointer ids 0 and 1, not indices, and returns null if either is not down.
	 */
	private PointF GetMidpoint(MotionEvent event)
	{
		int idx1 = event.findPointerIndex(0);
		int idx2 = event.findPointerIndex(1);
		if (idx1 == -1 || idx2 == -1)
			return null;
		float x = (event.getX(idx2) + event.getX(idx1)) / 2;
		float y = (event.getY(idx2) + event.getY(idx1)) / 2;
		x += viewOffset[0] - editOffset[0];
		y += viewOffset[1] - editOffset[1];
		return new PointF(x, y);
	}

	private float GetDistance(MotionEvent event)
	{
		int idx1 = event.findPointerIndex(0);
		int idx2 = event.findPointerIndex(1);
		if (idx1 == -1 || idx2 == -1)
			return 0;
		// 편의를 위하여 origin을 중심으로 한다.
		float x = event.getX(idx2) - event.getX(idx1);
		float y = event.getY(idx2) - event.getY(idx1);
		return (float) Math.hypot(x, y); // sqrt(x*x+y*y)
	}

	/**
	 * Returns degrees from atan2, from -180 to 180; with y pointing down, a second finger straight
	 * below the first gives 90.
	 */
	private float GetAngle(MotionEvent event)
	{
		int idx1 = event.findPointerIndex(0);
		int idx2 = event.findPointerIndex(1);
		if (idx1 == -1 || idx2 == -1)
			return 0;
		// 편의를 위하여 origin을 중심으로 한다.
		float x = event.getX(idx2) - event.getX(idx1);
		float y = event.getY(idx2) - event.getY(idx1);
		return (float) Math.atan2(y, x) * DEGREE; // degree of angle
	}
}
