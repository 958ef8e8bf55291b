package com.evbelor.util;

import java.util.List;
import java.util.Map;

/**
 * Reads one field of a row in a list of maps, as MapDatabase.getImports() returns them. The values
 * are stored as strings, so getInt parses them; a missing or bad value throws.
 */
public class ListValueReader {

    public static String getString(List list, int index, String key) {
        return (String) ((Map) list.get(index)).get(key);
    }

    public static int getInt(List list, int index, String key) {
        return Integer.parseInt(String.valueOf(((Map) list.get(index)).get(key)).trim());
    }
}
