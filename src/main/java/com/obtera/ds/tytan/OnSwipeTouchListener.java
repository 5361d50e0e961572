package com.obtera.ds.tytan;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * gestureDetector is made on the first touch, from the touched view's context.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	private GestureDetector gestureDetector;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(v.getContext(), new GestureDetector.SimpleOnGestureListener());
		}
		return gestureDetector.onTouchEvent(event);
	}

}
