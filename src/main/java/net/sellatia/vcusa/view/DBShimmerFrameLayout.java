/*
 * Adds only the two-argument constructor that layout inflation calls, so instances are created
 * from XML layouts.
 */
package net.sellatia.vcusa.view;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.shimmer.ShimmerFrameLayout;

/**
 * The app's shimmer container, used from layouts.
 */
public class DBShimmerFrameLayout extends ShimmerFrameLayout {

    public DBShimmerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
