/*
 * Shows one chat visitor's profile as an editable form and lets the operator act on that visitor.
 * Update stores the visitor and calls init. init rebuilds the whole row list and hands it to the
 * FormBuilder that onCreateView creates. Edits made in the form come back through a single
 * FormBuilder callback and go to API.ChangeClientDescrByOperator, while the row's title icon shows
 * progress. Ban, transfer and chat export run as AsyncTasks that hold the fragment weakly and
 * report through one shared progress dialog and an alert helper. init does nothing until both the
 * view and a user exist, so whichever of onCreateView or Update runs second builds the form.
 */
package com.garbenia.metalk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.joanzapata.iconify.widget.IconButton;
import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.MySimpleDateFormat;
import com.garbenia.metalk.core.StrGen;
import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.core.db.uicollection.Messenger;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.core.query.API;
import com.garbenia.metalk.core.query.ApiCallback;
import com.garbenia.metalk.icons.FontAwersome5BrandsIcons;
import com.garbenia.metalk.icons.FontAwersome5LightIcons;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import me.ixnevia.formmaster.FormBuilder;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementPickerDate;
import me.ixnevia.formmaster.model.FormElementPickerMulti;
import me.ixnevia.formmaster.model.FormElementPickerSingle;
import me.ixnevia.formmaster.model.FormElementTextEmail;
import me.ixnevia.formmaster.model.FormElementTextMultiLine;
import me.ixnevia.formmaster.model.FormElementTextPhone;
import me.ixnevia.formmaster.model.FormElementTextSingleLine;
import me.ixnevia.formmaster.model.FormElementToggleFlag;
import me.ixnevia.formmaster.model.FormHeader;
import me.ixnevia.formmaster.model.FormHeaderLinkWhithTitle;

public class NewUserInfo extends Fragment {

    /**
     * Icon markup strings built once for the row titles: each wraps an icon key in braces. The
     * updating and check variants also carry a color reference inside the braces, so those two
     * icons are tinted.
     */
    private static final String icon_descr = StrGen.G("{", FontAwersome5LightIcons.fa_light_user.key(), "}");
    private static final String icon_phone = StrGen.G("{", FontAwersome5LightIcons.fa_light_phone.key(), "}");
    private static final String icon_email = StrGen.G("{", FontAwersome5LightIcons.fa_light_at.key(), "}");
    private static final String icon_skype = StrGen.G("{", FontAwersome5BrandsIcons.fa_brands_skype.key(), "}");
    public static final String icon_category = StrGen.G("{", FontAwersome5LightIcons.fa_light_question_circle.key(), "}");
    public static final String icon_referer = StrGen.G("{", FontAwersome5LightIcons.fa_light_hand_o_right.key(), "}");
    private static final String icon_location = StrGen.G("{", FontAwersome5LightIcons.fa_light_map_marker.key(), "}");
    private static final String icon_ip = StrGen.G("{", FontAwersome5LightIcons.fa_light_wifi.key(), "}");
    private static final String icon_browser = StrGen.G("{", FontAwersome5LightIcons.fa_light_compass.key(), "}");
    private static final String icon_hashtag = StrGen.G("{", FontAwersome5LightIcons.fa_light_hashtag.key(), "}");
    private static final String icon_target = StrGen.G("{", FontAwersome5LightIcons.fa_light_crosshairs.key(), "}");
    private static final String icon_device_desktop = StrGen.G("{", FontAwersome5LightIcons.fa_light_desktop.key(), "}");
    private static final String icon_device_tablet = StrGen.G("{", FontAwersome5LightIcons.fa_light_tablet.key(), "}");
    private static final String icon_device_phone = StrGen.G("{", FontAwersome5LightIcons.fa_light_phone.key(), "}");
    private static final String icon_updating = StrGen.G("{", FontAwersome5LightIcons.fa_light_sync_alt.key(), " @color/icon_updating}");
    private static final String icon_check = StrGen.G("{", FontAwersome5LightIcons.fa_light_check.key(), " @color/icon_check}");
    private static final String icon_custom = StrGen.G("{", FontAwersome5LightIcons.fa_light_ellipsis_h.key(), "}");
    private static final String icon_clock = StrGen.G("{", FontAwersome5LightIcons.fa_light_clock_o.key(), "}");
    public static final String icon_globe = StrGen.G("{", FontAwersome5LightIcons.fa_light_globe.key(), "}");
    private static final String icon_tags = StrGen.G("{", FontAwersome5LightIcons.fa_light_tags.key(), "}");
    /**
     * Rows built by the last init call. The change callback and getElement search this list, and
     * passing it to addFormElements again redraws the form after a title change.
     */
    private List<BaseFormElement> formElements = null;
    /**
     * Created in onCreateView. While it is null, init returns at once and Update skips clearing
     * the form.
     */
    private FormBuilder formBuilder = null;
    /**
     * The one progress dialog shared by every operation. hideProcessDialog sets it to null, so the
     * next showProcessDialog creates a fresh one for whichever activity is current then.
     */
    private ProgressDialog dialog;
    /**
     * The visitor being shown. It is replaced only by Update, but SetBan's background thread also
     * writes its bBan flag.
     */
    private UICollection.User user = null;
    /**
     * Names of empty fields that the operator chose to show through the add-field picker. Only
     * whether a key is present is checked; the stored value is always 0. It is cleared when Update
     * moves to a visitor with a different username, so revealed fields do not carry over to
     * another visitor.
     */
    private final Map<String, Integer> needAddEllements = new HashMap<>();

    /**
     * Synchronized on the fragment. _user must be non-null, because its username is read whenever
     * a visitor is already set. For the same username, the revealed-field choices survive the
     * rebuild. For a different username, they are dropped and the form is emptied before init
     * repopulates it.
     */
    public synchronized void Update(final UICollection.User _user) {
        if (user != null) {
            if (!user.username.equals(_user.username)) {
                needAddEllements.clear();
                if (formBuilder != null) formBuilder.addFormElements(new ArrayList<BaseFormElement>());
            }
        }
        user = _user;
        init();
    }

    /**
     * Shows the upgrade page in a WebView inside an AlertDialog with an OK button that only closes
     * it. The URL comes from App.GetPaidVersionURL, using the organisation id read under the
     * G.uiCollection lock and the current visitor's site id. Because of that, user must be set;
     * both callers check this before calling. JavaScript is enabled for the loaded page.
     */
    public void ShowPaidVersionAdvertiseDialog(Context context) {

        LayoutInflater li = LayoutInflater.from(context);
        View layout = li.inflate(R.layout.paid_version_adventure, null);
        WebView webView = layout.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        synchronized (G.uiCollection) {
            webView.loadUrl(App.GetPaidVersionURL(G.uiCollection.orgID, user.siteid));
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setTitle(LocaleController.getString("nastalo_vremya_apgreyda", R.string.nastalo_vremya_apgreyda));

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // Any exception from show() is swallowed, so if the window cannot be attached, no dialog
        // appears and no error is reported.
        try { alertDialogBuilder.show(); } catch (Exception e) {}
    }

    /**
     * Transfers the visitor to another operator. The guards run in order: a missing operator name
     * or visitor returns silently; a free-tier visitor gets the upgrade dialog instead; a missing
     * Main.operAuth returns silently. Otherwise the progress dialog is shown and the task receives
     * the username as query[0] and the operator as query[1].
     */
    public void SwitchUser(Context context, String operator) {
        if (operator == null || operator.isEmpty() || user == null) {
            return;
        }
        if (user.bFree) {
            ShowPaidVersionAdvertiseDialog(context);
            return;
        }
        if (Main.operAuth == null) {
            return;
        }
        showProcessDialog();
        new NewUserInfo.SwitchUser(this).execute(
                user.username,
                operator);
    }

    /**
     * Blocks or unblocks the visitor. The ban string becomes query[3] and is parsed with
     * Integer.parseInt in the background, so it must be a decimal integer; any non-zero value
     * means blocked. The task itself reads only query[2] (the username) and query[3]. The guard
     * order matches SwitchUser, except that a null context is also rejected.
     */
    public void SetBan(String ban, Context context) {
        if (context == null || user == null) {
            return;
        }
        if (user.bFree) {
            ShowPaidVersionAdvertiseDialog(context);
            return;
        }
        if (Main.operAuth == null) {
            return;
        }
        showProcessDialog();
        new NewUserInfo.SetBan(this).execute(
                Main.operAuth.sJabber,
                Main.operAuth.sJabberPassword,
                user.username,
                ban);
    }

    /**
     * Builds the export-by-email dialog. The dropdown lists every entry of usersWithEmail as
     * "email, name", and a map turns each label back into the bare email. Picking an entry fills
     * the edit box with that email. Send trims the input, refuses an empty address with a warning,
     * requires Main.operAuth, then starts SendExportChat for the current visitor and closes the
     * dialog.
     */
    public void ShowSendChat(Context context) {

        LayoutInflater li = LayoutInflater.from(context);
        View layout = li.inflate(R.layout.send_dialog_on_email, null);
        final EditText edText = layout.findViewById(R.id.edText);
        edText.setHint(LocaleController.getString("vvedite_email", R.string.vvedite_email));
        final IconButton spinner = layout.findViewById(R.id.spinner);
        spinner.setText(StrGen.G("{", FontAwersome5LightIcons.fa_light_caret_down.key(), "}"));

        final PopupMenu popupMenu = new PopupMenu(context, spinner);

        final Map<String, String> mails = new HashMap<>();
        synchronized (G.uiCollection) {
            for (int i = 0; i < G.uiCollection.usersWithEmail.length(); i++) {
                MyJSONObject email = G.uiCollection.usersWithEmail.Get_jsonobj(i);
                String key = StrGen.G(email.Get_str("email"), ", ", email.Get_str("name"));
                mails.put(key, email.Get_str("email"));
                popupMenu.getMenu().add(key);
            }
        }
        spinner.setOnClickListener(v -> popupMenu.show());

        popupMenu.setOnMenuItemClickListener(item -> {
            // The label is looked up in the map filled above. A title that is not in the map
            // leaves the field empty instead of inserting null.
            String email = mails.get(item.getTitle().toString());
            edText.setText(email == null ? "" : email);
            return true;
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setTitle(LocaleController.getString("eksport_perepiski_na_vash_email", R.string.eksport_perepiski_na_vash_email));

        alertDialogBuilder
                .setPositiveButton(
                        LocaleController.getString("otpravity", R.string.otpravity),
                        (dialog, id) -> {
                            String email = edText.getText().toString();

                            // Trimming first means an input made only of spaces counts as empty
                            // and triggers the warning.
                            email = email.trim();
                            if (email.isEmpty()) {
                                // The warning goes through showDialog, which uses Main.Instance as
                                // its context rather than this dialog.
                                showDialog(Main.logout_title_1, LocaleController.getString("vvedite_email", R.string.vvedite_email));
                                return;
                            }
                            if (Main.operAuth == null) {
                                return;
                            }
                            showProcessDialog();
                            // getInstance() returns this fragment. The task keeps only a weak
                            // reference to it.
                            new NewUserInfo.SendExportChat(getInstance(),
                                            user.username,
                                            email)
                                    .execute();

                            dialog.cancel();
                        });

        alertDialogBuilder.setNegativeButton(
                LocaleController.getString("otmenity", R.string.otmenity),
                (dialog, id) -> dialog.cancel());

        try { alertDialogBuilder.show(); } catch (Exception e) {}
    }

    /**
     * Any exception from opening the link is swallowed, so a link that cannot be opened simply
     * does nothing.
     */
    private void openBrowser(String link) {
        try {
            AndroidUtilities.OpenBrowser(link);
        } catch (Exception e) {}
    }

    /**
     * A ProgressDialog is created when none is open, against the current activity, and dismissed
     * when hidden. It does nothing while the fragment is detached.
     */
    private void showProcessDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (dialog == null) {
            dialog = ProgressDialog.show(activity, "", StrGen.G(LocaleController.getString("podoghdite", R.string.podoghdite), "..."), true);
        } else {
            dialog.show();
        }
    }

    /**
     * Safe to call when no dialog is open, which lets every task callback call it without checking
     * first.
     */
    private void hideProcessDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Shows a non-cancelable alert with a single Ok button, built against Main.Instance rather
     * than the fragment's own activity. When Main.Instance is null, nothing is shown. Because
     * setCancelable(false) is set, back or an outside tap do not close it; only Ok does.
     */
    private void showDialog(final String title, final String message) {

        if (Main.Instance == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(Main.Instance);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton("Ok",
                        (dialog, id) -> dialog.cancel());
        try { builder.show(); } catch (Exception e) {}
    }

    private void showErrorDialog(String descr) {
        showDialog(LocaleController.getString("oshibka", R.string.oshibka), descr);
    }

    /**
     * Sends a new flag value under the key "flag", with false as the fourth argument. The progress
     * dialog is shown on the UI thread. The server callback returns to the UI thread to hide it
     * and shows the server's description when the code is not 1. Unlike other field edits, no
     * title icon is swapped.
     */
    private void changeFlag(final String username, final String newFlag) {
        AndroidUtilities.runOnUIThread(() -> {
            showProcessDialog();
            API.ChangeClientDescrByOperator(username, "flag", newFlag, false, (code, description, errJSON) -> AndroidUtilities.runOnUIThread(() -> {
                hideProcessDialog();
                if (code != 1) {
                    showErrorDialog(description);
                }
            }));
        });
    }

    /**
     * Inflates the layout and builds the FormBuilder over its RecyclerView, with one change
     * callback for every element, using Main.Instance as the builder's context. It then calls
     * init, so a visitor passed to Update before the view existed is rendered now.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.new_user_info, container, false);

        RecyclerView recyclerView = v.findViewById(R.id.recyclerView);
        formBuilder = new FormBuilder(Main.Instance, recyclerView, element -> {
            // This is the add-field picker. The chosen option, a hidden field's name, is recorded,
            // the picker's label is reset, and the form is rebuilt. For example, choosing "Skype"
            // stores "Skype"; on the next init the empty skype row goes to the extension block
            // instead of back into the picker.
            if (element.getKey().equals("key_info_hide_empty_fields")) {
                needAddEllements.put(element.getValue(), 0);
                element.setValue(LocaleController.getString("dobavit_novoye_pole", R.string.dobavit_novoye_pole));
                init();

            } else {
                // Choosing a placeholder option stores an empty value instead of the placeholder
                // text, and the form is redrawn to show the cleared field.
                if (element.getValue().equals(LocaleController.getString("ne_vybrano", R.string.ne_vybrano)) ||
                        element.getValue().equals(LocaleController.getString("ne_zadano", R.string.ne_zadano))
                ) {
                    element.setValue("");
                    formBuilder.addFormElements(formElements);
                }

                // type 12 is the flag toggle
                if (element.getType() == BaseFormElement.TYPE_TOGGLE_FLAG) {
                    // Flag changes go straight to the server and skip the previous-value check and
                    // icon swap below.
                    changeFlag(user.username, element.getValue());
                    return;
                }
                // The row is looked up again by key. A custom-data header and its value element
                // share one key and the header is added first, so when the header has a title, the
                // header is the row found for that key.
                final BaseFormElement curElement = getElement(element.getKey());
                if (curElement == null) {
                    return;
                }

                // No request is sent when the found row's value equals its previous value.
                if (curElement.getValue().equals(curElement.getPrevValue())) {
                    return;
                }

                final String key = element.getKey();
                // Multi-select pickers send their selected options as a JSON array; every other
                // element sends its string value.
                final Object value = (element instanceof FormElementPickerMulti) ? MyJSONArray.create(((FormElementPickerMulti) element).getOptionsSelected()) : element.getValue();

                // Runs after a 1000 ms delay: the title becomes the updating icon, the form is
                // redrawn, and the change is sent. The fourth argument is true when the row found
                // is a FormHeader.
                AndroidUtilities.runOnUIThread(() -> {

                    curElement.setTitle(icon_updating);
                    formBuilder.addFormElements(formElements);
                    API.ChangeClientDescrByOperator(
                            user.username,
                            key,
                            value,
                            curElement instanceof FormHeader,
                            new ApiCallback() {
                                @Override
                                public void callback(int code, String description, MyJSONObject err) {
                                    // The server result is not examined here: the check icon is
                                    // shown for any code, and after another 1000 ms ResetTitle
                                    // restores the row's own icon and the form is redrawn again.
                                    AndroidUtilities.runOnUIThread(() -> {
                                        curElement.setTitle(icon_check);
                                        formBuilder.addFormElements(formElements);
                                        AndroidUtilities.runOnUIThread(() -> {
                                            curElement.ResetTitle();
                                            formBuilder.addFormElements(formElements);
                                        }, 1000);
                                    });
                                }
                            });
                }, 1000);
            }
        });
        init();

        return v;
    }

    /**
     * A linear search over the current rows. It returns null for an empty key, a missing or empty
     * list, or when no row with a non-empty title has the key. The first match in list order wins.
     */
    private BaseFormElement getElement(String key) {
        if (key.isEmpty() || formElements == null || formElements.isEmpty()) {
            return null;
        }
        for (BaseFormElement element : formElements) {
            if (element.getTitle() == null || element.getTitle().isEmpty()) {
                continue;
            }
            if (element.getKey().equals(key)) {
                return element;
            }
        }
        return null;
    }

    /**
     * Collects the "value" string of each object in array order. An empty array gives an empty
     * list.
     */
    private List<String> getCustomDataValues(MyJSONArray keys) {
        List<String> options = new ArrayList<>();
        for (int i = 0; i < keys.length(); i++) {
            options.add(keys.Get_jsonobj(i).Get_str("value"));
        }
        return options;
    }

    /**
     * Only objects whose "selected" string is exactly "1" count; any other value, including
     * "true", leaves the option unselected.
     */
    private List<String> getCustomDataSelectedValues(MyJSONArray keys) {
        List<String> options_selected = new ArrayList<>();
        for (int i = 0; i < keys.length(); i++) {
            MyJSONObject obj = keys.Get_jsonobj(i);
            if (obj.Get_str("selected").equals("1")) {
                options_selected.add(obj.Get_str("value"));
            }
        }
        return options_selected;
    }

    /**
     * Formats the current time as seen at the visitor's UTC offset, given in seconds. A negative
     * offset returns an empty string, so visitors west of UTC get a blank time row. For example,
     * 10800 becomes a raw offset of 10,800,000 ms, which is UTC+3.
     */
    private String getLocaleTime(int utcOffsetSec) {
        if (utcOffsetSec < 0) {
            return "";
        }
        TimeZone tzCur = Calendar.getInstance().getTimeZone();
        tzCur.setRawOffset(utcOffsetSec * 1000);
        MySimpleDateFormat sdf = new MySimpleDateFormat(MySimpleDateFormat.pattern6);
        sdf.setTimeZone(tzCur);
        return sdf.Format(System.currentTimeMillis());
    }

    /**
     * Exact string membership. A null or empty list gives false instead of throwing.
     */
    private boolean isSet(String value, List<String> list) {
        if (list == null || list.isEmpty()) {
            return false;
        }
        for (String s : list) {
            if (s.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds every row from user and replaces what the form shows. The order is fixed:
     * description, phone and email; then skype, category and custom-data pairs; a blank spacer;
     * either messenger rows or web-visit rows; and finally the hashtag row and the flag toggle.
     * When Config hides empty fields, only filled fields and revealed fields are added, followed
     * by a picker that offers the rest.
     */
    private void init() {
        if (formBuilder == null || user == null) {
            return;
        }

        FormElementTextSingleLine description = FormElementTextSingleLine.createInstance(App.applicationContext)
                .setHint(LocaleController.getString("ne_zadano", R.string.ne_zadano))
                .setTitle(icon_descr)
                .setValue(user.descr);
        description.setTag(description.getTag());
        // The key is the field name that the change callback sends to the server; "phone" and
        // "email" also select special menus on long press.
        description.setKey("descr");
        // A long press on the row opens the chat menu for its value through FormLongClickListener.
        description.setVLongClickListener(new FormLongClickListener(description));

        FormElementTextPhone phone = FormElementTextPhone.createInstance(App.applicationContext)
                .setHint(LocaleController.getString("ne_zadano", R.string.ne_zadano))
                .setTitle(icon_phone)
                .setValue(user.phone);
        phone.setTag(phone.getTag());
        phone.setKey("phone");
        phone.setVLongClickListener(new FormLongClickListener(phone));

        FormElementTextEmail email = FormElementTextEmail.createInstance(App.applicationContext)
                .setHint(LocaleController.getString("ne_zadano", R.string.ne_zadano))
                .setTitle(icon_email)
                .setValue(user.email);
        email.setTag(email.getTag());
        email.setKey("email");
        email.setVLongClickListener(new FormLongClickListener(email));

        FormElementTextSingleLine skype = FormElementTextSingleLine.createInstance(App.applicationContext)
                .setHint(LocaleController.getString("ne_zadano", R.string.ne_zadano))
                .setTitle(icon_skype)
                .setValue(user.skype);
        skype.setTag(skype.getTag());
        skype.setKey("skype");
        skype.setVLongClickListener(new FormLongClickListener(skype));

        FormElementPickerSingle category = FormElementPickerSingle.createInstance(App.applicationContext)
                .setHint(LocaleController.getString("ne_vybrano", R.string.ne_vybrano))
                .setTitle(icon_category)
                .setPickerTitle(LocaleController.getString("set_title_qcateg", R.string.set_title_qcateg))
                .setValue(user.category);
        category.setTag(category.getTag());
        category.setKey("questionCategory");
        // Reads the visitor's site categories under the shared lock. When there are any, the
        // placeholder is put first unless it is already present, so picking it clears the category
        // through the change callback. An empty category list leaves the picker without options.
        synchronized (G.uiCollection) {
            List<String> categories = G.uiCollection.GetCategories(user.siteid);
            if (!categories.isEmpty()) {
                if (!isSet(LocaleController.getString("ne_vybrano", R.string.ne_vybrano), categories)) {
                    categories.add(0, LocaleController.getString("ne_vybrano", R.string.ne_vybrano));
                }
                category.setOptions(categories);
            }
        }
        category.setVLongClickListener(new FormLongClickListener(category));

        FormHeader referer;
        referer = FormHeader.createInstance(App.applicationContext, icon_referer);
        // A null or empty referrer shows the direct-visit text instead of a blank row.
        if (user.referrer != null && !user.referrer.isEmpty()) {
            referer.setValue(user.referrer);
        } else {
            referer.setValue(LocaleController.getString("pryamoy_perehod", R.string.pryamoy_perehod));
        }
        referer.setVLongClickListener(new FormLongClickListener(referer));

        FormHeader utm = null;
        // utm is read without a null check, so user.utm must be non-null. The row appears only
        // when it is non-empty.
        if (!user.utm.isEmpty()) {
            utm = FormHeader.createInstance(App.applicationContext, icon_tags);
            utm.setValue(user.utm);
            utm.setVLongClickListener(new FormLongClickListener(utm));
        }

        FormHeader location = FormHeader.createInstance(App.applicationContext, icon_location);
        location.setValue(user.GetAdress());
        location.setVLongClickListener(new FormLongClickListener(location));

        FormHeader time = FormHeader.createInstance(App.applicationContext, icon_clock);
        // No long-press listener is set here, so the time row has no copy menu.
        time.setValue(getLocaleTime(user.utcTimeZone));

        FormHeader ip = FormHeader.createInstance(App.applicationContext, icon_ip);
        ip.setValue(user.ip);
        ip.setVLongClickListener(new FormLongClickListener(ip));

        FormHeader browser = null;
        if (user.browser != null && !user.browser.isEmpty()) {
            browser = FormHeader.createInstance(App.applicationContext, icon_browser);
            browser.setValue(user.browser);
            browser.setVLongClickListener(new FormLongClickListener(browser));
        }

        // An unrecognised device_type gives no device row. Its value (user.device) is set below.
        FormHeader deviceType = null;
        switch (user.device_type) {
            case "desktop":
                deviceType = FormHeader.createInstance(App.applicationContext, icon_device_desktop);
                break;
            case "tablet":
                deviceType = FormHeader.createInstance(App.applicationContext, icon_device_tablet);
                break;
            case "smartphone":
                deviceType = FormHeader.createInstance(App.applicationContext, icon_device_phone);
                break;
        }

        FormHeader utmTarget = null;
        if (user.target != null && !user.target.isEmpty()) {
            utmTarget = FormHeader.createInstance(App.applicationContext, icon_target);
            utmTarget.setValue(user.target);
            utmTarget.setVLongClickListener(new FormLongClickListener(utmTarget));
        }

        FormHeader hashtag = FormHeader.createInstance(App.applicationContext, icon_hashtag);
        hashtag.setValue(String.valueOf(user.cc));
        hashtag.setVLongClickListener(new FormLongClickListener(hashtag));

        FormHeaderLinkWhithTitle link = null;
        // The row appears only when there is a page title. The title is shown, and the URL is
        // stored separately so the long-press menu can offer it.
        if (user.lastTitle != null && !user.lastTitle.isEmpty()) {
            link = FormHeaderLinkWhithTitle.createInstance(App.applicationContext, icon_globe);
            link.setValue(user.lastTitle);
            link.setLink(user.lastUrl);
            link.setVLongClickListener(new FormLongClickListener(link));
        }

        // A blank header placed after the editable fields, separating them from the information
        // rows.
        FormHeader h_empty = FormHeader.createInstance(App.applicationContext, "");

        String key;
        MyJSONObject customData;
        String type;
        BaseFormElement el;
        Resources resources;
        // getResources throws while the fragment is not attached to an activity, so the
        // application's resources are used as a fallback. If both fail, resources is null and the
        // padding adjustments below are skipped.
        try {
            resources = getResources();
        } catch (Exception ex) {
            try {
                resources = App.applicationContext.getResources();
            } catch (Exception exx) {
                resources = null;
            }
        }
        FormHeader h;

        List<BaseFormElement> customElements = new ArrayList<>();
        // Each custom-data key adds a header (its "descr") and then a value element, both with the
        // same key. If any step before h.setKey(key) throws, that key is skipped completely.
        for (Iterator<String> iter = user.customData.keys(); iter.hasNext(); ) {
            // If reading the next key or its object fails, that entry is skipped and the loop goes
            // on to the next key.
            try {
                key = iter.next();
            } catch (Exception ex) {
                continue;
            }
            try {
                customData = user.customData.Get_obj(key);
            } catch (Exception ex) {
                continue;
            }
            // The header shows the field's "descr" text under the generic custom-field icon.
            try {
                h = FormHeader.createInstance(App.applicationContext, icon_custom);
                h.setValue(customData.Get_str("descr"));
                h.setVFormElementSecondTitlePaddingBottom(0);
            } catch (Exception ex) {
                continue;
            }
            // When resources exist but the dimension lookup fails, the whole key is skipped rather
            // than drawn without the padding.
            if (resources != null) {
                try {
                    h.setVFormElementTitlePaddingTop((int) resources.getDimension(R.dimen.dp28));
                } catch (Exception ex) {
                    continue;
                }
            }
            try {
                h.setVFormElementTitleLayoutGravity(0);
                type = customData.Get_str("type");
            } catch (Exception ex) {
                continue;
            }
            // only checkbox values arrive as an array in "sys_val"
            boolean multiValue = false;
            // Picks the value element from the "type" string. Any failure while building it skips
            // the key.
            try {
                switch (type) {
                    case "text":
                        el = FormElementTextSingleLine.createInstance(App.applicationContext);
                        break;
                    case "textarea":
                        el = FormElementTextMultiLine.createInstance(App.applicationContext);
                        break;
                    // A select gets the same placeholder-first treatment as the category picker,
                    // so choosing the placeholder clears the value.
                    case "select":
                        try {
                            el = FormElementPickerSingle.createInstance(App.applicationContext);
                            ((FormElementPickerSingle) el).setHint(LocaleController.getString("ne_vybrano", R.string.ne_vybrano));
                            ((FormElementPickerSingle) el).setPickerTitle(customData.Get_str("placeholder"));

                            List<String> options = getCustomDataValues(customData.Get_arr("values"));

                            if (!options.isEmpty()) {
                                if (!isSet(LocaleController.getString("ne_vybrano", R.string.ne_vybrano), options)) {
                                    options.add(0, LocaleController.getString("ne_vybrano", R.string.ne_vybrano));
                                }
                            }
                            ((FormElementPickerSingle) el).setOptions(options);
                        } catch (Exception ex) {
                            continue;
                        }
                        break;
                    // A checkbox offers every "value" and preselects those marked "1", both read
                    // from the same "values" array.
                    case "checkbox":
                        try {
                            el = FormElementPickerMulti.createInstance(App.applicationContext);
                            ((FormElementPickerMulti) el).setPickerTitle(customData.Get_str("placeholder"));
                            ((FormElementPickerMulti) el).setOptions(getCustomDataValues(customData.Get_arr("values")));
                            ((FormElementPickerMulti) el).setOptionsSelected(getCustomDataSelectedValues(customData.Get_arr("values")));
                            multiValue = true;
                        } catch (Exception ex) {
                            continue;
                        }
                        break;
                    // A file field is shown as plain single-line text.
                    case "file":
                        el = FormElementTextSingleLine.createInstance(App.applicationContext);
                        break;
                    case "date":
                        el = FormElementPickerDate.createInstance(App.applicationContext);
                        break;
                    // A radio is a single picker without the placeholder option, so it cannot be
                    // cleared back to nothing from the list.
                    case "radio":
                        try {
                            el = FormElementPickerSingle.createInstance(App.applicationContext);
                            ((FormElementPickerSingle) el).setPickerTitle(customData.Get_str("placeholder"));
                            ((FormElementPickerSingle) el).setOptions(getCustomDataValues(customData.Get_arr("values")));
                        } catch (Exception ex) {
                            continue;
                        }
                        break;
                    // Any other type becomes multi-line text, and the header shows "sys_key"
                    // instead of "descr".
                    default:
                        el = FormElementTextMultiLine.createInstance(App.applicationContext);
                        h.setValue(customData.Get_str("sys_key"));
                        break;
                }
            } catch (Exception ex) {
                continue;
            }
            // Exceptions here are swallowed. The header is appended before the value element, so a
            // failure after customElements.add(h) leaves a header in the list without its element.
            try {
                h.setKey(key);
                customElements.add(h);

                el.setKey(key);
                // The "sys_val" array is joined with ", ", so ["a","b","c"] becomes "a, b, c". An
                // empty array leaves the value unset. The variable key is reused as the
                // accumulator only after both setKey calls, so the elements keep the custom-data
                // key.
                if (multiValue) {
                    MyJSONArray list = customData.Get_arr("sys_val");
                    if (list.length() > 0) {
                        key = "";
                        for (int i = 0; i < list.length(); i++) {
                            if (key.isEmpty()) {
                                key = list.Get_str(i);
                            } else {
                                key = StrGen.G(key, ", ", list.Get_str(i));
                            }
                        }
                        el.setValue(key);
                    }
                } else {
                    el.setValue(customData.Get_str("sys_val"));
                }
                // The placeholder replaces the element's hint only when it is non-empty.
                if (!customData.Get_str("placeholder").isEmpty()) {
                    el.setHint(customData.Get_str("placeholder"));
                }
                el.getValue();
                // Both the header and its element open the menu for the element's value, so
                // long-pressing either row offers the same text.
                h.setVLongClickListener(new FormLongClickListener(el));
                el.setVLongClickListener(new FormLongClickListener(el));
                el.setVFormElementTitlePaddingTop(0);
                el.setVFormElementValuePaddingTop(0);
                if (resources != null) el.setVFormElementValuePaddingLeft((int) resources.getDimension(R.dimen.dp28));
                customElements.add(el);
            } catch (Exception ex) {}
        }

        // Names offered by the add-field picker: each empty field that has not been revealed.
        List<String> hide_empty_fields = new ArrayList<>();
        // A picker whose key sends its choice to the reveal branch of the change callback. Its
        // shown value stays at the add-new-field label.
        FormElementPickerSingle hide_opener = FormElementPickerSingle.createInstance(App.applicationContext);
        hide_opener.setPickerTitle("");
        hide_opener.setKey("key_info_hide_empty_fields");
        hide_opener.setValue(LocaleController.getString("dobavit_novoye_pole", R.string.dobavit_novoye_pole));
        hide_opener.setVFormElementValueGravity(Gravity.CENTER);

        // Empty fields that the operator revealed. They are placed after all filled fields.
        List<BaseFormElement> formElementsExtension = new ArrayList<>();

        formElements = new ArrayList<>();
        formElements.add(description);
        formElements.add(phone);
        formElements.add(email);

        // With hiding off, skype, category (paid visitors only) and every custom pair are shown
        // whether or not they have content.
        if (!Config.IsHideEmptyFields()) {
            formElements.add(skype);
            if (!user.bFree) {
                formElements.add(category);
            }
            formElements.addAll(customElements);
        } else {
            // Each field goes to exactly one place: filled fields go to the main list, empty
            // revealed fields to the extension block, and other empty fields add their name to the
            // picker. Skype's picker name is the literal "Skype"; the category uses its picker
            // title text. For a free visitor the category row is never added, but when empty its
            // name can still be offered.
            if (!skype.isEmpty()) formElements.add(skype); else if (needAddEllements.get("Skype") != null) formElementsExtension.add(skype); else hide_empty_fields.add("Skype");
            if (!category.isEmpty()) {if (!user.bFree){formElements.add(category);} } else if (needAddEllements.get(LocaleController.getString("set_title_qcateg", R.string.set_title_qcateg)) != null) {if (!user.bFree){formElementsExtension.add(category);}} else hide_empty_fields.add(LocaleController.getString("set_title_qcateg", R.string.set_title_qcateg));
            FormHeader hTepm = null;
            BaseFormElement elTemp = null;
            // Walks the custom pairs. A header is remembered, and the next non-header element is
            // treated as its value. The header's text is the name used for revealing and in the
            // picker. For example, an empty "Company" field goes into the picker; once it is
            // chosen, the pair moves to the extension block. Headers that share a text share one
            // reveal state.
            for (int i = 0; i < customElements.size(); i++) {
                try {
                    BaseFormElement curEl = customElements.get(i);
                    if (curEl instanceof FormHeader) {
                        hTepm = (FormHeader)curEl;
                        curEl = null;
                    }
                    if (hTepm != null) {
                        if (curEl != null) {
                            elTemp = curEl;
                            if (!elTemp.isEmpty()) {
                                formElements.add(hTepm);
                                formElements.add(elTemp);
                            } else if (needAddEllements.get(hTepm.getValue()) != null) {
                                formElementsExtension.add(hTepm);
                                formElementsExtension.add(elTemp);
                            } else {
                                key = hTepm.getValue();
                                if (key != null) {
                                    // Headers whose text equals a built-in key are never offered
                                    // in the picker.
                                    if (!key.equals("descr") && !key.equals("phone") && !key.equals("email") && !key.equals("skype")) {
                                        hide_empty_fields.add(hTepm.getValue());
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
            // The picker is added only when at least one field is hidden.
            formElements.addAll(formElementsExtension);
            if (!hide_empty_fields.isEmpty()) {
                hide_opener.setOptions(hide_empty_fields);
                formElements.add(hide_opener);
            }
        }
        formElements.add(h_empty);

        Messenger messenger = null;
        // The messenger is looked up by its lowercased name. When one is found, its profile rows
        // replace the referrer, location, device and other web-visit rows.
        if (!user.messenger_opt.Get_str("messenger").isEmpty()) {
            synchronized (G.uiCollection) {
                messenger = G.uiCollection.GetMessenger(user.messenger_opt.Get_str("messenger").toLowerCase());
            }
        }

        if (messenger != null) {
            FormHeader extInfoFields;
            String profileLink;
            profileLink = user.messenger_opt.Get_obj("infoFields").Get_str("link");
            // For vk, when no link is given, the profile link is built from the messenger id.
            if (profileLink.isEmpty() && messenger.key.equals("vk")) {
                profileLink = String.format("https://vk.com/%s", user.messenger_opt.Get_str("id"));
            }
            // Each header-and-value pair is added only when its value is non-empty and resources
            // are available for the padding. Tapping either row opens the link; a long press on
            // either shows the menu for the value row.
            if (!profileLink.isEmpty() && getResourcesWhithTryCatch() != null) {
                extInfoFields = FormHeader.createInstance(App.applicationContext, StrGen.G("{", messenger.iconClass, "}"));
                extInfoFields.setValue(LocaleController.getString("profil", R.string.profil));
                extInfoFields.setVFormElementSecondTitlePaddingBottom(0);
                extInfoFields.setVFormElementTitlePaddingBottom(0);
                extInfoFields.setVFormElementTitlePaddingTop((int)getResourcesWhithTryCatch().getDimension(R.dimen.dp16));
                final String profileUrl = profileLink;
                extInfoFields.setVClickListener(view -> openBrowser(profileUrl));

                FormHeader secondTitle = FormHeader.createInstance(App.applicationContext, "");
                secondTitle.setValue(profileLink);
                secondTitle.setVFormElementTitlePaddingTop(0);
                secondTitle.setVFormElementSecondTitlePaddingTop(0);
                secondTitle.setVFormElementValuePaddingLeft((int)getResourcesWhithTryCatch().getDimension(R.dimen.dp28));
                secondTitle.setVClickListener(view -> openBrowser(profileUrl));
                secondTitle.setVLongClickListener(new FormLongClickListener(secondTitle));

                extInfoFields.setVLongClickListener(new FormLongClickListener(secondTitle));

                formElements.add(extInfoFields);
                formElements.add(secondTitle);
            }
            // Extra pairs per messenger: vk adds a clickable dialog link; telegram adds user id,
            // bot name and bot login; viber adds user id and public account id. These extra pairs
            // are not clickable, only long-pressable. Other messengers get only the profile pair.
            switch (messenger.key) {
                case "vk":
                    profileLink = user.messenger_opt.Get_obj("infoFields").Get_str("dialogLink");
                    if (!profileLink.isEmpty() && getResourcesWhithTryCatch() != null) {
                        extInfoFields = FormHeader.createInstance(App.applicationContext, StrGen.G("{", messenger.iconClass, "}"));
                        extInfoFields.setValue(LocaleController.getString("ssylka_na_dialog", R.string.ssylka_na_dialog));
                        extInfoFields.setVFormElementSecondTitlePaddingBottom(0);
                        extInfoFields.setVFormElementTitlePaddingBottom(0);
                        extInfoFields.setVFormElementTitlePaddingTop((int)getResourcesWhithTryCatch().getDimension(R.dimen.dp16));
                        final String dialogUrl = profileLink;
                        extInfoFields.setVClickListener(view -> openBrowser(dialogUrl));

                        FormHeader secondTitle = FormHeader.createInstance(App.applicationContext, "");
                        secondTitle.setValue(profileLink);
                        secondTitle.setVFormElementTitlePaddingTop(0);
                        secondTitle.setVFormElementSecondTitlePaddingTop(0);
                        secondTitle.setVFormElementValuePaddingLeft((int)getResourcesWhithTryCatch().getDimension(R.dimen.dp28));
                        secondTitle.setVClickListener(view -> openBrowser(dialogUrl));
                        secondTitle.setVLongClickListener(new FormLongClickListener(secondTitle));

                        extInfoFields.setVLongClickListener(new FormLongClickListener(secondTitle));

                        formElements.add(extInfoFields);
                        formElements.add(secondTitle);
                    }
                    break;
                case "telegram":
                    profileLink = user.messenger_opt.Get_obj("infoFields").Get_str("id");
                    if (!profileLink.isEmpty() && getResourcesWhithTryCatch() != null) {
                        extInfoFields = FormHeader.createInstance(App.applicationContext, StrGen.G("{", messenger.iconClass, "}"));
                        extInfoFields.setValue("UserId");
                        extInfoFields.setVFormElementSecondTitlePaddingBottom(0);
                        extInfoFields.setVFormElementTitlePaddingBottom(0);
                        extInfoFields.setVFormElementTitlePaddingTop((int)getResourcesWhithTryCatch().getDimension(R.dimen.dp16));

                        FormHeader secondTitle = FormHeader.createInstance(App.applicationContext, "");
                        secondTitle.setValue(profileLink);
                        secondTitle.setVFormElementTitlePaddingTop(0);
                        secondTitle.setVFormElementSecondTitlePaddingTop(0);
                        secondTitle.setVFormElementValuePaddingLeft((int)getResourcesWhithTryCatch().getDimension(R.dimen.dp28));
                        secondTitle.setVLongClickListener(new FormLongClickListener(secondTitle));

                        extInfoFields.setVLongClickListener(new FormLongClickListener(secondTitle));

                        formElements.add(extInfoFields);
                        formElements.add(secondTitle);
                    }
                    profileLink = user.messenger_opt.Get_obj("infoFields").Get_str("botname");
                    if (!profileLink.isEmpty() && getResourcesWhithTryCatch() != null) {
                        extInfoFields = FormHeader.createInstance(App.applicationContext, StrGen.G("{", messenger.iconClass, "}"));
                        extInfoFields.setValue("Bot name");
                        extInfoFields.setVFormElementSecondTitlePaddingBottom(0);
                        extInfoFields.setVFormElementTitlePaddingBottom(0);
                        extInfoFields.setVFormElementTitlePaddingTop((int)getResourcesWhithTryCatch().getDimension(R.dimen.dp16));

                        FormHeader secondTitle = FormHeader.createInstance(App.applicationContext, "");
                        secondTitle.setValue(profileLink);
                        secondTitle.setVFormElementTitlePaddingTop(0);
                        secondTitle.setVFormElementSecondTitlePaddingTop(0);
                        secondTitle.setVFormElementValuePaddingLeft((int)getResourcesWhithTryCatch().getDimension(R.dimen.dp28));
                        secondTitle.setVLongClickListener(new FormLongClickListener(secondTitle));

                        extInfoFields.setVLongClickListener(new FormLongClickListener(secondTitle));

                        formElements.add(extInfoFields);
                        formElements.add(secondTitle);
                    }
                    profileLink = user.messenger_opt.Get_obj("infoFields").Get_str("botlogin");
                    // This condition reads the same botlogin field that was just stored in
                    // profileLink.
                    if (!user.messenger_opt.Get_obj("infoFields").Get_str("botlogin").isEmpty() && getResourcesWhithTryCatch() != null) {
                        extInfoFields = FormHeader.createInstance(App.applicationContext, StrGen.G("{", messenger.iconClass, "}"));
                        extInfoFields.setValue("Bot login");
                        extInfoFields.setVFormElementSecondTitlePaddingBottom(0);
                        extInfoFields.setVFormElementTitlePaddingBottom(0);
                        extInfoFields.setVFormElementTitlePaddingTop((int)getResourcesWhithTryCatch().getDimension(R.dimen.dp16));

                        FormHeader secondTitle = FormHeader.createInstance(App.applicationContext, "");
                        secondTitle.setValue(profileLink);
                        secondTitle.setVFormElementTitlePaddingTop(0);
                        secondTitle.setVFormElementSecondTitlePaddingTop(0);
                        secondTitle.setVFormElementValuePaddingLeft((int)getResourcesWhithTryCatch().getDimension(R.dimen.dp28));
                        secondTitle.setVLongClickListener(new FormLongClickListener(secondTitle));

                        extInfoFields.setVLongClickListener(new FormLongClickListener(secondTitle));

                        formElements.add(extInfoFields);
                        formElements.add(secondTitle);
                    }
                    break;
                case "viber":
                    profileLink = user.messenger_opt.Get_obj("infoFields").Get_str("userId");
                    if (!profileLink.isEmpty() && getResourcesWhithTryCatch() != null) {
                        extInfoFields = FormHeader.createInstance(App.applicationContext, StrGen.G("{", messenger.iconClass, "}"));
                        extInfoFields.setValue("Viber UserId");
                        extInfoFields.setVFormElementSecondTitlePaddingBottom(0);
                        extInfoFields.setVFormElementTitlePaddingBottom(0);
                        extInfoFields.setVFormElementTitlePaddingTop((int)getResourcesWhithTryCatch().getDimension(R.dimen.dp16));

                        FormHeader secondTitle = FormHeader.createInstance(App.applicationContext, "");
                        secondTitle.setValue(profileLink);
                        secondTitle.setVFormElementTitlePaddingTop(0);
                        secondTitle.setVFormElementSecondTitlePaddingTop(0);
                        secondTitle.setVFormElementValuePaddingLeft((int)getResourcesWhithTryCatch().getDimension(R.dimen.dp28));
                        secondTitle.setVLongClickListener(new FormLongClickListener(secondTitle));

                        extInfoFields.setVLongClickListener(new FormLongClickListener(secondTitle));

                        formElements.add(extInfoFields);
                        formElements.add(secondTitle);
                    }
                    profileLink = user.messenger_opt.Get_obj("infoFields").Get_str("publicAccountId");
                    if (!profileLink.isEmpty() && getResourcesWhithTryCatch() != null) {
                        extInfoFields = FormHeader.createInstance(App.applicationContext, StrGen.G("{", messenger.iconClass, "}"));
                        extInfoFields.setValue("Viber Public Account ID");
                        extInfoFields.setVFormElementSecondTitlePaddingBottom(0);
                        extInfoFields.setVFormElementTitlePaddingBottom(0);
                        extInfoFields.setVFormElementTitlePaddingTop((int)getResourcesWhithTryCatch().getDimension(R.dimen.dp16));

                        FormHeader secondTitle = FormHeader.createInstance(App.applicationContext, "");
                        secondTitle.setValue(profileLink);
                        secondTitle.setVFormElementTitlePaddingTop(0);
                        secondTitle.setVFormElementSecondTitlePaddingTop(0);
                        secondTitle.setVFormElementValuePaddingLeft((int)getResourcesWhithTryCatch().getDimension(R.dimen.dp28));
                        secondTitle.setVLongClickListener(new FormLongClickListener(secondTitle));

                        extInfoFields.setVLongClickListener(new FormLongClickListener(secondTitle));

                        formElements.add(extInfoFields);
                        formElements.add(secondTitle);
                    }
                    break;
            }
        } else {
            // Without a messenger, the web-visit rows are shown; the optional ones appear only
            // when their data was present.
            formElements.add(referer);

            if (utm != null) {
                formElements.add(utm);
            }

            formElements.add(location);
            formElements.add(time);
            formElements.add(ip);

            if (browser != null) {
                formElements.add(browser);
            }

            // The device value is set here; device_type only chose the icon above.
            if (deviceType != null) {
                deviceType.setValue(user.device);
                deviceType.setVLongClickListener(new FormLongClickListener(deviceType));

                formElements.add(deviceType);
            }

            if (utmTarget != null) {
                formElements.add(utmTarget);
            }

            if (link != null) {
                formElements.add(link);
            }
        }

        formElements.add(hashtag);
        // A flag of "false" is shown as an empty toggle value. user.flag must be non-null.
        // Toggling it goes through changeFlag.
        formElements.add(FormElementToggleFlag.createInstance(App.applicationContext).setValue(user.flag.equals("false") ? "" : user.flag));

        // Replaces every row currently in the form with the new list.
        formBuilder.addFormElements(formElements);
    }

    /**
     * Returns null instead of throwing when getResources fails, for example while the fragment is
     * detached.
     */
    private Resources getResourcesWhithTryCatch() {
        try {
            return getResources();
        } catch (Exception ex) {}

        return null;
    }

    /**
     * Long-press handler for one form element. It opens the chat's ShowMenu with the element's
     * value and the phones, emails or links found in it. It does nothing without Main.Instance or
     * its chat.
     */
    private static class FormLongClickListener implements View.OnLongClickListener {

        private BaseFormElement element;

        /**
         * Empty text shows nothing. A "phone" row offers its value as a phone and an "email" row
         * as an email; any other row offers the links that AndroidUtilities.getLinks finds. The
         * last argument is true only for phone and email rows.
         */
        private void showMenu(String text) {

            if (text == null || text.isEmpty()) {
                return;
            }

            if (Main.Instance == null || Main.Instance.chat == null) {
                return;
            }

            List<String> links = new ArrayList<>();

            List<String> phones = new ArrayList<>();

            List<String> emails = new ArrayList<>();

            if (element.getKey().equals("phone")) {
                phones.add(text);
            } else {
                if (element.getKey().equals("email")) {
                    emails.add(text);
                } else {
                    links = AndroidUtilities.getLinks(text);
                }
            }

            Main.Instance.chat.ShowMenu(text, links, phones, emails, element.getKey().equals("phone") || element.getKey().equals("email"));
        }

        private void showPhoneMenu(String phone) {
        }

        private void showEmailMenu(String email) {
        }

        private List<String> getLinks(String text) {
            String []strs = text.split("\n");
            if (strs.length == 0) {
                strs = new String []{text};
            }
            List<String> res = new ArrayList<>();
            for (String str : strs) {
                strs = str.split(" ");
                for (String s : strs) {
                    if (s.contains("http://") || s.contains("https://")) {
                        res.add(s);
                    }
                }
            }
            return res;
        }

        private FormLongClickListener(BaseFormElement element) {
            this.element = element;
        }

        /**
         * Link rows show their title with the stored link as the only entry. Other rows open the
         * menu only when their value is non-empty. Returning false leaves the long press
         * unconsumed.
         */
        @Override
        public boolean onLongClick(View view) {
            if (element != null) {
                if (element instanceof FormHeaderLinkWhithTitle) {
                    if (Main.Instance != null && Main.Instance.chat != null) {
                        List<String> links = new ArrayList<>();
                        links.add(((FormHeaderLinkWhithTitle) element).getLink());
                        Main.Instance.chat.ShowMenu(element.getValue(), links, new ArrayList<String>(), new ArrayList<String>(), false);
                    }
                } else {
                    if (!element.getValue().isEmpty()) {
                        showMenu(element.getValue());
                    }
                }
            }
            return false;
        }
    }

    private NewUserInfo getInstance() {
        return this;
    }

    /**
     * Requests the chat export in the background. The fragment is held weakly, so the task does
     * not keep it alive. A null result shows a generic failure, a code other than "1" shows the
     * server's "descr", and success shows nothing. If the fragment is gone, onPostExecute does
     * nothing.
     */
    private static class SendExportChat extends AsyncTask<Void, Void, MyJSONObject> {
        private final WeakReference<NewUserInfo> mFrag;
        private String username;
        private String email;

        private SendExportChat(NewUserInfo frag, String username, String email) {
            mFrag = new WeakReference<>(frag);
            this.username = username;
            this.email = email;
        }

        @Override
        protected MyJSONObject doInBackground(Void... voids) {
            return API.EmailExport(username, email);
        }

        @Override
        protected void onPostExecute(MyJSONObject result) {
            NewUserInfo frag = mFrag.get();
            if (frag == null) return;

            frag.hideProcessDialog();
            if (result == null) {
                frag.showDialog(Main.logout_title_2, LocaleController.getString("ne_udalosy_vygruzity_chat", R.string.ne_udalosy_vygruzity_chat));
            } else {
                if (!result.Get_str("code").equals("1")) {
                    frag.showDialog(Main.logout_title_2, result.Get_str("descr"));
                }
            }
        }
    }

    /**
     * Sends the ban for query[2] with the parsed query[3]. On code "1" it updates the shared
     * collection under its lock and the fragment's visitor, both on the background thread.
     * onPostExecute then rebuilds the form and asks Main to refresh the action bar, or shows the
     * server's "descr". When there is no result, pban picks the message: 1 gives the blocking
     * error, and anything else the unblocking error.
     */
    private static class SetBan extends AsyncTask<String, Void, MyJSONObject> {
        private final WeakReference<NewUserInfo> mFrag;
        /**
         * Kept in a field so onPostExecute can choose which error text to show after the request.
         */
        private int pban = 0;
        private SetBan(NewUserInfo frag) {
            mFrag = new WeakReference<>(frag);
        }

        @Override
        protected MyJSONObject doInBackground(String... query) {
            pban = Integer.parseInt(query[3]);
            MyJSONObject result = API.SetBan(query[2], pban);
            if (result != null && result.Get_str("code").equals("1")) {
                synchronized (G.uiCollection) {
                    G.uiCollection.UpdateUserBan(query[2], pban != 0);
                }
                NewUserInfo info = mFrag.get();
                if (info != null && info.user != null) {
                    info.user.bBan = pban != 0;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(MyJSONObject result) {
            NewUserInfo frag = mFrag.get();
            if (frag == null) return;
            frag.hideProcessDialog();

            if (result != null) {
                if (result.Get_str("code").equals("1")) {
                    if (frag.user != null) {
                        frag.Update(frag.user);
                        Main.hCmd(Main.cmd_update_action_bar);
                    }
                } else {
                    frag.showDialog(Main.logout_title_2, result.Get_str("descr"));
                }
            } else {
                if (pban == 1) {
                    frag.showDialog(Main.logout_title_2, LocaleController.getString("oshibka_pri_blokirovki_posetitelya", R.string.oshibka_pri_blokirovki_posetitelya));
                } else {
                    frag.showDialog(Main.logout_title_2, LocaleController.getString("oshibka_pri_razblokirovki_posetitelya", R.string.oshibka_pri_razblokirovki_posetitelya));
                }
            }
        }
    }

    /**
     * Forwards the visitor named in query[0] to the operator in query[1]. On code "1" it sends
     * Main.hCmd(7); otherwise, or when there is no result, it shows the transfer-failed message.
     */
    private static class SwitchUser extends AsyncTask<String, Void, MyJSONObject> {
        private final WeakReference<NewUserInfo> mFrag;
        private SwitchUser(NewUserInfo frag) {
            mFrag = new WeakReference<>(frag);
        }

        @Override
        protected MyJSONObject doInBackground(String... query) {
            return API.ForwardUser(query[0], query[1]);
        }

        @Override
        protected void onPostExecute(MyJSONObject result) {
            NewUserInfo frag = mFrag.get();
            if (frag == null) return;
            frag.hideProcessDialog();
            if (result != null && result.Get_str("code").equals("1")) {
                Main.hCmd(7);
            } else {
                frag.showDialog(Main.logout_title_2, LocaleController.getString("ne_udalosy_perevesti_na_drugogo_operatora", R.string.ne_udalosy_perevesti_na_drugogo_operatora));
            }
        }
    }
}
