/*
 * Looks up the Android connectivity system service once, at construction, and keeps it in a final
 * field.
 */
package app.map.tiles;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkHolder {
    private final ConnectivityManager connectivityManager;

    public NetworkHolder(Context context) {
        connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
