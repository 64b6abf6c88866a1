/*
 * Builds a new drawable from another's constant state and mutates it, so the two don't share
 * state.
 */
package com.weltedex.Utils;

import android.graphics.drawable.Drawable;

public class BitmapHelper {
    public static Drawable createDeepCopy(Drawable d) {
        Drawable.ConstantState state=d.getConstantState();
        return state.newDrawable().mutate();
    }
}
