/*
 * Delivers the adapter position of a newly snapped item.
 */
package com.garbenia.metalk.main.struct;

public interface OnSnapPositionChangeListener {
    void onSnapPositionChange(int position);
}
