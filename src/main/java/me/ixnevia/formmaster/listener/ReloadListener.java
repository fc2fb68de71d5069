package me.ixnevia.formmaster.listener;

import me.ixnevia.formmaster.model.BaseFormElement;

/**
 * How a row tells the form that the operator gave the element at position a new value.
 */
public interface ReloadListener {

    void updateValue(int position, String updatedValue);

    /**
     * The same for a choice made in a dialog, which may outlive the form it was opened on: the
     * value goes to the element with the same key and type in the form shown now.
     */
    void updateValue(BaseFormElement element, String updatedValue);
}
