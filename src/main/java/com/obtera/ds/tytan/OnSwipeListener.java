/*
 * Turns fling gestures on a view into four callbacks. onTouch passes each event to a
 * GestureDetector, whose listener classifies the fling by its dominant axis and calls onSwipeLeft,
 * onSwipeRight, onSwipeUp or onSwipeDown. Those callbacks do nothing unless a subclass overrides
 * them.
 */
package com.obtera.ds.tytan;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeListener implements View.OnTouchListener {

	private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		private int minSwipeDistance = 100;
		private int minSwipeVelocity = 100;

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true from onDown keeps the detector tracking the gesture, so onFling can
			// be reached.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				float diffX = e2.getX() - e1.getX();
				float diffY = e2.getY() - e1.getY();
				// Example: diffX -150 and diffY 40 count as horizontal, and 150 > 100 gives
				// onSwipeLeft if velocityX exceeds 100. A vertical move of 250 px fails the 300 px
				// limit.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if ((Math.abs(diffX) > minSwipeDistance) && (Math.abs(velocityX) > minSwipeVelocity)) {
						if (diffX > 0) {
							onSwipeRight();
						} else {
							onSwipeLeft();
						}
						return true;
					}

				} else {
					// vertical swipes need three times the horizontal distance
					if ((Math.abs(diffY) > Math.abs(diffX)) && (Math.abs(diffY) > minSwipeDistance * 3)
							&& (Math.abs(velocityY) > minSwipeVelocity)) {
						if (diffY > 0) {
							onSwipeDown();
						} else {
							onSwipeUp();
						}
						return true;
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An unmatched or failed fling returns false.
			return false;
		}

	}

	private GestureDetector gestureDetector;

	OnSwipeListener(Context context) {
		gestureDetector = new GestureDetector(context, new SwipeGestureListener());
	}

	public void onSwipeDown() {
	}

	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}

	public void onSwipeUp() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
}
