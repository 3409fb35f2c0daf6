/*
 * Converts a dp value to pixels with the context's display metrics; for example, 10 dp at density
 * 2.0 gives 20 px.
 */
package com.obnevio.shoucuo;

import android.content.Context;
import android.util.TypedValue;

final class Ui {
    private Ui() {}

    static float dp(Context context, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
