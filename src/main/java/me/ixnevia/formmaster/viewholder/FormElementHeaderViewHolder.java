/*
 * Binds a read-only header row: the value text goes into the base holder's value view. When the
 * element is a link header, the value is underlined, and a tap on the row or on the value opens
 * the link with an ACTION_VIEW intent.
 */
package me.ixnevia.formmaster.viewholder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;

import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormHeaderLinkWhithTitle;

/**
 * A header row: title and value, read only. A link header underlines its value and opens its
 * link when tapped.
 */
public class FormElementHeaderViewHolder extends BaseViewHolder {

    public FormElementHeaderViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(int position, BaseFormElement formElement, Context context) {
        super.bind(position, formElement, context);
        mValueView.setText(formElement.getValue());
        boolean isLink = formElement instanceof FormHeaderLinkWhithTitle;
        // The underline bit is set or cleared on the existing paint flags, so a view bound earlier
        // to a link element loses the underline when it is later bound to a plain header.
        int flags = mValueView.getPaintFlags();
        mValueView.setPaintFlags(isLink ? flags | Paint.UNDERLINE_TEXT_FLAG : flags & ~Paint.UNDERLINE_TEXT_FLAG);
        if (isLink) {
            final String link = ((FormHeaderLinkWhithTitle) formElement).getLink();
            View.OnClickListener open = v -> {
                // A link no app can open is ignored.
                try {
                    v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {}
            };
            itemView.setOnClickListener(open);
            mValueView.setOnClickListener(open);
        }
    }
}
