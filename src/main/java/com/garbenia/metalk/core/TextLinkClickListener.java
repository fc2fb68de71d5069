package com.garbenia.metalk.core;

import android.view.View;

/**
 * Click on a link found by LinkEnabledTextView. type is "link", "email" or "phone".
 */
public interface TextLinkClickListener {
    void onTextLinkClick(View textView, String clickedText, String type);
}
