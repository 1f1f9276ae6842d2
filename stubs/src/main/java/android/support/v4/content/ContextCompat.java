/*
 * Stand-in for ContextCompat of the Android support library (com.android.support:support-compat), which is
 * served only as an AAR. Only the member this project calls: getColor.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    /**
     * Returns the colour of the resource id, in the context's theme.
     */
    public static int getColor(Context context, int id) {
        // Unlike the library, there is no fallback below API 23.
        return context.getColor(id);
    }
}
