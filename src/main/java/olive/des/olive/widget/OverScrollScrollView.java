package olive.des.olive.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The side menu's ScrollView (sv_common_menu); AsMasterActivity keeps and restores its scroll position.
 */
public class OverScrollScrollView extends ScrollView {

    public OverScrollScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
