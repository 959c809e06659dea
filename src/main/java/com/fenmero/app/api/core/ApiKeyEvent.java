/*
 * Lets a KeyEvent travel as a Parcelable extra by delegating both directions to KeyEvent's own
 * parcel format, so the wrapper adds no bytes of its own.
 */
package com.fenmero.app.api.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;

/**
 * A key event carried as a local broadcast's extra to the APIs.
 */
public class ApiKeyEvent implements Parcelable {
    public static final Creator<ApiKeyEvent> CREATOR = new Creator<ApiKeyEvent>() {
        @Override
        public ApiKeyEvent createFromParcel(Parcel in) {
            // Reads exactly what writeToParcel wrote: the KeyEvent's own parcel form, with no
            // wrapper header before it.
            return new ApiKeyEvent(KeyEvent.CREATOR.createFromParcel(in));
        }

        @Override
        public ApiKeyEvent[] newArray(int size) {
            return new ApiKeyEvent[size];
        }
    };

    private final KeyEvent keyEvent;

    public ApiKeyEvent(KeyEvent keyEvent) {
        this.keyEvent = keyEvent;
    }

    public KeyEvent getKeyEvent() {
        return keyEvent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        keyEvent.writeToParcel(dest, flags);
    }
}
