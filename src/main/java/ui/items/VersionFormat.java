/*
 * Turns an integer version code into a "v"-prefixed version string followed by a suffix, splitting
 * the code into two or three parts according to the chosen format. The format and the suffix are
 * written to a Parcel in the same order the Parcel constructor reads them back.
 */
package ui.items;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.activity.u15a5_2;

import app.bluetooth.ui.SettingsChangeListener;
import app.changelog.model.VersionFormatter;
import app.enums.EnumValues;

public final class VersionFormat implements VersionFormatter {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public VersionFormat createFromParcel(Parcel parcel) {
            return new VersionFormat(parcel);
        }
        @Override
        public VersionFormat[] newArray(int n) {
            return new VersionFormat[n];
        }
    };
    public final int format;
    public final String suffix;

    public VersionFormat() {
        this.format = 1;
        this.suffix = "";
    }

    public VersionFormat(Parcel parcel) {
        // The ordinal written by writeToParcel is mapped back through the EnumValues table, and
        // the suffix follows it.
        this.format = EnumValues.valuesOf(2)[parcel.readInt()];
        this.suffix = parcel.readString();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(EnumValues.ordinalOf(this.format));
        parcel.writeString(this.suffix);
    }

    @Override
    public final String formatVersion(int versionCode) {
        String suffix = this.suffix;
        int major;
        int minor;
        if (versionCode >= 0) {
            switch (EnumValues.ordinalOf(this.format)) {
                case 0:
                    // Ordinal 0 splits by hundreds: 1203 gives major 12 and a remainder of 3,
                    // which is printed zero-padded as "03" after the major.
                    major = (int) Math.floor(versionCode / 100.0f);
                    return u15a5_2.ሓ("v", major, ".").append(String.format("%02d", Integer.valueOf(versionCode - major * 100))).append(suffix).toString();
                case 1:
                    float fVersionCode = (float) versionCode;
                    // Ordinal 1 splits by ten-thousands and then by hundreds: 10203 gives major 1,
                    // minor 2 and a last part of 3, with the last two printed as "02" and "03".
                    major = (int) Math.floor(fVersionCode / 10000.0f);
                    minor = (int) Math.floor((fVersionCode - major * 10000.0f) / 100.0f);
                    return u15a5_2.ሓ("v", major, ".").append(String.format("%02d", Integer.valueOf(minor))).append(".").append(String.format("%02d", Integer.valueOf(versionCode - major * 10000 - minor * 100))).append(suffix).toString();
            }
        }
        // Negative codes and any other format ordinal end up here, without the split.
        return SettingsChangeListener.formatIntString("v", versionCode, suffix);
    }
}
