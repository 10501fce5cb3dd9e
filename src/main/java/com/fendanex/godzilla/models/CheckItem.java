/*
 * Parcels one settings choice. writeToParcel writes title, value and checked in that order, and
 * the protected constructor reads them back in the same order when CREATOR rebuilds the object.
 * Changing either side alone would shift every later field. Only checked can change after
 * construction, so title and value stay fixed while the selection moves.
 */
package com.fendanex.godzilla.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One choice of a settings list dialog: the title shown, the value stored, and whether it is the
 * current choice. Parcelable so the list can travel in the dialog's arguments.
 */
public class CheckItem implements Parcelable {
    private String title;
    private String value;
    private boolean checked;

    public CheckItem(String title, String value, boolean checked) {
        this.title = title;
        this.value = value;
        this.checked = checked;
    }

    protected CheckItem(Parcel in) {
        title = in.readString();
        value = in.readString();
        checked = in.readByte() != 0;
    }

    public static final Creator<CheckItem> CREATOR = new Creator<CheckItem>() {
        @Override
        public CheckItem createFromParcel(Parcel in) {
            return new CheckItem(in);
        }

        @Override
        public CheckItem[] newArray(int size) {
            return new CheckItem[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(value);
        // The boolean travels as one byte, 1 or 0, and the reader treats any non-zero byte as
        // true.
        dest.writeByte((byte) (checked ? 1 : 0));
    }
}
