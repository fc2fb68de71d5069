package me.ixnevia.formmaster.model;

import android.view.View;

/**
 * One row of a form: a title (text or icon markup), the value the operator sees and may change,
 * and how the row looks. Setters return the element so they can be chained; subclasses narrow
 * the return type where callers chain them.
 */
public class BaseFormElement {

    // One view type each in FormBuilder. Callers test for 12, the flag toggle.
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_HEADER_LINK = 1;
    public static final int TYPE_TEXT_SINGLELINE = 2;
    public static final int TYPE_TEXT_MULTILINE = 3;
    public static final int TYPE_TEXT_PHONE = 4;
    public static final int TYPE_TEXT_EMAIL = 5;
    public static final int TYPE_PICKER_SINGLE = 6;
    public static final int TYPE_PICKER_MULTI = 7;
    public static final int TYPE_PICKER_DATE = 8;
    public static final int TYPE_TOGGLE_FLAG = 12;

    /** A look setting left at UNSET keeps what the row layout gives. */
    public static final int UNSET = -1;

    private final int mType;
    private String mKey = "";
    private String mTitle = "";
    /** The first title set; ResetTitle goes back to it after temporary titles. */
    private String mOrigTitle = null;
    private String mValue = "";
    /** The value before the operator's last change; null until the operator changes it. */
    private String mPrevValue = null;
    private String mHint = "";
    private int mTag = -1;
    private View.OnClickListener mClickListener = null;
    private View.OnLongClickListener mLongClickListener = null;

    private int mTitlePaddingTop = UNSET;
    private int mTitlePaddingBottom = UNSET;
    private int mTitleLayoutGravity = UNSET;
    private int mSecondTitlePaddingTop = UNSET;
    private int mSecondTitlePaddingBottom = UNSET;
    private int mValuePaddingLeft = UNSET;
    private int mValuePaddingTop = UNSET;
    private int mValueGravity = UNSET;

    protected BaseFormElement(int type) {
        mType = type;
    }

    public int getType() { return mType; }

    public String getKey() { return mKey; }

    public BaseFormElement setKey(String key) {
        mKey = key;
        return this;
    }

    public String getTitle() { return mTitle; }

    public BaseFormElement setTitle(String title) {
        if (mOrigTitle == null) mOrigTitle = title;
        mTitle = title;
        return this;
    }

    public void ResetTitle() {
        mTitle = mOrigTitle == null ? "" : mOrigTitle;
    }

    public String getValue() { return mValue; }

    public BaseFormElement setValue(String value) {
        mValue = value;
        return this;
    }

    public String getPrevValue() { return mPrevValue; }

    public void setPrevValue(String prevValue) { mPrevValue = prevValue; }

    public boolean isEmpty() { return mValue == null || mValue.isEmpty(); }

    public String getHint() { return mHint; }

    public BaseFormElement setHint(String hint) {
        mHint = hint;
        return this;
    }

    public int getTag() { return mTag; }

    public BaseFormElement setTag(int tag) {
        mTag = tag;
        return this;
    }

    public View.OnClickListener getVClickListener() { return mClickListener; }

    public void setVClickListener(View.OnClickListener listener) { mClickListener = listener; }

    public View.OnLongClickListener getVLongClickListener() { return mLongClickListener; }

    public void setVLongClickListener(View.OnLongClickListener listener) { mLongClickListener = listener; }

    public int getVFormElementTitlePaddingTop() { return mTitlePaddingTop; }

    public void setVFormElementTitlePaddingTop(int px) { mTitlePaddingTop = px; }

    public int getVFormElementTitlePaddingBottom() { return mTitlePaddingBottom; }

    public void setVFormElementTitlePaddingBottom(int px) { mTitlePaddingBottom = px; }

    public int getVFormElementTitleLayoutGravity() { return mTitleLayoutGravity; }

    public void setVFormElementTitleLayoutGravity(int gravity) { mTitleLayoutGravity = gravity; }

    /** The second title is a header's value, shown beside its title. */
    public int getVFormElementSecondTitlePaddingTop() { return mSecondTitlePaddingTop; }

    public void setVFormElementSecondTitlePaddingTop(int px) { mSecondTitlePaddingTop = px; }

    public int getVFormElementSecondTitlePaddingBottom() { return mSecondTitlePaddingBottom; }

    public void setVFormElementSecondTitlePaddingBottom(int px) { mSecondTitlePaddingBottom = px; }

    public int getVFormElementValuePaddingLeft() { return mValuePaddingLeft; }

    public void setVFormElementValuePaddingLeft(int px) { mValuePaddingLeft = px; }

    public int getVFormElementValuePaddingTop() { return mValuePaddingTop; }

    public void setVFormElementValuePaddingTop(int px) { mValuePaddingTop = px; }

    public int getVFormElementValueGravity() { return mValueGravity; }

    public void setVFormElementValueGravity(int gravity) { mValueGravity = gravity; }
}
