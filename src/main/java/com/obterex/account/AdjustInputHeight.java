/*
 * Resizes the first child of an activity's content frame to the window's visible height, so an
 * on-screen keyboard does not cover it. assistActivity only creates an instance. The global layout
 * listener registered in the constructor holds that instance and calls adjustHeight on every
 * layout pass. adjustHeight compares the visible frame height with the last one seen and sets the
 * child's layout height.
 */
package com.obterex.account;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

public class AdjustInputHeight {

	private View contentChild;
	private int lastUsableHeight;
	private ValueAnimator shrinkAnimator = null;
	private ValueAnimator expandAnimator = null;
	private boolean isKeyboardShown = false;
	DecelerateInterpolator interpolator = new DecelerateInterpolator();
	
	public static void assistActivity(Activity activity) {
		new AdjustInputHeight(activity);
	}

	private FrameLayout.LayoutParams contentLayoutParams;

	private AdjustInputHeight(Activity activity) {
		FrameLayout content = (FrameLayout) activity.
		        findViewById(android.R.id.content);
		
		contentChild = content.getChildAt(0);
		
		contentChild.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				adjustHeight();
			}
		});
		contentLayoutParams = (FrameLayout.LayoutParams)
		        contentChild.getLayoutParams();
	}

	private void adjustHeight() {
		int usableHeightNow = getVisibleHeight();
	    // Acts only when the visible height changed. requestLayout below triggers another layout
	    // pass, and without this check every pass would request one more.
	    if (usableHeightNow != lastUsableHeight) {
	        int usableHeightSansKeyboard = contentChild.getRootView().getHeight();
	        int heightDifference = usableHeightSansKeyboard - usableHeightNow;
	        // A gap of more than a quarter of the root height counts as a keyboard. With a root of
	        // 1920 and a visible 1200, the gap is 720 > 480, so the height becomes 1200. With a
	        // visible 1850, the gap is 70, so the height goes back to 1920.
	        if (heightDifference > (usableHeightSansKeyboard/4)) {
	            // keyboard probably just became visible
	            contentLayoutParams.height = usableHeightSansKeyboard-heightDifference;
	        } else {
	            // keyboard probably just became hidden
	        	contentLayoutParams.height = usableHeightSansKeyboard;
	        }
	        contentChild.requestLayout();
	        // Recorded after the resize, so the layout pass this change causes finds the same
	        // height and does nothing.
	        lastUsableHeight = usableHeightNow;
	    }
	}
	
	private int getVisibleHeight() {
	    Rect r = new Rect();
	    contentChild.getWindowVisibleDisplayFrame(r);
	    // The visible display frame excludes what the keyboard covers, so this shrinks while it is
	    // open.
	    return (r.bottom - r.top);
	}
}
