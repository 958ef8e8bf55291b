/*
 * Rebuilds a ConverterWrapper from a safe parcel. It reads field headers until the object's end
 * position and dispatches on the field id. Missing fields leave version at 0 and converter at
 * null.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConverterWrapperCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int version = 0;
        StringToIntConverter converter = null;
        while(parcel.dataPosition() < end) {
            int field = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(field)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, field);
                    break;
                case 2:
                    converter = (StringToIntConverter) SafeParcelReader.createParcelable(parcel, field, StringToIntConverter.CREATOR);
                    break;
                default:
                    // Unknown field ids are skipped by their size, so parcels with extra fields
                    // still read.
                    SafeParcelReader.skipUnknownField(parcel, field);
                    break;
            }
        }

        // Fails if the read position does not land exactly on the object's end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ConverterWrapper(version, converter);
    }

    @Override
    public Object[] newArray(int size) {
        return new ConverterWrapper[size];
    }
}
