package com.alroria.maha;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates SlidingPanel.SavedState objects from parcels.
 */
final class SavedStateCreator implements Parcelable.Creator<SlidingPanel.SavedState> {

    @Override
    public SlidingPanel.SavedState createFromParcel(Parcel in) {
        return new SlidingPanel.SavedState(in);
    }

    @Override
    public SlidingPanel.SavedState[] newArray(int size) {
        return new SlidingPanel.SavedState[size];
    }
}
