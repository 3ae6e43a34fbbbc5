/*
 * Carries one guide step, its text and its image resource id, through a Parcel so that it can be
 * stored in a fragment argument bundle.
 */
package com.weather.local.forecast.channel.widget_guide;

import android.os.Parcel;
import android.os.Parcelable;

public class WidgetGuide implements Parcelable {

    public String text;
    public int iconResId;

    public WidgetGuide(String text, int iconResId) {
        this.text = text;
        this.iconResId = iconResId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.text);
        dest.writeInt(this.iconResId);
    }

    /**
     * Reads in the same order that writeToParcel writes, string then int; changing one order
     * without the other would misread the data.
     */
    protected WidgetGuide(Parcel in) {
        this.text = in.readString();
        this.iconResId = in.readInt();
    }

    public static final Creator<WidgetGuide> CREATOR = new Creator<WidgetGuide>() {
        @Override
        public WidgetGuide createFromParcel(Parcel source) {
            return new WidgetGuide(source);
        }

        @Override
        public WidgetGuide[] newArray(int size) {
            return new WidgetGuide[size];
        }
    };
}
