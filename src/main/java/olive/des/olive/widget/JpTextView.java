/*
 * TextView that draws its text in a font loaded from the app's assets. The typeface is created on
 * the first construction with attributes and held in a static field shared by all instances. The
 * context-only constructor sets no custom font.
 */
package olive.des.olive.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import olive.des.olive.application.AsMasterApplication;

public class JpTextView extends TextView {

    protected AsMasterApplication _app;

    private static Typeface tf = null;

    public JpTextView(Context context) {
        super(context);
    }

    public JpTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public JpTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    /**
     * Only the first call uses ctx; later instances reuse the cached typeface whatever context
     * they come from.
     */
    private void setCustomFont(Context ctx, AttributeSet attrs) {
        if(tf == null){
            tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/GSG.TTF");
        }

        setTypeface(tf);

    }

}
