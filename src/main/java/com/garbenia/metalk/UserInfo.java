/*
 * Shows a chat visitor's details as a list in a fragment and runs operator actions on that
 * visitor. Update(user) passes the user record to the inner Adapter, which stores it in the shared
 * cuser field, rebuilds a list of typed Item rows and relabels the ban button; getView then
 * inflates one of three row layouts by item type. Taps on rows and on the ban and edit buttons do
 * not act directly but post integer messages to the externally set hMain handler. The public
 * SetBan, SwitchUser, ShowEdit and ShowSendChat methods show a progress dialog and start an
 * AsyncTask that calls the API, updates G.uiCollection under its lock and redraws through Update
 * on success. onCreateView must run first, since it creates the adapter and stores the inflater
 * the dialogs use.
 */
package com.garbenia.metalk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.StrGen;
import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.core.query.API;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserInfo extends Fragment
{
    //статические данные-------------------------
    private static final String emp_categ = LocaleController.getString( "ne_zadana",R.string.ne_zadana );
    /**
     * Text of the referrer row added when the visitor has no referrer or full referrer URL.
     */
    private static final String referrer_basic_body = LocaleController.getString( "pryamoy_perehod",R.string.pryamoy_perehod );

    /**
     * The only row added for a free-version visitor, in place of all source, location and device
     * rows.
     */
    private static final String title_free = LocaleController.getString( "informaciya_ob_istochnike_perehoda_peremescheniyu_po_saytu_i_mestopologheniyu_posetitelya_nedostupna_v_besplatnoy_versii",R.string.informaciya_ob_istochnike_perehoda_peremescheniyu_po_saytu_i_mestopologheniyu_posetitelya_nedostupna_v_besplatnoy_versii );

    /**
     * Icon markup written into tvBanIco by UpdateItems: thumbs-up while the visitor is banned and
     * the button offers unbanning, thumbs-down otherwise.
     */
    final String fa_thumbs_up = "{fa-thumbs-up}";
    final String fa_thumbs_down = "{fa-thumbs-down}";
    //--------------------------------------------
    public Handler hMain = null;
    public RelativeLayout rlUserInfo;

    /**
     * Stored in onCreateView and reused by getView and every dialog method, so none of them can
     * run before the view is created.
     */
    private LayoutInflater mInflater = null;
    /**
     * Set only by Update(user); SetBan and SaveUserData send this name, while SwitchUser and
     * SendExportChat read cuser.username instead.
     */
    private String sUserName = null;

    /**
     * Current visitor, assigned by Adapter.UpdateItems. SetBan and SaveUserData also write its ban
     * flag and fields from their background threads so the next redraw shows the new values.
     */
    private UICollection.User cuser = null;

    private ListView lv;
    private Adapter adapter;
    /**
     * One shared progress dialog: each action shows it and each task's onPostExecute hides it.
     */
    private ProgressDialog dialog;
    private static boolean bTouch= false;

    /**
     * Cleared when the operator presses cancel in the cancel-progress dialog.
     */
    private boolean bShowConfimDialog = false;
    private ProgressDialog cancleDialog;

    /**
     * Ban and edit buttons shown outside the list; both only forward messages to hMain.
     */
    LinearLayout llBan = null;
    LinearLayout llEdit = null;

    /**
     * tvBanText carries the ban state for the ban button: UpdateItems writes the label and the
     * click handler compares it to decide which message to send.
     */
    TextView tvBanIco = null;
    TextView tvBanText = null;


    /**
     * Inflates the layout, wires the ban and edit buttons, creates an empty Adapter and installs
     * the short and long click handlers on the list.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        mInflater = inflater;

        // Inflated with a null parent, so layout parameters declared on the root of user_info are
        // not applied here.
        View v = inflater.inflate( R.layout.user_info,null );

        rlUserInfo = v.findViewById( R.id.rlUserInfo );

        tvBanIco = v.findViewById( R.id.tvBanIco );
        tvBanText = v.findViewById( R.id.tvBanText );

        llBan = v.findViewById( R.id.llBan );
        llBan.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The label text picks the message: 3 when it equals the zabanity string, 4 when
                // it equals razbanity. Any other text, such as the layout default before the first
                // Update, sends nothing.
                if( tvBanText != null )
                {
                    String stext = tvBanText.getText().toString();
                    if( stext.equals( LocaleController.getString( "zabanity",R.string.zabanity ) ) )
                    {//есть надпись забанить
                        if( hMain != null ) hMain.sendMessage( hMain.obtainMessage( 3 ) );
                    }else
                        if( stext.equals( LocaleController.getString( "razbanity",R.string.razbanity ) ) )
                        {//есть надпись разбанить
                            if( hMain != null ) hMain.sendMessage( hMain.obtainMessage( 4 ) );
                        }
                }
            }
        } );

        llEdit = v.findViewById( R.id.llEdit );
        llEdit.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Sends message 1, the same one the type_btn_edit list row sends.
                if( hMain != null ) hMain.sendMessage( hMain.obtainMessage( 1 ) );
            }
        } );

        lv = v.findViewById( R.id.lvUserInfo );
        adapter = new Adapter();
        lv.setAdapter( adapter );
        lv.setClickable( false );

        //обрботчики событий в списке
        lv.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView<?> parent,final View view,final int position,long id )
            {
                // Ignores taps when the row's window lacks focus, for example while a dialog is
                // open over it.
                if( !view.hasWindowFocus() ) return;

                // getItem reads items.get, which throws for an out-of-range position; this check
                // only catches a null entry.
                Adapter.Item item = adapter.getItem( position );
                if( item == null ) return;

                if( item.type == Adapter.Item.type_btn_edit )
                {//edit
                    if( hMain != null ) hMain.sendMessage( hMain.obtainMessage( 1 ) );
                }else if( item.type == Adapter.Item.type_btn_switch )
                {//switch
                    if( hMain != null ) hMain.sendMessage( hMain.obtainMessage( 2 ) );
                }else if( item.type == Adapter.Item.type_btn_banon )
                {
                    if( hMain != null ) hMain.sendMessage( hMain.obtainMessage( 3 ) );
                }else if( item.type == Adapter.Item.type_btn_banoff )
                {
                    if( hMain != null ) hMain.sendMessage( hMain.obtainMessage( 4 ) );
                }else if( item.type == Adapter.Item.type_btn_send_chat )
                {//звгрузить чат на почту
                    if( hMain != null ) hMain.sendMessage( hMain.obtainMessage( 12 ) );
                }else if( item.type == Adapter.Item.type_btn_cobrows )
                {//соброузинг
                    if( hMain != null ) hMain.sendMessage( hMain.obtainMessage( 13 ) );
                }else if( item.type == Adapter.Item.type_email )
                {
                    if( hMain != null ) hMain.sendMessage( hMain.obtainMessage( Main.cmd_show_email_send ) );
                }else if( item.type == Adapter.Item.type_phone )
                {
                    if( hMain != null ) hMain.sendMessage( hMain.obtainMessage( Main.cmd_show_phone_send ) );
                }else if( item.type != Adapter.Item.type_ip )
                {
                    if( item.type == Adapter.Item.type_last_site )
                    {//посещенный сайт перейти
                        try
                        {
                            // Any exception from opening the browser is swallowed, so a bad URL
                            // makes the tap silently do nothing.
                            AndroidUtilities.OpenBrowser( item.url );
                        }catch( Exception e )
                        {}
                    }else if( item.type == Adapter.Item.type_btn_visitedpages )
                    {//visited
                        if( hMain != null ) hMain.sendMessage( hMain.obtainMessage( Main.cmd_show_visitpages ) );
                    }else
                        if( item.type == Adapter.Item.type_referrer ) {//переход на реффер
                            // referrerClick was set in UpdateItems from the visitor's type, so
                            // only those referrers open in the browser.
                            if( item.referrerClick ) {
                                try {
                                    AndroidUtilities.OpenBrowser( item.url );
                                }
                                catch( Exception e ) {
                                }
                            }
                        }else
                            if( item.type == Adapter.Item.type_customdata ) {//произвольное поле - переход по ссылке
                                if( item.referrerClick ) {
                                    try {
                                        // Opens item.value rather than item.url, because the VK
                                        // profile row stores its link as the value and leaves url
                                        // null.
                                        AndroidUtilities.OpenBrowser( item.value );
                                    }
                                    catch( Exception e ) {
                                    }
                                }
                            }
                }
            }
        } );

        //обработчик долгого нажатия
        lv.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick( AdapterView<?> parent,View view,int position,long id )
            {
                // Picks the text to copy: the value first, then the title, else an empty string.
                String ss = null;

                Adapter.Item item = adapter.getItem( position );
                if( item == null ) return false;
                // Button types start at type_btn_loadhist (16); those and the divider (20) are
                // never offered for copying.
                if( item.type >= Adapter.Item.type_btn_loadhist ) return false;
                if( item.value != null ) ss = item.value;
                else if( item.title != null ) ss = item.title;
                else ss = "";

                // links was filled from the value when the Item was built. Items made with only a
                // type or a title keep the empty list and get the plain-text copy dialog.
                if( item.links.size() == 0 )
                {//обычный текст
                    hMain.sendMessage( hMain.obtainMessage( Main.cmd_show_copy_dialog_no_title,ss ) );
                }else
                {//есть ссылки
                    hMain.sendMessage( hMain.obtainMessage( Main.cmd_show_copy_dialog_no_title_links,item.links ) );
                }
                // Returns false, so the long press is reported as not consumed.
                return false;
            }
        } );

        return v;
    }




    //диалоги всякие-----------------------------------------------
    private void showPrcessDialog()
    {
        // Returns without showing anything while the fragment is detached; the later
        // hideProcessDialog call then finds null and does nothing.
        FragmentActivity act = getActivity();
        if( act == null ) return;

        // A ProgressDialog is created when none is open and dismissed when hidden, so each one
        // is bound to the activity current when it was shown.
        if( dialog == null )
        {
            // Indeterminate dialog with an empty title and the localized wait text followed by
            // "...".
            dialog = ProgressDialog.show(act
                    ,""
                    ,StrGen.G( LocaleController.getString( "podoghdite",R.string.podoghdite ),"..." )
                    ,true );
        }else dialog.show();
    }

    /**
     * Dismisses and clears the field so the next showPrcessDialog creates a new dialog; extra
     * calls do nothing.
     */
    private void hideProcessDialog()
    {
        if( dialog != null )
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    //диалог ожидания с кнопкой отмены
    private void showCancelProgressDialog( Context act )
    {
        // Every call creates a new dialog and overwrites the field.
        cancleDialog = new ProgressDialog( act );

        cancleDialog.setMessage( String.format( "%s%s",
                LocaleController.getString( "ustanavlivaem_soedinenie_s_brauzerom_posetitelya",R.string.ustanavlivaem_soedinenie_s_brauzerom_posetitelya ),
                "..." ) );
        // Not cancelable by the back key, so only the negative button closes it.
        cancleDialog.setCancelable( false );
        cancleDialog.setButton( ProgressDialog.BUTTON_NEGATIVE,
                LocaleController.getString( "otmena",R.string.otmena ),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog,int which )
                    {
                        //пользователь отменил процесс
                        bShowConfimDialog = false;

                        // Uses the field, because the listener's dialog parameter hides the
                        // fragment's own dialog field inside this method.
                        cancleDialog.dismiss();
                    }
                } );
        cancleDialog.show();
    }

    /**
     * Hides the dialog and drops the reference; later calls find null and do nothing.
     */
    private void hideCancelProgressDialog()
    {
        if( cancleDialog != null )
        {
            cancleDialog.hide();
            cancleDialog = null;
        }
    }

    /**
     * Forwards the visitor to another operator on a worker thread. The fragment is held by a
     * WeakReference, so once it has been collected onPostExecute returns without touching any UI.
     */
    private static class SwitchUser extends AsyncTask<String,Void,MyJSONObject>
    {
        private final WeakReference<UserInfo> mFrag;

        private SwitchUser( UserInfo frag )
        {//конструктор
            mFrag = new WeakReference<UserInfo>( frag );
        }

        @Override
        protected MyJSONObject doInBackground( String... params )
        {// 0 - suser, 1 - sjid
            // Blocking API call run off the main thread; params must hold at least two entries.
            return API.ForwardUser( params[0],params[1] );
        }

        @Override
        protected void onPostExecute( MyJSONObject json )
        {
            UserInfo fragment = mFrag.get();
            if( fragment == null ) return;

            fragment.hideProcessDialog();

            // A null reply or any code other than "1" counts as failure and shows the generic
            // forwarding error; success only posts message 7 to hMain.
            if( json == null || !json.Get_str( "code" ).equals( "1" ) )
            {
                fragment.showDialog( Main.logout_title_2,
                        LocaleController.getString( "ne_udalosy_perevesti_na_drugogo_operatora",R.string.ne_udalosy_perevesti_na_drugogo_operatora ) );
            }else
            {
                if( fragment.hMain != null ) fragment.hMain.sendMessage( fragment.hMain.obtainMessage( 7 ) );
            }
        }

    }

    /**
     * Exports the chat to an email address. The name and address are captured in the constructor,
     * so execute() is called with no arguments.
     */
    private static class SendExportChat extends AsyncTask<Void,Void,MyJSONObject>
    {
        private String username;
        private String email;
        private final WeakReference<UserInfo> mFrag;

        private SendExportChat( UserInfo frag,String suser,String semail )
        {//конструктор
            mFrag = new WeakReference<UserInfo>( frag );

            username = suser;
            email = semail;
        }

        @Override
        protected MyJSONObject doInBackground( Void... params )
        {
            return API.EmailExport( username,email );
        }

        @Override
        protected void onPostExecute( MyJSONObject json )
        {
            UserInfo fragment = mFrag.get();
            if( fragment == null ) return;

            fragment.hideProcessDialog();

            // A null reply shows the localized export error, a code other than "1" shows the
            // server's descr text, and success shows nothing beyond hiding the progress dialog.
            if( json == null )
            {
                fragment.showDialog( Main.logout_title_2,
                        LocaleController.getString( "ne_udalosy_vygruzity_chat",R.string.ne_udalosy_vygruzity_chat ) );
            }else if( !json.Get_str( "code" ).equals( "1" ) )
            {
                fragment.showDialog( Main.logout_title_2,json.Get_str( "descr" ) );
            }
        }
    }

    /**
     * pban is kept in a field so onPostExecute, which gets only the JSON, can tell a ban from an
     * unban when choosing the error text.
     */
    private static class SetBan extends AsyncTask<String,Void,MyJSONObject>
    {
        private int pban = 0;
        private final WeakReference<UserInfo> mFrag;

        private SetBan( UserInfo frag )
        {//конструктор
            mFrag = new WeakReference<UserInfo>( frag );
        }

        @Override
        protected MyJSONObject doInBackground( String... params )
        {
            // params[3] must be an integer string or parseInt throws and the task fails. Example:
            // SetBan("1", ctx) gives pban 1, so the global and local ban flags become true; "0"
            // makes them false.
            pban = Integer.parseInt( params[3] );// 0 - operlogin, 1 - operpass, 2 - username, 3 - ban
            MyJSONObject json = API.SetBan( params[2],pban );
            // On failure it returns before changing any local state, so the global collection and
            // cuser keep the old ban flag.
            if( json == null || !json.Get_str( "code" ).equals( "1" ) ) return json;//ошибка

            //обновляем глобальную коллекцию
            synchronized( G.uiCollection )
            {//флаг бана
                G.uiCollection.UpdateUserBan( params[2],pban == 0 ? false : true );
            }

            UserInfo fragment = mFrag.get();
            if( fragment == null ) return json;

            // Runs on the worker thread so that Update in onPostExecute already sees the new flag
            // and flips the ban button label.
            if( fragment.cuser != null ) fragment.cuser.bBan = pban == 0 ? false : true;

            return json;
        }

        @Override
        protected void onPostExecute( MyJSONObject json )
        {
            UserInfo fragment = mFrag.get();
            if( fragment == null ) return;

            fragment.hideProcessDialog();

            if( json == null )
            {
                // pban was set before the API call, so it is valid even when the reply is null: 1
                // picks the blocking error, any other value the unblocking error.
                if( pban == 1 )
                {
                    fragment.showDialog( Main.logout_title_2,
                            LocaleController.getString( "oshibka_pri_blokirovki_posetitelya",R.string.oshibka_pri_blokirovki_posetitelya ) );
                }else
                {
                    fragment.showDialog( Main.logout_title_2,
                            LocaleController.getString( "oshibka_pri_razblokirovki_posetitelya",R.string.oshibka_pri_razblokirovki_posetitelya ) );
                }
            }else
            {
                if( json.Get_str( "code" ).equals( "1" ) )
                {//все красиво - обновим список
                    // Rebuilds the rows through Update(cuser), which also rewrites the ban button
                    // icon and label from the new flag.
                    if( fragment.cuser != null ) fragment.Update( fragment.cuser );
                }else
                {
                    fragment.showDialog( Main.logout_title_2,json.Get_str( "descr" ) );
                }
            }
        }
    }

    /**
     * Saves an operator's edits to the visitor on a worker thread, then mirrors them into the
     * global collection and into cuser.
     */
    private static class SaveUserData extends AsyncTask<String,Void,MyJSONObject>
    {
        private final WeakReference<UserInfo> mFrag;

        private SaveUserData( UserInfo frag )
        {//конструктор
            mFrag = new WeakReference<UserInfo>( frag );
        }

        @Override
        protected MyJSONObject doInBackground( String... params )
        {//0 - username, 1 - cat, 2 - descr, 3 - phone, 4 - email, 5 - skype
            // Parameter order is fixed by the existing comment above and by ShowEdit: username,
            // category, description, phone, email, skype.
            MyJSONObject json = API.ChangeClientDescrByOperator( params[0],params[1],params[2],params[3],params[4],
                    params[5] );

            if( json == null || !json.Get_str( "code" ).equals( "1" ) ) return json;//ошибка

            //изменим глобальный список
            synchronized( G.uiCollection )
            {
                // Global collection updated first under its lock, then the fragment's own cuser,
                // but only after the server replied with code "1".
                G.uiCollection.UpdateUser( params[0],params[1],params[2],params[3],params[4],params[5] );
            }

            UserInfo fragment = mFrag.get();
            if( fragment == null ) return json;

            // cuser.Update takes every field except the username, which does not change.
            if( fragment.cuser != null ) fragment.cuser.Update( params[1],params[2],params[3],params[4],params[5] );

            return json;
        }

        @Override
        protected void onPostExecute( MyJSONObject json )
        {
            UserInfo fragment = mFrag.get();
            if( fragment == null ) return;

            fragment.hideProcessDialog();

            if( json == null )
            {
                fragment.showDialog( Main.logout_title_2,
                        LocaleController.getString( "dannye_polyzovatelya_ne_sohraneny",R.string.dannye_polyzovatelya_ne_sohraneny ) );
            }else if( !json.Get_str( "code" ).equals( "1" ) )
            {
                fragment.showDialog( Main.logout_title_2,json.Get_str( "descr" ) );
            }else
            {//мы записали - обновим список
                // On success it posts cmd_update_action_bar to hMain before rebuilding the list
                // from the updated cuser.
                if( fragment.cuser != null )
                {
                    if( fragment.hMain != null ) fragment.hMain.sendMessage( fragment.hMain.obtainMessage( Main.cmd_update_action_bar ) );

                    fragment.Update( fragment.cuser );
                }
            }
        }
    }

        //диалоги оповещения
        private void showDialog( String title,String body )
        {
            // Uses Main.Instance as the context instead of the fragment's activity; when it is
            // null the message is dropped.
            if( Main.Instance == null ) return;

            AlertDialog.Builder builder = new AlertDialog.Builder( Main.Instance );

            // Not cancelable, so only the Ok button closes it; errors from create or show are
            // swallowed below.
            builder.setTitle( title )
                    .setMessage( body )
                    .setCancelable( false )
                    .setNegativeButton( "Ok",new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog,int id )
                        {
                            dialog.cancel();
                        }
                    } );

            try
            {
                AlertDialog alert = builder.create();
                alert.show();
            }catch( Exception e )
            {}
        }

        //диалог оплаты
        public void ShowPaidVersionAdvertiseDialog( Context context )
        {
            // Reads cuser.siteid without a null check, so callers must have checked cuser first,
            // as SetBan and SwitchUser do.
            View view = mInflater.inflate( R.layout.paid_version_adventure, null );
            WebView wv = view.findViewById( R.id.webView );
            WebSettings settings = wv.getSettings();
            // JavaScript is enabled for the upgrade page loaded into the WebView.
            settings.setJavaScriptEnabled( true );
            // The lock is held only while orgID and siteid are read to build the URL passed to
            // loadUrl.
            synchronized( G.uiCollection )
            {
                wv.loadUrl( App.GetPaidVersionURL( G.uiCollection.orgID, cuser.siteid ) );
            }

            AlertDialog.Builder alert = new AlertDialog.Builder( context );
            alert.setView( view );
            alert.setTitle( LocaleController.getString( "nastalo_vremya_apgreyda", R.string.nastalo_vremya_apgreyda ) );
            alert.setPositiveButton( "OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    dialog.cancel();
                }
            } );

            try
            {
                alert.show();
            }
            catch( Exception e )
            {
            }
        }

        /**
         * Checks run in order: null context or visitor stops, a free-version visitor gets the
         * upgrade dialog instead, missing operator auth stops silently, and only then the progress
         * dialog and SetBan task start. sflag becomes params[3] and must parse as an integer.
         */
        public void SetBan( String sflag,Context act )
        {
            if( act == null ) return;
            if( cuser == null ) return;

            if( cuser.bFree )
            {
                ShowPaidVersionAdvertiseDialog( act );
                return;
            }

            if( Main.operAuth == null ) return;

            showPrcessDialog();
            // Sends the operator login and password as params 0 and 1 and sUserName as params 2,
            // so Update must have run for a name to be sent.
            new SetBan( this ).execute( new String[] {
                    Main.operAuth.sJabber, Main.operAuth.sJabberPassword, sUserName, sflag} );
        }

        //перевод посетителя другому оператору
        public void SwitchUser( Context act,String ssjid )
        {
            // A null or empty target id returns before any other check, so not even the upgrade
            // dialog is shown.
            if( ssjid == null || ssjid.isEmpty() ) return;
            if( cuser == null ) return;

            //проверим версию
            if( cuser.bFree )
            {//оповещение об оплате
                ShowPaidVersionAdvertiseDialog( act );
                return;
            }

            if( Main.operAuth == null ) return;

            showPrcessDialog();
            // Sends cuser.username as params[0] and the target id as params[1], matching the order
            // doInBackground reads.
            new SwitchUser( this ).execute( new String[] {cuser.username, ssjid} );
        }

        //редактор пользователя
        public void ShowEdit( Context act ) {
            // Needs both a context and a current visitor; the form is filled entirely from cuser.
            if( act == null ) return;
            if( cuser == null ) return;
            View dialogLayout = mInflater.inflate( R.layout.chat_user_edit_form, null );

            final EditText edName = dialogLayout.findViewById( R.id.edName );
            final EditText edPhone = dialogLayout.findViewById( R.id.edPhone );
            final EditText edEmail = dialogLayout.findViewById( R.id.edEmail );
            final EditText edSkype = dialogLayout.findViewById( R.id.edSkype );
            final Spinner spCat = dialogLayout.findViewById( R.id.spCat );

            //в бесплатной версии скрываем скайп и категорию вопроса
            if( cuser.bFree ) {
                // For free-version visitors the Skype field and the category row are hidden,
                // matching the rows UpdateItems skips.
                edSkype.setVisibility( View.GONE );

                LinearLayout llQCat = dialogLayout.findViewById( R.id.llQCat );
                llQCat.setVisibility( View.GONE );
            }

            //заполнение спиннера категорий
            int selcatid = 0;
            String[] sacat;
            // Categories for the visitor's site are read under the collection lock. Entry 0 is the
            // placeholder and each category moves up by one: categories ["A","B"] with
            // cuser.category "B" give ["placeholder","A","B"] and selection 2; no match leaves
            // selection 0.
            synchronized( G.uiCollection ) {
                List<String> scat = G.uiCollection.GetCategories( cuser.siteid );
                if( scat == null || scat.size() == 0 ) {
                    sacat = new String[] {emp_categ};
                }else {
                    sacat = new String[scat.size() + 1];
                    sacat[0] = emp_categ;
                    for( int i = 0; i < scat.size(); i++ ) {
                        sacat[i + 1] = scat.get( i );

                        if( sacat[i + 1].equals( cuser.category ) ) selcatid = i + 1;
                    }
                }
            }

            // This local adapter hides the fragment's list Adapter field for the rest of ShowEdit.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>( act,android.R.layout.simple_spinner_item,sacat );
            adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
            spCat.setAdapter( adapter );
            spCat.setSelection( selcatid );
            //--

            edName.setText( cuser.descr );
            // Empty fields start with the visitor's stored values, so saving unchanged fields
            // resends them.
            edPhone.setText( cuser.phone );
            edEmail.setText( cuser.email );
            edSkype.setText( cuser.skype );

            AlertDialog.Builder builder = new AlertDialog.Builder( act );
            builder.setView( dialogLayout )
                    .setCancelable( false )
                    .setPositiveButton( LocaleController.getString( "sohranity",R.string.sohranity ),new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog,int id )
                        {
                            // The form closes first; spinner position 0 is turned into an empty
                            // category so the placeholder text is never saved.
                            dialog.cancel();

                            String ssel = null;
                            if( spCat.getSelectedItemPosition() > 0 )
                            {
                                ssel = spCat.getSelectedItem().toString();
                            }else ssel = "";

                            // Without operator auth it returns after the form has closed, so the
                            // edits are not sent.
                            if( Main.operAuth == null ) return;

                            showPrcessDialog();
                            // getInstance() is needed because this inside the anonymous listener
                            // is the listener, not the fragment; the array order matches
                            // SaveUserData's parameter order.
                            new SaveUserData( getInstance() ).execute( new String[] {sUserName,ssel,edName.getText().toString(),
                                    edPhone.getText().toString(),edEmail.getText().toString(),edSkype.getText().toString()} );
                        }
                    } )
                    .setNegativeButton( LocaleController.getString( "otmenity",R.string.otmenity ),new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog,int id )
                        {
                            dialog.cancel();
                        }
                    } );

            try
            {
                AlertDialog alert = builder.create();
                alert.show();
            }catch( Exception e )
            {}
        }

        public void ShowSendChat( Context aContext )
        {
            // Reuses a generic question layout and hides its spinner and checkbox, leaving only
            // the text field for the email.
            View dialogView = mInflater.inflate( R.layout.dialog_proc_question,null );
            final Spinner spList = dialogView.findViewById( R.id.spList );
            final EditText edText = dialogView.findViewById( R.id.edText );
            edText.setHint( LocaleController.getString( "vvedite_email",R.string.vvedite_email ) );
            final CheckBox checkbox = dialogView.findViewById( R.id.checkbox );
            spList.setVisibility( View.GONE );
            checkbox.setVisibility( View.GONE );

            AlertDialog.Builder alert = new AlertDialog.Builder( aContext );
            alert.setView( dialogView );
            alert.setTitle( LocaleController.getString( "eksport_perepiski_na_vash_email",R.string.eksport_perepiski_na_vash_email ) );
            alert.setCancelable( false )
                    .setPositiveButton( LocaleController.getString( "otpravity",R.string.otpravity ),new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog,int id )
                        {
                            // The address is trimmed; an empty one shows a prompt and starts no
                            // task.
                            String semail = edText.getText().toString().trim();
                            if( semail.isEmpty() )
                            {
                                showDialog( Main.logout_title_1,
                                        LocaleController.getString( "vvedite_email",R.string.vvedite_email ) );
                                return;
                            }

                            if( Main.operAuth == null ) return;

                            showPrcessDialog();
                            // Sends cuser.username and the trimmed address; the export result is
                            // reported by SendExportChat.
                            new SendExportChat( getInstance(),cuser.username,semail ).execute();

                            dialog.cancel();
                        }
                    } )
                    .setNegativeButton( LocaleController.getString( "otmenity",R.string.otmenity ),new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog,int id )
                        {
                            dialog.cancel();
                        }
                    } );

            try
            {
                AlertDialog dlg = alert.create();
                dlg.show();
            }catch( Exception e )
            {}
        }

        //обновление данных пользователя
        public synchronized void Update( UICollection.User _cuser )
        {
            // Synchronized on the fragment. The argument must be non-null because username is read
            // before the adapter's own null check; sUserName is set before the rows are rebuilt.
            sUserName = _cuser.username;
            adapter.UpdateItems( _cuser );
        }

        //для обновления значений в списке
        public void Update()
        {
            // Redraws the current rows without rebuilding them, for values changed inside existing
            // items.
            adapter.notifyDataSetChanged();
        }

        /**
         * Holds a row's text views. The one-argument form is used for button rows and leaves tv2
         * and tvIcon null, so Set skips them.
         */
        public class ViewHolder
        {
            private TextView tv1,tv2,tvIcon;

            public ViewHolder( TextView _tv1 )
            {//конструктор
                tv1 = _tv1;
            }

            public ViewHolder( TextView _tv1,TextView _tv2,TextView _tvIcon )
            {//конструктор
                tv1 = _tv1;
                tv2 = _tv2;
                tvIcon = _tvIcon;
            }

            /**
             * Each non-empty string is written and its view made visible; null or empty hides the
             * view with GONE. Example: a phone row has title "", so tv1 is hidden while the number
             * and icon show.
             */
            public void Set( String stv1,String stv2,String sic )
            {
                if( tv1 != null )
                {
                    if( stv1 != null && !stv1.isEmpty() )
                    {
                        tv1.setText( stv1 );
                        tv1.setVisibility( View.VISIBLE );
                    }else tv1.setVisibility( View.GONE );
                }

                if( tv2 != null )
                {
                    if( stv2 != null && !stv2.isEmpty() )
                    {
                        tv2.setText( stv2 );
                        tv2.setVisibility( View.VISIBLE );
                    }else tv2.setVisibility( View.GONE );
                }
                //icon
                if( tvIcon != null )
                {
                    if( sic != null && !sic.isEmpty() )
                    {
                        tvIcon.setText( sic );
                        tvIcon.setVisibility( View.VISIBLE );
                    }else tvIcon.setVisibility( View.GONE );
                }
            }
        }

        /**
         * Backs the list with Item rows rebuilt by UpdateItems and inflates a layout chosen by
         * each row's type.
         */
        private class Adapter extends BaseAdapter
        {
            private List<Item> items = new ArrayList<Item>();

            @Override
            public int getViewTypeCount()
            {
                return Item.type_count_lim;
            }

            //заполнение списка
            private void UpdateItems( UICollection.User c )
            {
                // Writes the fragment's cuser. A null user returns at once without clearing, so
                // the previous rows stay on screen.
                cuser = c;

                if( cuser == null )
                {
                    if( items == null ) items = new ArrayList<Item>();
                    return;
                }

                //текущий список или новый, если не было
                List<Item> lst = ((items == null) ? new ArrayList<Item>() : items);
                if( items == null )
                {
                }else lst.clear();

                // Records whether any contact or custom row was added; it decides whether the
                // divider follows them.
                boolean bAdd = false;
                //заполнение
                if( cuser.phone != null && !cuser.phone.isEmpty() )
                {
                    lst.add( new Item( Item.type_phone,"",cuser.phone,Item.fa_phone ) );
                    bAdd = true;
                }

                if( cuser.email != null && !cuser.email.isEmpty() )
                {
                    lst.add( new Item( Item.type_email,"",cuser.email,Item.fa_email ) );
                    bAdd = true;
                }

                // Free-version visitors get only the phone and email rows plus the free notice;
                // every row from Skype on is skipped.
                if( !cuser.bFree )
                {
                    if( cuser.skype != null && !cuser.skype.isEmpty() )
                    {
                        lst.add( new Item( Item.type_skype,"",cuser.skype,Item.fa_skype ) );
                        bAdd = true;
                    }

                    if( cuser.category != null && !cuser.category.isEmpty() )
                    {
                        lst.add( new Item( Item.type_category_q,"",cuser.category,Item.fa_qcat ) );
                        bAdd = true;
                    }

                    //произвольные поля
                    boolean bFirst = true;
                    // Each custom-data key maps to an object with descr, sys_val and type. An
                    // empty descr falls back to the key, an empty sys_val skips the entry, and a
                    // checkbox re-reads sys_val as an array joined by getStr. Only the first
                    // custom row gets the icon; later ones get " ", which Set treats as non-empty,
                    // so their icon view stays visible but blank.
                    if( cuser.customData != null && cuser.customData.length() > 0 )
                    {
                        for( Iterator<String> keys = cuser.customData.keys(); keys.hasNext(); )
                        {
                            String skey = keys.next();
                            MyJSONObject json = cuser.customData.Get_obj( skey );
                            if( json == null || json.length() == 0 ) continue;

                            String stitle = json.Get_str( "descr" );
                            String scv = json.Get_str( "sys_val" );
                            if( stitle.isEmpty() ) stitle = skey;
                            if( scv.isEmpty() ) continue;
                            if( json.Get_str( "type" ).equals( "checkbox" ) )
                            {
                                scv = getStr( json.Get_arr( "sys_val" ) );
                            }

                            if( !scv.isEmpty() )
                            {
                                Item item = new Item( Item.type_customdata,stitle,scv,( bFirst == true ? Item.fa_custom_data : " " ) );
                                lst.add( item );
                                bFirst = false;
                                bAdd = true;
                            }
                        }

                        // Set whenever customData has entries, even if all of them were skipped,
                        // so the divider can follow with no custom row shown.
                        bAdd = true;
                    }

                    //ссылка на вк
                    if( (cuser.type == UICollection.UserData.type_vk && !cuser.messenger_opt.Get_str( "id" ).isEmpty()) )
                    {
                        Item item = new Item( Item.type_customdata,LocaleController.getString( "polzovatel",R.string.polzovatel ),String.format( "https://vk.com/id%s",cuser.messenger_opt.Get_str( "id" ) ),Item.fa_vk,true );
                        lst.add( item );
                        bAdd = true;
                    }

                    //разделитель
                    if( bAdd ) lst.add( new Item( Item.type_divider ) );

                    //посещаемые сайты если есть хоть 1
                    if( cuser.lastTitle != null && !cuser.lastTitle.isEmpty()
                            && cuser.lastUrl != null && !cuser.lastUrl.isEmpty() )
                    {
                        // The last-site row keeps the page title as value and the address in url,
                        // which the click handler opens.
                        Item item = new Item( Item.type_last_site,"",cuser.lastTitle,cuser.lastUrl,Item.fa_last_site,false );
                        lst.add( item );
                    }
                    //источник перехода
                    if( cuser.referrer != null && !cuser.referrer.isEmpty()
                            && cuser.refererFull != null && !cuser.refererFull.isEmpty() )
                    {
                        //здесь решается, можно ли перейти по ссылке источника-----
                        boolean bReferrerClickable = false;

                        // Only telegram, VK and FB referrers are made clickable; the two branches
                        // below differ only in the referrerClick flag.
                        if( cuser.type == UICollection.UserData.type_telegram )
                        {
                            bReferrerClickable = true;
                        }else if( cuser.type == UICollection.UserData.type_vk || cuser.type == UICollection.UserData.type_fb )
                        {
                            bReferrerClickable = true;
                        }
                        //--------------------------------------------------
                        if( bReferrerClickable )
                        {
                            Item item = new Item( Item.type_referrer,"",cuser.referrer,cuser.refererFull,Item.fa_referrer,true );
                            lst.add( item );
                        }else
                        {
                            Item item = new Item( Item.type_referrer,"",cuser.referrer,cuser.refererFull,Item.fa_referrer,false );
                            lst.add( item );
                        }

                        //--

                        if( cuser.query != null && !cuser.query.isEmpty() ) lst.add( new Item( Item.type_query,"",cuser.query,"" ) );
                    }else lst.add( new Item( Item.type_referrer_basic,"",referrer_basic_body,Item.fa_referrer ) );

                    //адрес, сеть, браузер и устройство только для типов кроме 3, 4, 5, 6
                    if( cuser.type != UICollection.UserData.type_telegram && cuser.type != UICollection.UserData.type_vk && cuser.type != UICollection.UserData.type_fb && cuser.type != UICollection.UserData.type_viber )
                    {
                        // Address, IP, browser, target and device rows are added only for visitor
                        // types other than telegram, VK, FB and Viber.
                        String saddr = cuser.GetAdress();
                        if( !saddr.isEmpty() ) lst.add( new Item( Item.type_address,"",saddr,Item.fa_adress ) );
                        if( cuser.ip != null && !cuser.ip.isEmpty() ) lst.add( new Item( Item.type_ip,"",cuser.ip,Item.fa_ip ) );
                        if( cuser.browser != null && !cuser.browser.isEmpty() ) lst.add( new Item( Item.type_browser,"",cuser.browser,Item.fa_brows_os ) );
                        if( cuser.target != null && !cuser.target.isEmpty() ) lst.add( new Item( Item.type_target,"",cuser.target.trim(),Item.fa_target ) );
                        //device
                        if( cuser.device != null && !cuser.device.isEmpty() )
                        {
                            String sicon = "";
                            // The device row is added only for the three listed device types; any
                            // other device_type adds no row.
                            if( cuser.device_type.equals( "smartphone" ) ) sicon = Item.fa_device_mobile;
                            else if( cuser.device_type.equals( "tablet" ) ) sicon = Item.fa_device_tablet;
                            else if( cuser.device_type.equals( "desktop" ) ) sicon = Item.fa_device_desktop;

                            if( !sicon.isEmpty() ) lst.add( new Item( Item.type_device,"",cuser.device.trim(),sicon ) );
                        }
                    }
                    //--

                    //хэштеги
                    if( cuser.cc > 0 ) lst.add( new Item( Item.type_hashtag,"",String.valueOf( cuser.cc ),Item.fa_hashtag ) );
                }else
                {//фри
                    // Free-version visitors get this single notice row in place of all the detail
                    // rows.
                    lst.add( new Item( Item.type_free,title_free ) );
                }

                //если пользователь забанен, кнопка предлагает разбанить
                if( cuser.bBan )
                {
                    // Written here because the ban button's click handler reads tvBanText to
                    // decide between messages 3 and 4.
                    if( tvBanIco != null && tvBanText != null )
                    {
                        tvBanIco.setText( fa_thumbs_up );
                        tvBanText.setText( LocaleController.getString( "razbanity",R.string.razbanity ) );
                    }
                }else
                {//пользователь не забанен
                    if( tvBanIco != null && tvBanText != null )
                    {
                        tvBanIco.setText( fa_thumbs_down );
                        tvBanText.setText( LocaleController.getString( "zabanity",R.string.zabanity ) );
                    }
                }

                // Called after the ban label is written, so the list and the button change in the
                // same pass.
                notifyDataSetChanged();
            }

            /**
             * Joins the non-empty strings with ", ", for example ["a","","b"] gives "a, b"; a null
             * or empty array gives "".
             */
            private String getStr( MyJSONArray arr )
            {
                if( arr == null || arr.length() == 0 ) return "";

                StringBuilder sb = new StringBuilder();
                for( int i = 0; i < arr.length(); i++ )
                {
                    String ss = arr.Get_str( i );
                    if( ss.isEmpty() ) continue;
                    if( sb.length() > 0 ) sb.append( ", " );
                    sb.append( ss );
                }

                return sb.toString();
            }

            @Override
            public int getCount()
            {
                return items.size();
            }

            @Override
            public Item getItem( int i )
            {
                // Throws for an out-of-range index instead of returning null.
                return items.get( i );
            }

            @Override
            public long getItemId( int i )
            {
                return i;
            }

            @Override
            public int getItemViewType( int position )
            {
                // The view type is the item's type constant, so a recycled view is only handed to
                // a row of the same type.
                Item item = items.get( position );
                return item.type;
            }

            @Override
            public View getView( int position,View convertView,ViewGroup parent )
            {
                ViewHolder hold;

                Item item = getItem( position );
                // A new view is inflated by type: the divider layout, the single-text button
                // layout for types from 16 up, or the three-view detail row. The divider is
                // disabled and not clickable.
                if( convertView == null )
                {
                    if( item.type == Item.type_divider )
                    { //разделитель
                        convertView = mInflater.inflate( R.layout.user_info_divider,null );
                        convertView.setClickable( false );
                        convertView.setEnabled( false );
                    }else if( item.type >= Item.type_btn_loadhist )
                    {//сделано в один лайоут
                        convertView = mInflater.inflate( R.layout.user_info_btn,null );
                        hold = new ViewHolder( (TextView)convertView.findViewById( R.id.tv1 ) );
                        // The button layout has only tv1, so Set ignores the value and icon for
                        // these rows.
                        hold.Set( item.title,item.value,item.icon );
                        convertView.setTag( hold );
                    }else
                    {
                        convertView = mInflater.inflate( R.layout.user_info_row_new,null );
                        hold = new ViewHolder( (TextView)convertView.findViewById( R.id.tv1 )
                                , (TextView)convertView.findViewById( R.id.tv2 ), (TextView)convertView.findViewById( R.id.tvIcon ) );
                        hold.Set( item.title,item.value,item.icon );
                        convertView.setTag( hold );
                    }
                }else
                {
                    //проверим на тип лейаута
                    if( item.type == Item.type_divider )
                    {//разделитель
                    }else if( item.type >= Item.type_btn_loadhist )
                    {//кнопки
                        // A recycled view keeps its holder in the tag; the divider branch above
                        // has no holder and nothing to refresh.
                        hold = (ViewHolder)convertView.getTag();
                        hold.Set( item.title,item.value,item.icon );
                    }else
                    {//мелка инфо
                        hold = (ViewHolder)convertView.getTag();
                        hold.Set( item.title,item.value,item.icon );
                    }
                }

                return convertView;
            }

            /**
             * One list row. links is extracted from the value when the row is built and decides
             * which copy dialog a long press opens.
             */
            private class Item
            {
                private static final String fa_qcat = "{fa-question-circle}";

                private String title = null;
                private String value = null;
                private String url = null;
                private String icon = null;
                private boolean referrerClick = false;

                private List<String> links = new ArrayList<String>();

                private static final String fa_phone = "{fa-phone}";
                private static final String fa_email = "{fa-at}";
                private static final String fa_skype = "{fa-skype}";

                private static final String fa_ip = "{fa-wifi}";
                private static final String fa_last_site = "{fa-link}";
                private static final String fa_target = "{fa-crosshairs}";
                private static final String fa_referrer = "{fa-hand-o-right}";
                private static final String fa_custom_data = "{fa-ellipsis-h}";

                private static final String fa_brows_os = "{fa-compass}";
                private static final String fa_device_mobile = "{fa-mobile}";
                private static final String fa_device_tablet = "{fa-tablet}";
                private static final String fa_device_desktop = "{fa-desktop}";
                private static final String fa_hashtag = "{fa-hashtag}";

                private static final String fa_adress = "{fa-globe}";
                private static final String fa_vk = "{fa-vk}";

                /**
                 * Every constructor overwrites this default with its own type.
                 */
                public int type = type_phone;

                private static final int type_phone = 0;
                private static final int type_email = 1;
                private static final int type_last_site = 2;
                private static final int type_referrer = 3;
                private static final int type_target = 4;
                private static final int type_ip = 5;
                private static final int type_query = 7;//запрос
                private static final int type_referrer_basic = 8;
                private static final int type_category_q = 9;
                private static final int type_skype = 10;
                private static final int type_customdata = 11;
                private static final int type_address = 12;
                private static final int type_browser = 13;
                private static final int type_device = 14;
                private static final int type_hashtag = 15;

                /**
                 * Types from 16 up are drawn with the button layout and excluded from copying; the
                 * divider (20) falls in this range but getView handles it first.
                 */
                private static final int type_btn_loadhist = 16;//кнопка загрузить историю
                private static final int type_btn_banon = 17;//кнопка забанить
                private static final int type_btn_banoff = 18;//кнопка разбанить
                private static final int type_btn_switch = 19;//передать другому оператору
                private static final int type_divider = 20;//разделитель
                private static final int type_btn_edit = 21;
                private static final int type_btn_send_chat = 22;
                private static final int type_btn_cobrows = 23;
                private static final int type_free = 24;
                private static final int type_btn_visitedpages = 25;

                private static final int type_count_lim = 25;

                public Item( int _type )
                {
                    type = _type;
                }

                public Item( int _type,String snm )
                {
                    type = _type;
                    title = snm;
                }

                /**
                 * Used for the last-site and referrer rows, which keep a separate url next to the
                 * displayed value.
                 */
                public Item( int _type,String snm,String sval,String _surl,String _icon,
                              boolean _referrerClick )
                {
                    type = _type;
                    title = snm;
                    value = sval;
                    url = _surl;
                    icon = _icon;
                    referrerClick = _referrerClick;

                    // Links are taken from the value, not the url, so a referrer row's long-press
                    // choice depends on the short referrer text.
                    links = AndroidUtilities.getLinks( sval );
                }

                public Item( int _type,String snm,String sval,String _icon )
                {
                    type = _type;
                    title = snm;
                    value = sval;
                    icon = _icon;

                    links = AndroidUtilities.getLinks( sval );
                }

                public Item( int _type,String snm,String sval,String _icon,boolean _referrerClick )
                {
                    type = _type;
                    title = snm;
                    value = sval;
                    icon = _icon;
                    referrerClick = _referrerClick;

                    links = AndroidUtilities.getLinks( sval );
                }
            }
        }

        /**
         * Gives anonymous listeners a reference to the fragment, since this inside them is the
         * listener.
         */
        private UserInfo getInstance()
        {
            return this;
        }
    //============================================
}
