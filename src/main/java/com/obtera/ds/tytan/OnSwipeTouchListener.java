package com.obtera.ds.tytan;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * gestureDetector is never assigned here, so onTouch throws a NullPointerException until it is
 * set.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	private GestureDetector gestureDetector;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

}
