package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for appcompat's Toolbar (android.support.v7, not served by Maven Central):
 * the framework's own android.widget.Toolbar.
 */
public class Toolbar extends android.widget.Toolbar {
    /**
     * Only the inflation constructor is here, while appcompat's Toolbar also has one taking just a
     * Context.
     */
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
