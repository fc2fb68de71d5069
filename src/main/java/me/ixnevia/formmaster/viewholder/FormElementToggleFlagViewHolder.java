/*
 * Binds a form element whose value names one colour flag, shown as a row of eight toggle buttons
 * that act like a single-choice group. bind records the adapter position and checks the button
 * that matches the element's stored string. Each button's click listener runs the shared check
 * routine and then sends its colour string, or an empty string for the off button, to the
 * ReloadListener for that position.
 */
package me.ixnevia.formmaster.viewholder;

import android.content.Context;
import android.view.View;

import com.joanzapata.iconify.widget.IconToggleButton;

import me.ixnevia.formmaster.R;
import me.ixnevia.formmaster.listener.ReloadListener;
import me.ixnevia.formmaster.model.BaseFormElement;

public class FormElementToggleFlagViewHolder extends BaseViewHolder {

    /**
     * One button per allowed value, looked up once in the constructor; check treats all eight as a
     * group.
     */
    private IconToggleButton formFlagOff;
    private IconToggleButton formFlagRed;
    private IconToggleButton formFlagOrange;
    private IconToggleButton formFlagGreen;
    private IconToggleButton formFlagBlue;
    private IconToggleButton formFlagPurple;
    private IconToggleButton formFlagYellow;
    private IconToggleButton formFlagAsphalt;

    /**
     * Receives the new string after each click, with the position the holder was last bound to.
     */
    private ReloadListener mReloadListener;
    /**
     * Set only in bind and read by every click listener, so a click before the first bind reports
     * position 0.
     */
    private int mPosition;

    public FormElementToggleFlagViewHolder(View itemView, ReloadListener reloadListener) {
        super(itemView);

        formFlagOff = itemView.findViewById(R.id.formFlagOff);
        formFlagRed = itemView.findViewById(R.id.formFlagRed);
        formFlagOrange = itemView.findViewById(R.id.formFlagOrange);
        formFlagGreen = itemView.findViewById(R.id.formFlagGreen);
        formFlagBlue = itemView.findViewById(R.id.formFlagBlue);
        formFlagPurple = itemView.findViewById(R.id.formFlagPurple);
        formFlagYellow = itemView.findViewById(R.id.formFlagYellow);
        formFlagAsphalt = itemView.findViewById(R.id.formFlagAsphalt);

        mReloadListener = reloadListener;

        // The off button stands for the empty value, which bind also maps back to this button.
        formFlagOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check(formFlagOff);
                // The empty string clears the flag.
                mReloadListener.updateValue(mPosition, "");
            }
        });

        formFlagRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                check(formFlagRed);
                mReloadListener.updateValue(mPosition, "red");
            }
        });

        formFlagOrange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                check(formFlagOrange);
                mReloadListener.updateValue(mPosition, "orange");
            }
        });

        formFlagGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                check(formFlagGreen);
                mReloadListener.updateValue(mPosition, "green");
            }
        });

        formFlagBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                check(formFlagBlue);
                mReloadListener.updateValue(mPosition, "blue");
            }
        });

        formFlagPurple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                check(formFlagPurple);
                mReloadListener.updateValue(mPosition, "purple");
            }
        });

        formFlagYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                check(formFlagYellow);
                mReloadListener.updateValue(mPosition, "yellow");
            }
        });

        formFlagAsphalt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                check(formFlagAsphalt);
                mReloadListener.updateValue(mPosition, "asphalt");
            }
        });
    }

    /**
     * Sets btn checked if it is not already, so clicking the selected button leaves it selected.
     * Then every other flag whose hashCode differs from btn's is unchecked, which leaves btn as
     * the only selected flag. Buttons already in the right state are not touched.
     */
    private void check(IconToggleButton btn) {
        if (!btn.isChecked())
            btn.setChecked(true);
        // A check is skipped for the button that was passed in, because its hashCode equals its
        // own.
        if (btn.hashCode() != formFlagOff.hashCode() && formFlagOff.isChecked())
            formFlagOff.setChecked(false);
        if (btn.hashCode() != formFlagRed.hashCode() && formFlagRed.isChecked())
            formFlagRed.setChecked(false);
        if (btn.hashCode() != formFlagOrange.hashCode() && formFlagOrange.isChecked())
            formFlagOrange.setChecked(false);
        if (btn.hashCode() != formFlagGreen.hashCode() && formFlagGreen.isChecked())
            formFlagGreen.setChecked(false);
        if (btn.hashCode() != formFlagBlue.hashCode() && formFlagBlue.isChecked())
            formFlagBlue.setChecked(false);
        if (btn.hashCode() != formFlagPurple.hashCode() && formFlagPurple.isChecked())
            formFlagPurple.setChecked(false);
        if (btn.hashCode() != formFlagYellow.hashCode() && formFlagYellow.isChecked())
            formFlagYellow.setChecked(false);
        if (btn.hashCode() != formFlagAsphalt.hashCode() && formFlagAsphalt.isChecked())
            formFlagAsphalt.setChecked(false);
    }

    /**
     * Runs again each time the holder is reused for another position, so mPosition and the checked
     * button are refreshed here.
     */
    @Override
    public void bind(final int position, BaseFormElement formElement, Context context) {
        super.bind(position, formElement, context);

        mPosition = position;
        // getValue must not be null, since a switch on a null String throws NullPointerException.
        String selected = formElement.getValue();
        // A value that matches no case, for example "pink", skips check, so the buttons keep the
        // states left from the last bind.
        switch (selected) {
            case "": check(formFlagOff); break;
            case "red": check(formFlagRed); break;
            case "orange": check(formFlagOrange); break;
            case "green": check(formFlagGreen); break;
            case "blue": check(formFlagBlue); break;
            case "purple": check(formFlagPurple); break;
            case "yellow": check(formFlagYellow); break;
            case "asphalt": check(formFlagAsphalt); break;
        }
    }
}
