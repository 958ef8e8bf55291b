/*
 * One string key and int value pair with a version, written as safe-parcel fields 1 (version), 2
 * (key) and 3 (value). StringToIntConverter uses these pairs to parcel its mapping.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class StringToIntEntry extends AbstractSafeParcelable {
    public static final Parcelable.Creator<StringToIntEntry> CREATOR = new StringToIntEntryCreator();
    final int version;
    final String key;
    final int value;

    /**
     * Takes the version as read from a parcel.
     */
    StringToIntEntry(int version, String key, int value) {
        this.version = version;
        this.key = key;
        this.value = value;
    }

    public void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest,1, this.version);
        SafeParcelWriter.writeString(dest, 2, this.key, false);
        SafeParcelWriter.writeInt(dest,3, this.value);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }

    /**
     * Used when writing a converter; always version 1.
     */
    StringToIntEntry(String key, int value) {
        this.version = 1;
        this.key = key;
        this.value = value;
    }
}
