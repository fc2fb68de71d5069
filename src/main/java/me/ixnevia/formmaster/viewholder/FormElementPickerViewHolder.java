/*
 * Binds a picker row and, on a tap, opens the dialog that fits the element: a single-choice list
 * for FormElementPickerSingle, a multi-choice list with OK and Cancel for FormElementPickerMulti,
 * and a date dialog for any other element. Each dialog ends in chosen, which hands the new value
 * to the ReloadListener. It then refreshes the value view only if this holder still shows the same
 * element object.
 */
package me.ixnevia.formmaster.viewholder;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import me.ixnevia.formmaster.listener.ReloadListener;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementPickerMulti;
import me.ixnevia.formmaster.model.FormElementPickerSingle;

/**
 * A picker row: shows the value (or the hint when it is empty) and, when tapped, a dialog to
 * choose one option, several options or a date.
 */
public class FormElementPickerViewHolder extends BaseViewHolder {

    /**
     * The same pattern both reads the current value and writes the picked date, so a date written
     * here can be read back on the next tap.
     */
    private static final String DATE_FORMAT = "dd.MM.yyyy";

    private final ReloadListener mReloadListener;
    /**
     * Element from the latest bind; a dialog callback compares against it by identity to learn
     * whether the row was rebound while the dialog was open.
     */
    private BaseFormElement mShown;

    public FormElementPickerViewHolder(View itemView, ReloadListener reloadListener) {
        super(itemView);
        mReloadListener = reloadListener;
    }

    @Override
    public void bind(final int position, final BaseFormElement formElement, final Context context) {
        super.bind(position, formElement, context);
        mShown = formElement;
        mValueView.setText(formElement.getValue());
        mValueView.setHint(formElement.getHint());
        View.OnClickListener open = v -> {
            if (formElement instanceof FormElementPickerSingle)
                pickSingle((FormElementPickerSingle) formElement, context);
            else if (formElement instanceof FormElementPickerMulti)
                pickMulti((FormElementPickerMulti) formElement, context);
            else
                pickDate(formElement, context);
        };
        itemView.setOnClickListener(open);
        mValueView.setOnClickListener(open);
    }

    private void chosen(BaseFormElement formElement, String value) {
        mReloadListener.updateValue(formElement, value);
        // The listener may have changed the value again (e.g. cleared a placeholder option). A
        // row redrawn meanwhile shows the new form's element instead.
        if (mShown == formElement) mValueView.setText(formElement.getValue());
    }

    private void pickSingle(final FormElementPickerSingle element, Context context) {
        final List<String> options = element.getOptions();
        if (options == null || options.isEmpty()) return;
        new AlertDialog.Builder(context)
                .setTitle(element.getPickerTitle())
                .setSingleChoiceItems(options.toArray(new String[0]), options.indexOf(element.getValue()), (dialog, which) -> {
                    dialog.dismiss();
                    chosen(element, options.get(which));
                })
                .show();
    }

    private void pickMulti(final FormElementPickerMulti element, Context context) {
        final List<String> options = element.getOptions();
        if (options == null || options.isEmpty()) return;
        // Marks each option found in the selected list; a null selection leaves every box
        // unchecked.
        final boolean[] checked = new boolean[options.size()];
        for (int i = 0; i < checked.length; i++)
            checked[i] = element.getOptionsSelected() != null && element.getOptionsSelected().contains(options.get(i));
        new AlertDialog.Builder(context)
                .setTitle(element.getPickerTitle())
                .setMultiChoiceItems(options.toArray(new String[0]), checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                    List<String> selected = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++)
                        if (checked[i]) selected.add(options.get(i));
                    element.setOptionsSelected(selected);
                    // Selected options keep the order of the option list, e.g. options A, B, C
                    // with A and C checked give the value "A, C"; nothing checked gives an empty
                    // string.
                    chosen(element, String.join(", ", selected));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void pickDate(final BaseFormElement element, Context context) {
        // Locale.US keeps the digits and the parsing independent of the device locale.
        final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        final Calendar calendar = Calendar.getInstance();
        // An empty or unreadable value opens the picker on today.
        try {
            calendar.setTime(format.parse(element.getValue()));
        } catch (Exception e) {}
        new DatePickerDialog(context, (view, year, month, day) -> {
            // DatePickerDialog reports a zero-based month, the same base Calendar.set expects, so
            // it is passed through unchanged.
            calendar.set(year, month, day);
            chosen(element, format.format(calendar.getTime()));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
