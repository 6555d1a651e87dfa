/*
 * Checks how TouchDetector reports touches to its two listeners. Each listener is a proxy that
 * logs every call as the method name without its first seven characters, plus its first argument,
 * and returns whether it takes the event. Every test runs on a bare View whose touch listener is
 * the detector, with touches built by Jobs.touch. Moves and zooms are reported only in whole
 * steps, a turn only once the fingers turn past an angle, and a listener later in the order hears
 * an event only when the earlier one leaves it, except for lifting the finger.
 */
package com.melteto.NeonTextOnPhoto;

import static android.view.MotionEvent.*;
import static com.melteto.NeonTextOnPhoto.Jobs.touch;
import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

// TouchDetector's rules: the steps of a move and a zoom, the turn, the second listener
@RunWith(RobolectricTestRunner.class)
public class TouchDetectorTest
{
	/**
	 * The action code for a second finger going down: pointer index 1 shifted into the index bits.
	 */
	private static final int POINTER_1_DOWN = ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT);

	// Records what it is told, by name and first value, and takes it or leaves it to the next listener
	private static TouchDetector.OnTouchListener listener(List<String> heard, boolean takes)
	{
		// A dynamic proxy implements every method of the listener interface with this one handler.
		return (TouchDetector.OnTouchListener) Proxy.newProxyInstance(TouchDetector.class.getClassLoader(),
				new Class<?>[] { TouchDetector.OnTouchListener.class }, (proxy, method, args) ->
				{
					heard.add(method.getName().substring(7) + " " + args[0]);
					return takes;
				});
	}

	private final View view = new View(RuntimeEnvironment.getApplication());
	private final TouchDetector detector = new TouchDetector(RuntimeEnvironment.getApplication(), view);
	private final List<String> first = new ArrayList<>(), second = new ArrayList<>();

	{
		// The first listener takes nothing and the second takes everything.
		detector.setOnTouchListener(listener(first, false), listener(second, true));
		view.setOnTouchListener(detector);
	}

	@Test
	public void movesInStepsOfAPixel()
	{
		touch(view, ACTION_DOWN, 10, 10);
		// A half pixel move is not reported; the move to 11 is, as one step of 1.0.
		touch(view, ACTION_MOVE, 10.5f, 10);
		touch(view, ACTION_MOVE, 11, 12);
		assertEquals(List.of("Down 10.0", "Move 1.0"), second);
		// The first listener left every event, so it heard the same as the second.
		assertEquals(first, second);
	}

	@Test
	public void zoomsInStepsAndTurnsPastTheAngle()
	{
		touch(view, ACTION_DOWN, 0, 0);
		touch(view, POINTER_1_DOWN, 0, 0, 100, 0);
		// A spread from 100 to 100.5 is no zoom; doubling it to 200 reports Zoom 2.0.
		touch(view, ACTION_MOVE, 0, 0, 100.5f, 0);
		touch(view, ACTION_MOVE, 0, 0, 200, 0);
		// 69 degrees still zooms, 71 turns by 90
		touch(view, ACTION_MOVE, 0, 0, (float) (200 * Math.cos(1.2)), (float) (200 * Math.sin(1.2)));
		// The point is at 1.24 rad plus a quarter turn at distance 200; this gives one Rotate 90.0
		// and no further Zoom.
		touch(view, ACTION_MOVE, 0, 0, (float) (-200 * Math.sin(1.24)), (float) (200 * Math.cos(1.24)));
		assertEquals(List.of("Down 0.0", "Zoom 2.0", "Rotate 90.0"), second);
	}

	@Test
	public void tellsTheSecondListenerOnlyWhatTheFirstLeaves()
	{
		// Now the recording listener for second takes everything and the one for first comes
		// later.
		detector.setOnTouchListener(listener(second, true), listener(first, false));
		touch(view, ACTION_DOWN, 10, 10);
		touch(view, ACTION_MOVE, 20, 10);
		touch(view, ACTION_UP, 20, 10);
		assertEquals(List.of("Down 10.0", "Move 10.0", "Up 20.0"), second);
		// Lifting the finger is told to both
		assertEquals(List.of("Up 20.0"), first);
	}
}
