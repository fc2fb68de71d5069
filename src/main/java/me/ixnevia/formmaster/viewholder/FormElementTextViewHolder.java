package me.ixnevia.formmaster.viewholder;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import me.ixnevia.formmaster.listener.ReloadListener;
import me.ixnevia.formmaster.model.BaseFormElement;

/**
 * A text field row. The typed text becomes the element's value when the field loses focus or the
 * keyboard's Done is pressed, and only if it differs from the value.
 */
public class FormElementTextViewHolder extends BaseViewHolder {

    private final EditText mEditText;
    private final ReloadListener mReloadListener;
    private BaseFormElement mElement;
    private int mPosition;

    public FormElementTextViewHolder(View itemView, ReloadListener reloadListener, int inputType) {
        super(itemView);
        mEditText = (EditText) mValueView;
        mReloadListener = reloadListener;
        mEditText.setInputType(inputType);
        mEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) commit();
        });
        mEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) commit();
            return false; // the default handling still hides the keyboard
        });
    }

    private void commit() {
        if (mElement == null) return;
        String text = mEditText.getText().toString();
        if (!text.equals(mElement.getValue()))
            mReloadListener.updateValue(mPosition, text);
    }

    @Override
    public void bind(int position, BaseFormElement formElement, Context context) {
        super.bind(position, formElement, context);
        // When the form is redrawn while the operator types in this row, the typed text stays.
        if (!(mEditText.hasFocus() && position == mPosition))
            mEditText.setText(formElement.getValue());
        mEditText.setHint(formElement.getHint());
        mElement = formElement;
        mPosition = position;
    }
}
