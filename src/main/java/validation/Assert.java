package validation;

import android.util.Log;

/**
 * Logging assertions: a failed check is logged, and the callers handle the failed case
 * themselves (e.g. "return if already saved" after isTrue).
 */
public class Assert {
    private static final String TAG = "Assert";

    public static void notNull(Object object) {
        if (object == null) {
            Log.e(TAG, "Unexpected null", new IllegalArgumentException());
        }
    }

    public static void isTrue(String message, boolean condition) {
        if (!condition) {
            Log.e(TAG, message);
        }
    }
}
