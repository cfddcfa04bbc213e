/*
 * Base class for the app's activities; it adds only a public, mutable Typeface field that starts
 * as the system default.
 */
package net.sellatia.vcusa;

import android.graphics.Typeface;
import android.support.v7.app.AppCompatActivity;

/**
 * Base activity. typeface is the font the drawer rows use; no font is named, so it is the default.
 */
public class DBFragmentActivity extends AppCompatActivity {

    public Typeface typeface = Typeface.DEFAULT;
}
