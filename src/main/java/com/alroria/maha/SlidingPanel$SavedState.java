package com.alroria.maha;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState {
	public static final Parcelable.Creator CREATOR = new SavedStateCreator();
	int savedValue;

	private SlidingPanel$SavedState(Parcel in) {
		super(in);
		savedValue = in.readInt();
	}

	/**
	 * The unused byte only gives this constructor a distinct signature from the private one.
	 */
	SlidingPanel$SavedState(Parcel in, byte unused) {
		this(in);
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// Fields are written in the order the constructor reads them: superclass state first, then
		// savedValue.
		out.writeInt(savedValue);
	}
}
