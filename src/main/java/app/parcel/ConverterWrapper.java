/*
 * Parcelable holder that wraps a single StringToIntConverter together with a version number. wrap
 * accepts only that converter type. writeToParcel stores the version as field 1 and the converter
 * as field 2, and ConverterWrapperCreator reads them back by the same field ids.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ConverterWrapper extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ConverterWrapper> CREATOR = new ConverterWrapperCreator();
    final int version;
    private final StringToIntConverter converter;

    /**
     * Used by the creator; converter is null when the parcel had no field 2.
     */
    ConverterWrapper(int version, StringToIntConverter converter) {
        this.version = version;
        this.converter = converter;
    }

    public static ConverterWrapper wrap(com.google.android.gms.common.server.response.a_2.b_2 converter) {
        if (converter instanceof StringToIntConverter) {
            return new ConverterWrapper((StringToIntConverter)converter);
        } else {
            // Any other converter type is rejected.
            throw new IllegalArgumentException("Unsupported safe parcelable field converter class.");
        }
    }

    public final com.google.android.gms.common.server.response.a_2.b_2 getConverter() {
        StringToIntConverter converter = this.converter;
        // A null converter can only come from a parcel that lacked field 2.
        if (converter == null) {
            throw new IllegalStateException("There was no converter wrapped in this ConverterWrapper.");
        } else {
            return converter;
        }
    }

    public void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest,1, this.version);
        // With writeNull false, a null converter is left out rather than written as null.
        SafeParcelWriter.writeParcelable(dest, 2, this.converter, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }

    private ConverterWrapper(StringToIntConverter converter) {
        // Wrappers made through wrap always carry version 1.
        this.version = 1;
        this.converter = converter;
    }
}
