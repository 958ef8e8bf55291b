/*
 * Keeps a two-way mapping between strings and ints in a HashMap and a SparseArray that add updates
 * together. c maps a string to an int, and e maps an int back to a string, both falling back to
 * the "gms_unknown" entry. writeToParcel flattens the string map into StringToIntEntry items, and
 * the constructor rebuilds both maps from that list.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class StringToIntConverter extends AbstractSafeParcelable implements com.google.android.gms.common.server.response.a_2.b_2 {
    public static final Parcelable.Creator<StringToIntConverter> CREATOR = new StringToIntConverterCreator();
    final int version;
    private final HashMap stringToInt;
    private final SparseArray intToString;

    /**
     * Entries are added in list order, so for a duplicate key or value the later entry wins in
     * that direction.
     */
    StringToIntConverter(int version, ArrayList stringToIntEntries) {
        this.version = version;
        this.stringToInt = new HashMap();
        this.intToString = new SparseArray();
        int size = stringToIntEntries.size();

        for(int i = 0; i < size; ++i) {
            StringToIntEntry entry = (StringToIntEntry)stringToIntEntries.get(i);
            this.add(entry.key, entry.value);
        }

    }

    // Maps a string to its int, falling back to the "gms_unknown" entry.
    @Override
    public Object c(Object obj) {
        String str = (String)obj;
        Integer value = (Integer)this.stringToInt.get(str);
        // Returns null when neither the string nor "gms_unknown" is mapped.
        return value != null ? value : (Integer)this.stringToInt.get("gms_unknown");
    }

    // Maps an int back to its string, or to "gms_unknown" when that entry exists.
    @Override
    public Object e(Object obj) {
        // A null argument throws NullPointerException on unboxing.
        int num = (Integer)obj;
        String string = (String)this.intToString.get(num);
        // Example: an unmapped 7 gives "gms_unknown" when that key exists, and null otherwise.
        return string == null && this.stringToInt.containsKey("gms_unknown") ? "gms_unknown" : string;
    }

    public StringToIntConverter add(String key, int num) {
        this.stringToInt.put(key, num);
        // After add("a",1) and add("b",1), both strings map to 1, but 1 maps back only to "b".
        this.intToString.put(num, key);

        return this;
    }

    public void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest,1, this.version);
        ArrayList values = new ArrayList();
        // Only the string map is written, so after a round trip the int-to-string direction
        // depends on HashMap iteration order whenever values repeat.
        Iterator keys = this.stringToInt.keySet().iterator();

        while(keys.hasNext()) {
            String key = (String)keys.next();
            StringToIntEntry entry = new StringToIntEntry(key, (Integer)this.stringToInt.get(key));
            values.add(entry);
        }

        SafeParcelWriter.writeTypedList(dest, 2, values, false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
