/*
 * Adds no behaviour to TextView and has only the two-argument constructor that layout inflation
 * uses, so it is declared in XML.
 */
package net.sellatia.vcusa.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that shows an icon given as text (see the icon_ strings).
 */
public class MaterialDesignIconView extends TextView {

    public MaterialDesignIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
