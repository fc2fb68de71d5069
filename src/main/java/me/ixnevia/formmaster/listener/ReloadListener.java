package me.ixnevia.formmaster.listener;

/**
 * How a row tells the form that the operator gave the element at position a new value.
 */
public interface ReloadListener {

    void updateValue(int position, String updatedValue);
}
