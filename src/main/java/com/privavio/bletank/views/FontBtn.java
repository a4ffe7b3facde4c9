/*
 * A Button subclass with no behaviour of its own; both constructors pass straight to Button, for
 * code and for XML inflation.
 */
package com.privavio.bletank.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

// the button of the layouts
public class FontBtn extends Button {

    public FontBtn(Context context) {
        super(context);
    }

    public FontBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
