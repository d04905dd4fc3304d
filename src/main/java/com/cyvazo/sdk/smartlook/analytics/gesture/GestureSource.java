/*
 * An abstract source takes a GestureListener whose four callbacks mirror the detector's tap, move,
 * new pointer and pointer removed events; registerListener returns an int.
 */
package com.cyvazo.sdk.smartlook.analytics.gesture;

import com.cyvazo.sdk.smartlook.analytics.events2.MultiTouchEvent;

public abstract class GestureSource {
	public abstract int registerListener(GestureListener listener);

	public interface GestureListener {
		void onTap(MultiTouchEvent touchPoints);

		void onMove(MultiTouchEvent touchPoints);

		void onNewPointer(MultiTouchEvent touchPoints);

		void onPointerRemoved(MultiTouchEvent touchPoints);
	}
}
