/*
 * Acts as the RecyclerView adapter for a form: each element's type picks a view holder and row
 * layout, and each holder gets this builder as its ReloadListener. When a holder reports a new
 * value, the element's current value moves to its previous value, the new one is stored, and the
 * listener is called, deferred with post if the RecyclerView is in a layout pass. addFormElements
 * replaces the element list whole, and the positions that rows report index into it.
 */
package me.ixnevia.formmaster;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.ixnevia.formmaster.listener.ReloadListener;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementPickerMulti;
import me.ixnevia.formmaster.viewholder.BaseViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementHeaderViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementPickerViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementTextViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementToggleFlagViewHolder;

/**
 * Shows a list of form elements in a RecyclerView, one row each, and tells the listener about
 * every value the operator changes.
 */
public class FormBuilder extends RecyclerView.Adapter<BaseViewHolder> implements ReloadListener {

    public interface OnFormElementValueChangedListener {
        /** Called after the element holds the new value and, in getPrevValue, the one before. */
        void onValueChanged(BaseFormElement formElement);
    }

    private final Context mContext;
    private final RecyclerView mRecyclerView;
    private final OnFormElementValueChangedListener mListener;
    /**
     * Never null; it starts empty, so the count is zero before the first form arrives.
     */
    private List<BaseFormElement> mElements = new ArrayList<>();

    /**
     * context is used for the pickers' dialogs, so it should be an activity.
     */
    public FormBuilder(Context context, RecyclerView recyclerView, OnFormElementValueChangedListener listener) {
        mContext = context;
        mRecyclerView = recyclerView;
        mListener = listener;
        // A layout manager the caller has set is kept; only a missing one is replaced with a
        // vertical LinearLayoutManager.
        if (recyclerView.getLayoutManager() == null)
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(this);
    }

    /**
     * Callers pass the whole form each time, so these elements replace the ones shown.
     */
    public void addFormElements(List<BaseFormElement> formElements) {
        // The list is copied, so later changes to the caller's list do not reach the adapter
        // without another call.
        mElements = new ArrayList<>(formElements);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mElements.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The element type doubles as the view type, so rows of the same type share holders.
        return mElements.get(position).getType();
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case BaseFormElement.TYPE_TEXT_SINGLELINE:
                // The four text types share one layout and holder and differ only in the keyboard
                // InputType passed in: multiline adds MULTI_LINE, and phone uses the phone class
                // alone.
                return new FormElementTextViewHolder(inflate(inflater, R.layout.form_element_text, parent), this,
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            case BaseFormElement.TYPE_TEXT_MULTILINE:
                return new FormElementTextViewHolder(inflate(inflater, R.layout.form_element_text, parent), this,
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            case BaseFormElement.TYPE_TEXT_PHONE:
                return new FormElementTextViewHolder(inflate(inflater, R.layout.form_element_text, parent), this,
                        InputType.TYPE_CLASS_PHONE);
            case BaseFormElement.TYPE_TEXT_EMAIL:
                return new FormElementTextViewHolder(inflate(inflater, R.layout.form_element_text, parent), this,
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            // All three picker types use the same holder and layout.
            case BaseFormElement.TYPE_PICKER_SINGLE:
            case BaseFormElement.TYPE_PICKER_MULTI:
            case BaseFormElement.TYPE_PICKER_DATE:
                return new FormElementPickerViewHolder(inflate(inflater, R.layout.form_element_picker, parent), this);
            case BaseFormElement.TYPE_TOGGLE_FLAG:
                return new FormElementToggleFlagViewHolder(inflate(inflater, R.layout.form_element_toggle_flag, parent), this);
            default: // headers, with or without a link
                return new FormElementHeaderViewHolder(inflate(inflater, R.layout.form_element_header, parent));
        }
    }

    private static View inflate(LayoutInflater inflater, int layout, ViewGroup parent) {
        return inflater.inflate(layout, parent, false);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        holder.bind(position, mElements.get(position), mContext);
    }

    /**
     * A row reports the operator's new value. The listener is called at once, or after the
     * layout pass when the change comes from one (a text field losing focus as its row goes),
     * because the listener may redraw the form.
     */
    @Override
    public void updateValue(int position, String updatedValue) {
        // A position outside the current list, such as one reported by a row of a replaced form,
        // is ignored.
        if (position < 0 || position >= mElements.size())
            return;
        final BaseFormElement element = mElements.get(position);
        // The old value is saved before the new one is stored, so getPrevValue in the listener
        // holds it; for example "" then "abc" gives prev "" and value "abc".
        element.setPrevValue(element.getValue());
        element.setValue(updatedValue);
        // Changing adapter data while RecyclerView computes a layout throws an
        // IllegalStateException, so the call waits for a later pass of the main loop.
        if (mRecyclerView.isComputingLayout())
            mRecyclerView.post(() -> mListener.onValueChanged(element));
        else
            mListener.onValueChanged(element);
    }

    @Override
    public void updateValue(BaseFormElement element, String updatedValue) {
        for (int i = 0; i < mElements.size(); i++) {
            BaseFormElement shown = mElements.get(i);
            // The first element with the same key and type takes the value; if none matches, the
            // change is dropped.
            if (shown.getKey().equals(element.getKey()) && shown.getType() == element.getType()) {
                // The same type means element is a FormElementPickerMulti too; the selected list
                // is passed across before updateValue, so the listener sees it along with the
                // joined value.
                if (shown instanceof FormElementPickerMulti)
                    ((FormElementPickerMulti) shown).setOptionsSelected(((FormElementPickerMulti) element).getOptionsSelected());
                updateValue(i, updatedValue);
                return;
            }
        }
    }
}
