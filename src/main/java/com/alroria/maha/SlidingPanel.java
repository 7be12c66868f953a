package com.alroria.maha;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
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
		// The default, 300 ms, matches the field initializer.
		animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		// The TypedArray must not be used after recycle.
		a.recycle();
		animation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	static class SavedState extends View.BaseSavedState {
		public static final Parcelable.Creator CREATOR = new SavedStateCreator();
		int savedValue;

		SavedState(Parcel in) {
			super(in);
			savedValue = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			// Fields are written in the order the constructor reads them: superclass state first, then
			// savedValue.
			out.writeInt(savedValue);
		}
	}
}
