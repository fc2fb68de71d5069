package me.ixnevia.formmaster.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import me.ixnevia.formmaster.R;
import me.ixnevia.formmaster.model.BaseFormElement;

/**
 * A form row. It shows the element's title in formElementTitle (hidden when empty) and applies the
 * element's paddings, gravities and click listeners; subclasses show the value. A setting the
 * element leaves unset falls back to the row layout's own, since rows are reused.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    /** The row's title and value views; null in a row layout without them. */
    protected final TextView mTitleView;
    protected final TextView mValueView;

    private int mTitleTop, mTitleBottom, mTitleGravity;
    private int mValueLeft, mValueTop, mValueBottom, mValueGravity;

    public BaseViewHolder(View itemView) {
        super(itemView);
        mTitleView = itemView.findViewById(R.id.formElementTitle);
        mValueView = itemView.findViewById(R.id.formElementValue);
        if (mTitleView != null) {
            mTitleTop = mTitleView.getPaddingTop();
            mTitleBottom = mTitleView.getPaddingBottom();
            mTitleGravity = ((LinearLayout.LayoutParams) mTitleView.getLayoutParams()).gravity;
        }
        if (mValueView != null) {
            mValueLeft = mValueView.getPaddingLeft();
            mValueTop = mValueView.getPaddingTop();
            mValueBottom = mValueView.getPaddingBottom();
            mValueGravity = mValueView.getGravity();
        }
    }

    private static int or(int value, int def) {
        return value == BaseFormElement.UNSET ? def : value;
    }

    public void bind(int position, BaseFormElement formElement, Context context) {
        if (mTitleView != null) {
            String title = formElement.getTitle();
            mTitleView.setText(title);
            mTitleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
            mTitleView.setPadding(mTitleView.getPaddingLeft(), or(formElement.getVFormElementTitlePaddingTop(), mTitleTop),
                    mTitleView.getPaddingRight(), or(formElement.getVFormElementTitlePaddingBottom(), mTitleBottom));
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTitleView.getLayoutParams();
            lp.gravity = or(formElement.getVFormElementTitleLayoutGravity(), mTitleGravity);
            mTitleView.setLayoutParams(lp);
        }
        if (mValueView != null) {
            // Only headers set the second-title paddings; their value is the second title.
            int top = or(formElement.getVFormElementSecondTitlePaddingTop(), or(formElement.getVFormElementValuePaddingTop(), mValueTop));
            mValueView.setPadding(or(formElement.getVFormElementValuePaddingLeft(), mValueLeft), top,
                    mValueView.getPaddingRight(), or(formElement.getVFormElementSecondTitlePaddingBottom(), mValueBottom));
            mValueView.setGravity(or(formElement.getVFormElementValueGravity(), mValueGravity));
            mValueView.setOnClickListener(formElement.getVClickListener());
            mValueView.setOnLongClickListener(formElement.getVLongClickListener());
        }
        itemView.setOnClickListener(formElement.getVClickListener());
        itemView.setOnLongClickListener(formElement.getVLongClickListener());
    }
}
