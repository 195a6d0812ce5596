package com.library.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Base view of a rendered PDF rectangle. With skipEmpty set, a render that drew nothing is dropped
 * and the view keeps the image it had.
 */
public abstract class Box extends ImageView {

    private boolean skipEmpty;

    public Box(Context context) {
        super(context);
    }

    public void setSkipEmpty(boolean skipEmpty) {
        this.skipEmpty = skipEmpty;
    }

    public boolean isSkipEmpty() {
        return this.skipEmpty;
    }

    /**
     * Renders the box synchronously at the given scale.
     */
    public abstract Bitmap getBitmap(int scale);
}
