/*
 * Static resource tables for navigation. titleIds, menuTypes and iconIds each hold five entries in
 * the same order, so index 2, for example, pairs title_favorite with menu type 4 and icon_heart;
 * backgroundIds holds one drawable.
 */
package unnamed;

import net.sellatia.vcusa.R;

public interface NavigationConstants {

    public static final int[] backgroundIds = new int[]{
            R.drawable.bg
    };

    public static final int[] titleIds = new int[]{
            R.string.title_home,
            R.string.title_my_voice_list,
            R.string.title_favorite,
            R.string.title_more_app,
            R.string.title_about_us,
    };

    public static final int[] menuTypes = new int[]{
            1,
            2,
            4,
            6,
            8,
    };

    public static final int[] iconIds = new int[]{
            R.string.icon_home,
            R.string.icon_voice_list,
            R.string.icon_heart,
            R.string.icon_more_app,
            R.string.icon_info
    };
}
