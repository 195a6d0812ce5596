package com.library.viewer.util;

import android.content.Context;
import android.util.TypedValue;

public class Util {

    /**
     * Converts dp to whole pixels for the context's display.
     */
    public static int getDP(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
