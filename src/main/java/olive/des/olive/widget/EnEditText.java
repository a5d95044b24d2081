/*
 * EditText that draws its text in a font loaded from the app's assets. The typeface is static: the
 * first instance built with attributes creates it, and all later instances reuse it. The
 * single-argument constructor leaves the default font.
 */
package olive.des.olive.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

public class EnEditText extends EditText {

    private static Typeface tf = null;

    public EnEditText(Context context) {
        super(context);
    }

    public EnEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public EnEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    /**
     * The two log messages tell a first load apart from a reuse of the cached typeface.
     */
    private void setCustomFont(Context ctx, AttributeSet attrs) {
        if (tf == null){
            Log.d("en", "typeFace en New");
            tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/SL.TTF");
        } else {
            Log.d("en", "typeFace en load");
        }

        setTypeface(tf);

    }

}
