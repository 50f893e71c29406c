/*
 * Loads the font named by the fuente string resource from the assets. It then walks the view tree
 * depth first and sets that font on each TextView it finds.
 */
package com.altarix.clases;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altarix.R;

/**
 * Applies the asset font named by the fuente string to every TextView of a view tree.
 */
public class TypefaceHelper {
    public static void typeface(Activity activity) {
        typeface(activity.getWindow().getDecorView());
    }

    public static void typeface(View view) {
        Typeface font = Typeface.createFromAsset(view.getContext().getAssets(), view.getContext().getString(R.string.fuente));
        aplica(view, font);
    }

    private static void aplica(View view, Typeface font) {
        // TextView subclasses such as Button and EditText match here too; views that are neither
        // TextView nor ViewGroup are left alone.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(font);
        } else if (view instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) view;
            for (int i = 0; i < grupo.getChildCount(); i++)
                aplica(grupo.getChildAt(i), font);
        }
    }
}
