package com.alroria.maha;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Panel view that holds an animation duration, an open state, a fade animation
 * and a listener for that animation.
 */
public class SlidingPanel extends LinearLayout {	
	private int animationDuration = 300; // in milliseconds.
	private boolean isOpen = false;
	
	private Animation animation = null;
	/**
	 * The listener holds this panel.
	 */
	Animation.AnimationListener animationListener = new PanelAnimationListener(this);

	/**
	 * Constructs a new instance of the SlidingPanel view with given context and attributes.
	 * @param context Context.
	 * @param attrs Attributes defined by the view (styles etc.).
	 */
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Load styles.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Index 0 is the first attribute of R.styleable.SlidingPanel. Its default, 300 ms, matches
		// the field initializer.
		animationDuration = a.getInt(0, 300);
		// The TypedArray must not be used after recycle.
		a.recycle();
		animation = AnimationUtils.loadAnimation(context, R.anim.fade);
		String message = "SlidingPanel construct isOpen: " + isOpen;
	}
}
