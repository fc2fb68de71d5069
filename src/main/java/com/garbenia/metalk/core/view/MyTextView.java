/*
 * TextView subclass that adds no behavior; its three constructors pass the context, attributes and
 * default style straight to TextView, so it can also be inflated from layout XML.
 */
package com.garbenia.metalk.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {

    public MyTextView(Context context) {
        super(context);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }
}
