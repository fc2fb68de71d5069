/*
 * Hosts a three-tab pager of recent conversations, all online visitors and a search page, tied to
 * a tab strip found in the activity layout. Background tasks read the shared G.uiCollection,
 * always inside a lock on that object, and the network API. They then pass list snapshots back on
 * the UI thread through UpdateLast and UpdateAll into MyPagerAdapter. The adapter first writes
 * static fields on UsersLastFragment and UsersAllFragment, then refreshes whichever fragment
 * instance exists. Two handlers hold weak references to this fragment so child fragments can post
 * commands back to it.
 */
package com.garbenia.metalk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.StrGen;
import com.garbenia.metalk.core.db.UICollection.ChatOperator;
import com.garbenia.metalk.core.db.UICollection.Operator;
import com.garbenia.metalk.core.db.UICollection.Site;
import com.garbenia.metalk.core.db.UICollection.User;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.core.face.chat.users.AllUsersExpandableListAdapter;
import com.garbenia.metalk.core.face.chat.users.LastTalkExpandableListAdapter;
import com.garbenia.metalk.core.face.chat.users.OpersChatFragment;
import com.garbenia.metalk.core.face.chat.users.UsersAllFragment;
import com.garbenia.metalk.core.face.chat.users.UsersLastFragment;
import com.garbenia.metalk.core.face.chat.users.operschat.OpersChatAdapter;
import com.garbenia.metalk.core.face.chat.users.search.SearchFragment;
import com.garbenia.metalk.core.face.chat.users.struct.StructGetChatOpers;
import com.garbenia.metalk.core.face.chat.users.struct.StructGetContacts;
import com.garbenia.metalk.core.face.chat.users.struct.StructGetSelectMap;
import com.garbenia.metalk.core.query.API;
import com.garbenia.metalk.core.query.get.In;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Owns the pager adapter, the progress dialog and the one running all-users load; static flags
 * here outlive any single instance and are cleared through ResetStatic.
 */
public class Users extends Fragment {
	
    public static final String indicator_open = "{fa-light-angle-down}" ;
    public static final String indicator_close = "{fa-light-angle-right}" ;
	
    /**
     * Icon markup strings set as the text of each tab's label view.
     */
    private final String	fa_comments = "{fa-light-comments}" ;
    private final String	fa_search = "{fa-light-search}" ;
    private final String	fa_globe = "{fa-light-globe}" ;
    
	/**
	 * Text snapshots of the group conditions of both lists, taken in onStop; they stay null until
	 * the first stop.
	 */
	public	String			gcLast = null ;
	public	String			gcAll = null ;
	
    /**
     * Both handlers are created with the fragment and passed through the adapter into every list
     * fragment it creates.
     */
    final UsersHandler hUpdate = new UsersHandler(this) ;
    final LastAllHandler hLastAll = new LastAllHandler(this) ;
	
    PagerSlidingTabStrip tabs = null;
	ViewPager pager = null ;
    private MyPagerAdapter adapter = null ;
	private ShowAllUsers taskShowAllUsers = null ;
	private LayoutInflater mInflater = null ;
	static boolean bUpdateAll ;
	
	/**
	 * True while the all-users page (position 1) is selected; the page listener and ResetStatic
	 * set it.
	 */
	private static boolean bShowAll = false ;
	/**
	 * When true, starting a load shows the loading state on the all-users list; it is cleared only
	 * after a successful load is delivered.
	 */
	private static boolean bFirstShowAll = true ;
	
	private ProgressDialog dialog;
	
    /**
     * Message codes read by UsersHandler from msg.what.
     */
    public static final int cmd_task_show_all_users				= 1 ;
    public static final int cmd_update_all_users				= 2 ;
    public static final int cmd_update_all_users_search_hidekeyboard = 3 ;
    public static final int cmd_search_hidekeyboard = 4 ;
    
   /**
    * Badge view inside the first tab's layout, exposed so other code can show notification counts
    * on it.
    */
   public TextView tvTabNotif = null ;
	
	
	public Users() {
        super();
    }

    /**
     * Builds the tab views, makes sure the static list data is non-null so the fragments can
     * render before any load, recovers fragments the manager already holds, and connects pager and
     * tab strip.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mInflater = inflater ;
    	
    	View ls = inflater.inflate(R.layout.users, null);
    	
    	// The tab strip belongs to the activity layout rather than this view, so the fragment must
    	// be attached when this runs.
    	tabs = getActivity().findViewById(R.id.tabs);
    	pager = ls.findViewById(R.id.pager) ;
    	
    	
    	// The array order must match pager positions and getItem: 0 recent, 1 all, 2 search.
    	View[] TABS = { renderTabLast() , renderTabAll() , renderTabSearch() } ;
    	tvTabNotif = (TextView) TABS[0].findViewById(R.id.tvTabNotif) ;
    	
    	// Only missing lists are created, so data left in the static fields from an earlier
    	// instance is kept across recreation.
    	if(UsersLastFragment.items == null)
    		UsersLastFragment.items = new ArrayList<List<User>>() ;
    	if(UsersLastFragment.groups == null)
    		UsersLastFragment.groups = new ArrayList<Site>() ;
    	if(UsersLastFragment.onlineOpers == null)
    		UsersLastFragment.onlineOpers = new HashMap<String, List<Operator>>() ;
    	
    	if(UsersAllFragment.groups == null)
    		UsersAllFragment.groups = new ArrayList<Site>() ;
    	if(UsersAllFragment.items == null)
    		UsersAllFragment.items = new ArrayList<List<User>>() ;
    	
		//вытаскиваем уже созданные фрагменты
    	UsersLastFragment last 					= null ; 
        UsersAllFragment all 					= null ;
    	OpersChatFragment opers 				= null ;
        FragmentManager fragmentManager 		= getFragmentManager();
        final List<Fragment> fragments 			= fragmentManager.getFragments() ;
        
        // After recreation FragmentPagerAdapter reuses the fragments it already added instead of
        // calling getItem, so these instances must be handed to the adapter or updates would never
        // reach them. If one type appears twice, the last one found wins; types not found stay
        // null until getItem creates them.
        for (int i=0;i< fragments.size();i++) {
        	Fragment fr = fragments.get(i) ;
        	if(fr instanceof UsersAllFragment)
        	{
        		all = (UsersAllFragment) fr ;
        	}
        	else
        	if(fr instanceof UsersLastFragment)
        		last = (UsersLastFragment) fr ;
        	else
        	if(fr instanceof OpersChatFragment)
        		opers = (OpersChatFragment) fr ;
        }
        
        
    	adapter = new MyPagerAdapter(fragmentManager, TABS, last, all , hLastAll , opers , hUpdate );
    	// Marks the recent-conversations tab as selected for the first draw.
    	TABS[0].setSelected(true) ;
    	
		pager.setAdapter(adapter);
		
        tabs.setViewPager(pager);
        
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Each time the all-users page is selected a load is requested;
				// startTastShowAllUsers drops the request if a load is still running.
				if(position == 1)
				{
					startTastShowAllUsers() ;
					bShowAll = true ;
				}
				else
				{
					bShowAll = false ;
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {				
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		}) ;        
       
        Main.AddDrawLog("Users - onCreateView") ;
        return ls ;
    }

    /**
     * A cancelled AsyncTask never reaches onPostExecute, so the loading state is cleared here or
     * it would stay visible. List scroll positions and group conditions are saved each time the
     * fragment stops.
     */
    public void onStop() {
        super.onStop();
        
        if(null != taskShowAllUsers)
        {
        	taskShowAllUsers.cancel(true);
        	if(null != adapter)
        		adapter.LoadingUsersAll(false) ;
        }
        
        if(null != adapter)
        	adapter.SaveListPos() ;
        
            if(null != UsersAllFragment.groupsCondition)
            gcAll = UsersAllFragment.groupsCondition.toString() ;
            if(null != UsersLastFragment.groupsCondition)
            gcLast = UsersLastFragment.groupsCondition.toString() ;
    }
    
    
    /**
     * Keeps at most one load: a new task starts only when none exists or the previous one has
     * status FINISHED, whose name is the text "FINISHED"; a pending or running task makes the call
     * a no-op. It always sets bFirstShowAll first, so every load started here shows the loading
     * state.
     */
    private void startTastShowAllUsers()
    {
    	bFirstShowAll = true ;
    	
    	if(null == taskShowAllUsers)
    	{
    		startNewTask() ;
    	}
    	else
    	{
	    	if(taskShowAllUsers.getStatus().toString().equals("FINISHED"))
        	{
        		startNewTask() ;
        	}
    	}
    }
    
    /**
     * Does nothing before onCreateView has built the adapter, so no load starts without a list to
     * show it in.
     */
    private void startNewTask()
    {
    	if(null == adapter)
    		return ;
    	
    	if(bFirstShowAll)
    		adapter.LoadingUsersAll(true) ;
    	
    	taskShowAllUsers = new ShowAllUsers(this) ;
    	taskShowAllUsers.execute() ;
    }
	
	/**
	 * Only this tab view gets MATCH_PARENT layout params and keeps the layout's text size; the
	 * other two set 22sp.
	 */
	private View renderTabLast() {		
		
		View result = mInflater.inflate(R.layout.tab_badge, null);
		TextView tvFont = result.findViewById(R.id.tab_text);
		result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) ;
		tvFont.setTextColor(AndroidUtilities.getTabBadgeColor());
		tvFont.setText(fa_comments);
		
		return result;
    }
    
    private View renderTabAll() {		
		
		View result = mInflater.inflate(R.layout.tab_badge, null);
		TextView tvFont = result.findViewById(R.id.tab_text);
		tvFont.setText(fa_globe);
		tvFont.setTextColor(AndroidUtilities.getTabBadgeColor());
		// Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the icon is 22 scaled pixels.
		tvFont.setTextSize(2, 22);
		
		return result;
    }
    
    private View renderTabSearch() {
		View result = mInflater.inflate(R.layout.tab_badge, null);
		TextView tvFont = result.findViewById(R.id.tab_text);
		tvFont.setText(fa_search);
		tvFont.setTextColor(AndroidUtilities.getTabBadgeColor());
		tvFont.setTextSize(2, 22);
		return result;
    }

	/**
	 * Highlights the user in both lists, or stores the name for a list whose fragment does not
	 * exist yet (see MyPagerAdapter.SelectRow).
	 */
	public void SelectRow(String username) 
	{
		adapter.SelectRow(username) ;
	}	

	/**
	 * Quietly ignored before the view exists or when no result was produced.
	 */
	public void UpdateChatOpers(StructGetChatOpers rContacts) 
	{
		if(null == adapter) return ;
		if(null == rContacts) return ;
		adapter.UpdateChatOpers (rContacts.sites , rContacts.chatOpers);
	}
	
	/**
	 * Logs the site and user counts, or "null", before forwarding; nothing is forwarded until the
	 * adapter exists.
	 */
	public void UpdateLast(List<Site> groups, List<List<User>> items ,
	        Map<String, Integer[]> selectInAll, Map<String, List<Operator>> onlineOpers) 
	{
		Main.AddDrawLog("UpdateLast - 1") ;
		if(null == adapter)return ;
		Main.AddDrawLog("UpdateLast - 2") ;
		Main.AddDrawLog("UpdateLast - sites = "+(null != groups ? groups.size() : "null")) ;
		Main.AddDrawLog("UpdateLast - users = "+(null != items ? items.size() : "null")) ;
		adapter.UpdateLast (groups, items , selectInAll , onlineOpers);
	}

	public void UpdateAll(List<Site> groups, List<List<User>> items ,
		 Map<String, Integer[]> selectInLast, Map<String, List<Operator>> onlineOpers) 
	{
		if(null == adapter) 
			return ;
		adapter.UpdateAll (groups, items , selectInLast , onlineOpers);
	}

	/**
	 * Rebuilds both lists from the in-memory collection with no delay and no network call.
	 */
	public void UpdateAllForce()
	{
		new UpdateUserAll(this,false).execute() ;
	}
	
	public void ExpandCollapasAll(int group) 
	{
		if( null == adapter || null == adapter.all )
			return ;
		
		adapter.all.ExpandCollapseGroup(group) ;
	}
	
	public void Update() 
	{
		if(null == adapter)
			return ;
		
		adapter.Update() ;
	}
	
	/**
	 * Both lists receive the same online-operators map from one snapshot.
	 */
	public void Update(In.Params param) 
	{
		UpdateLast(param.lGroupsLast , param.lUsersLast , param.mSeletMapLast , param.mOnlineOpers) ;
		UpdateAll(param.lGroupsAll , param.lUsersAll , param.mSelectMapAll , param.mOnlineOpers) ;
	}

	/**
	 * Confirmation dialog for closing the chats in p_off_u; only the positive button acts. It
	 * shows the progress dialog and removes the users in bulk (UnsubUser type 1), reading each
	 * entry's element 0 as a username.
	 */
	public void ShowMenuLastUsers(final Context con ,String siteDomain, final List<Object[]> p_off_u, final String operJid, final String siteId) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(con) ;
		builder
		.setTitle(siteDomain)//title
		.setMessage(LocaleController.getString("vy_hotite_zakryty_vse_chaty_s_posetitelyami_kotorye_ushli_s_vashego_sayta", R.string.vy_hotite_zakryty_vse_chaty_s_posetitelyami_kotorye_ushli_s_vashego_sayta))//body
		.setCancelable(false)
		.setNegativeButton(LocaleController.getString("net", R.string.net),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
			dialog.cancel();
			}
		})
		.setPositiveButton(LocaleController.getString("da", R.string.da),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				showPrcessDialog() ;
				new UnsubUser(getInstance(),p_off_u).execute() ;
			dialog.cancel();
			}
		});
		try
		{
			AlertDialog alert11 = builder.create();
			alert11.show();
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Wraps each non-empty name in a one-element array, the format UnsubUser expects. For example
	 * ["a", "", "b"] becomes [{a}, {b}]; null or empty input starts nothing. No progress dialog is
	 * shown here, and the later hide call does nothing if none exists.
	 */
	public void RemoveUsers(List<String> listRemove)
	{
		if(null == listRemove || listRemove.size() == 0)
			return ;
		
		List<Object[]> p_off_u = new ArrayList<Object[]>() ;
		for(String un : listRemove)
		{
			if(un.isEmpty())
				continue ;
			
			p_off_u.add(new Object[]{un}) ;
		}
		
		new UnsubUser(getInstance(),p_off_u).execute() ;
	}
	
 	/**
 	 * One-item menu; any click adds the user to the hidden list in Config and rebuilds both lists
 	 * straight away, so the hidden user drops out.
 	 */
 	public  void ShowMenuOnlineUser(final User user) 
	{
		final Context context = getContext() ;		
		AlertDialog.Builder builder = new AlertDialog.Builder(context) ;
		 
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1) ;
		arrayAdapter.add(LocaleController.getString("skryt_chat", R.string.skryt_chat)) ;
		builder.setTitle(user.displayDescr);//title
		 
		DialogInterface.OnClickListener adapterListener = new DialogInterface.OnClickListener() {
		 
			public void onClick(DialogInterface dialog, int item) 
			{
				Config.getInstance().AddHiddenUser(user);
				new UpdateUserAll(getInstance(),false).execute() ;
			}
		};
		builder.setAdapter(arrayAdapter, adapterListener);
		builder.show();
	}
 	
 	/**
 	 * Creates the dialog once and reuses it afterwards; without an attached activity it shows
 	 * nothing.
 	 */
 	private void showPrcessDialog() 
 	{
	 	FragmentActivity activity = getActivity() ;
	 	if(null == activity) return ;
	 	
		if(null == dialog)		
			dialog = ProgressDialog.show(activity, "", 
	                StrGen.G(LocaleController.getString("podoghdite", R.string.podoghdite),"..."), true);
		else
			dialog.show();
	}
	
 	/**
 	 * Uses hide rather than dismiss so the same dialog can be shown again; onDestroy dismisses it
 	 * for good.
 	 */
 	private void hideProcessDialog() 
 	{
		if(null != dialog)		
			dialog.hide();
	}

 	@Override
 	public void onDestroy() 
 	{
 		// Dismissing before the fragment goes away and dropping the reference lets the next
 		// instance create a fresh dialog.
 		if(null != dialog)
 		{
 			dialog.dismiss();
 			dialog = null ;
 		}
 		super.onDestroy();
 	}

 	/**
 	 * Clears static state on the three list fragments and the flags here, so the next instance
 	 * starts as if new.
 	 */
 	public static void ResetStatic()
 	{
 		bFirstShowAll = true ;
 		MyPagerAdapter.ResetStatic() ;
 	}
	
    /**
     * The weak reference lets messages still queued after the fragment is gone be dropped instead
     * of keeping it alive. The two update codes rebuild the lists; the two hide-keyboard codes
     * also close the search page's keyboard when that page has been created.
     */
    public static class UsersHandler extends Handler {

   		private final WeakReference<Users> mFrag;

   		private UsersHandler(Users frag) {
   			mFrag = new WeakReference<Users>(frag);
   		}

   		@Override
   		public void handleMessage(Message msg) {
   			Users frag = mFrag.get() ;
   			if(frag == null) return ;
   			
   			if(msg.what == cmd_task_show_all_users)
   			{
   				frag.startTastShowAllUsers() ;
   			}	
   			else   			
   			if(msg.what == cmd_update_all_users)
   			{ 
   				Main.AddDrawLog("UpdateAllForce - 2") ;
   				frag.UpdateAllForce() ;
   			}	
   			else 
   			if(msg.what == cmd_update_all_users_search_hidekeyboard)
   			{  
   				Main.AddDrawLog("UpdateAllForce - 3") ;
   				frag.UpdateAllForce() ;
   				if(null != frag.adapter)
   					if(null != frag.adapter.search)
   						frag.adapter.search.HideSoftKeyboard() ;
   			}	
   			else 
   			if(msg.what == cmd_search_hidekeyboard)
   			{   				
   				if(null != frag.adapter)
   					if(null != frag.adapter.search)
   						frag.adapter.search.HideSoftKeyboard() ;
   			}	
   		}
    }	
    
   	/**
   	 * Posted by the list fragments: what 0 selects a row in the all-users list and 1 in the recent
   	 * list, with arg1 as group index and arg2 as child index; 2 refreshes both lists; other codes
   	 * are ignored.
   	 */
   	private static class LastAllHandler extends Handler {

   		private final WeakReference<Users> mFrag;

   		private LastAllHandler(Users frag) {
   			mFrag = new WeakReference<Users>(frag);
   		}

   		@Override
   		public void handleMessage(Message msg) 
   		{
   			Users frag = mFrag.get() ;  
   			if(frag == null) return ;
   			
   			switch (msg.what) {
 	   			case	0			:{
 	   									frag.adapter.SelectAllRow (msg.arg1 , msg.arg2) ;
 	   								}break ;
 	   			case	1 			:{
 	   									frag.adapter.SelectLastRow(msg.arg1 , msg.arg2) ;
 	   								}break ;
 	   			case 	2			:{
				   						frag.adapter.Update();
 	   								 }break ;
 	   			default					:return ;
   			}
   		}
   	}
   	
   	/**
   	 * Removes visitors in one of two modes: type 0 for a single username, type 1 for a list of
   	 * one-element arrays. The server is asked to unsubscribe only when the collection returns
   	 * login data, but local records are deleted either way. A fresh snapshot of both lists is then
   	 * built for the UI.
   	 */
   	private static class UnsubUser extends AsyncTask<Object, Void, In.Params> 
 	{
     	private final WeakReference<Users> mFrag;  
     	private int type ;
     	private String p_username ;
 		private List<Object[]> p_off_u ;
     	private String[] d_uns;
     	private String selectUser;
     	private boolean closeChat;
     
   	 private UnsubUser(Users frag,String p_un) 
   	 {
   			mFrag = new WeakReference<Users>(frag);
   			type = 0;
   			p_username = p_un ;
	   		// For a single user the open chat is closed only when it belongs to that user; this is
	   		// decided when the task is created.
	   		closeChat = Chat.curUser!=null&&(p_un!=null&&p_un.equals(Chat.curUser.username)) ;
   			selectUser = "";
   	 }
   	 
   	 private UnsubUser(Users frag,List<Object[]> p_off_u) 
   	 {
	   			mFrag = new WeakReference<Users>(frag);
	   			type = 1;
	   			this.p_off_u = p_off_u ;
	   			// The user whose chat is open is captured now, so the background loop can tell
	   			// whether it is removing that user.
	   			selectUser = Chat.curUser!=null?Chat.curUser.username:null;   					
	   			closeChat = false ;
  	}

   	    @Override
   	    protected In.Params doInBackground(Object... unused) 
   	    {
   	    	if(type == 0)
   	    	{
   		    	String[] d = null ;
   					synchronized (G.uiCollection) {	
   						d = G.uiCollection.GetLoginPass();
   					}	   		 
   		    	
				MyJSONArray a = MyJSONArray.create();
				if(null != a)
				{
		    	  	// The local record is deleted even if the JSON array could not be created or
		    	  	// no login data exists.
		    	  	a.put(p_username) ;
		    	  	if(null != d)
		    	  		API.UnsubscribeFromUsers(a) ; 
				}
				synchronized (G.uiCollection) {
					G.uiCollection.Delete(p_username);
				}
   	    	}
   	    	else //type == 1
   	    	{
   	    		// Removed names in input order; onPostExecute passes them on as an array.
   	    		d_uns = new String[p_off_u.size()] ;   	    		
   	    		int i = 0 ;
   	    		MyJSONArray a = MyJSONArray.create();
   	    		for(Object[] o : p_off_u) 
   	    		{
   	    			String un = o[0].toString() ;
   	    			d_uns[i++] = un ;
   	    			a.put(un) ;
	  					synchronized (G.uiCollection) {	
	  						G.uiCollection.Delete(un) ;
	  					}	   		
		  			// closeChat becomes true when any removed name matches the chat that was open
		  			// at creation.
		  			if(un.equals(selectUser))
		  				closeChat = true ;	  			
   	    		}
   			  	// With an empty input list no unsubscribe request is sent.
   			  	if(a.length() > 0)
   			  	{
   			  		String[] d = null ;
   			  		synchronized (G.uiCollection) {
   			  			d = G.uiCollection.GetLoginPass();
   			  		}
   			  		if(null != d)
   				  		API.UnsubscribeFromUsers(a) ; 
   			  	}
   	    	}

	  		// The contacts and the select maps are read under one lock, so they describe the same
	  		// state. If either is missing the task returns null: the lists are not updated but the
	  		// progress dialog is still hidden.
	  		synchronized (G.uiCollection) {
	  			StructGetContacts rSeg = G.uiCollection.GetContacts() ;
					if(null != rSeg)
	      			{	
	      				StructGetSelectMap rSelectMap = null ;
	      				rSelectMap = G.uiCollection.GetSelectMap(rSeg.lGroupsLast,  rSeg.lUsersLast , 
	      							rSeg.lGroupsAll,  rSeg.lUsersAll);    
	      				if(null != rSelectMap)
	      				{
	                  		In.Params params = new In.Params();	
	                  		params.lGroupsLast = rSeg.lGroupsLast ;
	                  		params.lUsersLast = rSeg.lUsersLast ;
	                  		params.mSeletMapLast = rSelectMap.res1 ;
	                  		params.lGroupsAll = rSeg.lGroupsAll ;
	                  		params.lUsersAll = rSeg.lUsersAll ;
	                  		params.mSelectMapAll = rSelectMap.res2 ;
	      					
	                  		params.mOnlineOpers = G.uiCollection.GetOnlineOpersOnSite() ;
	                  		return params ;
	      				}
	      			}  			
	  		}	  
	  		
	 		return null;
   	    }

     	@Override
   	    protected void onPostExecute(In.Params param) 
     	{
   			Users frag = mFrag.get() ;
   			if(null == frag) return ;
   			
   			// For type 1, closeChat can only be true when selectUser matched a name, so the extra
   			// check only guards the case where no chat was open.
   			if(closeChat && (type == 0 || (null != selectUser && !selectUser.isEmpty())))
  	   		{
  	   			Main.HideChat() ;  	   			
  	   		} 
   			
	         	if(null != param)
	        	{
				  	frag.Update(param) ;
					// Gets a single String for type 0 and a String[] for type 1.
					Main.hCmd(10,type == 0  ? p_username : d_uns);	
	        	}
		  	frag.hideProcessDialog() ;
   	 	}
 	}

	/**
	 * Loads online visitors from the API. The response must have code "1" and a "sites" object
	 * mapping each site key to an object of user objects. These are flattened into a list and a
	 * map keyed by username; entries that do not parse are skipped, and a duplicate username keeps
	 * both list entries but only the last map entry.
	 */
	private static class ShowAllUsers extends AsyncTask<Void, Void, Boolean> 
	{

    	private final WeakReference<Users> mFrag;    	
    	private List<Site> rLastSites ;
    	private List<List<User>> rLastUsers ; 		
 		private Map<String, Integer[]> rSelectLast ; 
    	private List<Site> rAllSites ;
    	private List<List<User>> rAllUsers ; 		
 		private Map<String, Integer[]> rSelectAll ; 
 		private Map<String, List<Operator>> rOnlineOpers ;
    	
    	private ShowAllUsers(Users frag) 
    	{
   			mFrag = new WeakReference<Users>(frag);
   	    }
    	
		@Override
		protected Boolean doInBackground(Void... params) {
			MyJSONObject p_js = API.LoadOnlineUsers() ;
			// Any failure returns null, which onPostExecute turns into just clearing the loading
			// state.
			if(null == p_js || !p_js.Get_str("code").equals("1")) 
				return null ;
			
			MyJSONObject p_sites_u = p_js.Get_obj("sites") ;
			if(null == p_sites_u) return null ; 
			
			Iterator<String> itSites = p_sites_u.keys() ;
			List<User> allUsers = new ArrayList<User>();
			Map<String,User> mAllUsers = new HashMap<String, User>();
			// For example sites {s1:{k1:u1,k2:u2}, s2:{k3:u3}} gives allUsers [u1,u2,u3] in key
			// iteration order.
			while(itSites.hasNext())
			{
				String site_hash = itSites.next() ;
				MyJSONObject p_o = p_sites_u.Get_obj(site_hash) ;
				if(null == p_o) continue ;
				Iterator<String> itUsers = p_o.keys() ;
				while(itUsers.hasNext())
				{
					String locHash = itUsers.next() ;
					MyJSONObject u = p_o.Get_obj(locHash) ;
					User user = User.create(u);
					if(null != user)
					{
						allUsers.add(user) ;
						mAllUsers.put(user.username, user) ;
					}
				}
			}
			
			StructGetContacts rSeg = null ;
			StructGetSelectMap rSelectMap = null ;
			// The collection is updated and the snapshot taken in one locked block, so the lists
			// match the data just stored.
			synchronized (G.uiCollection) {	
				G.uiCollection.UpdateUsersAll(allUsers , mAllUsers) ;
				G.uiCollection.UpdateOfflineUsers();
				rSeg = G.uiCollection.GetContacts();
				if(null != rSeg)
				{	
					rSelectMap = G.uiCollection.GetSelectMap(rSeg.lGroupsLast,  rSeg.lUsersLast , 
							rSeg.lGroupsAll,  rSeg.lUsersAll);    
				}		
			}
			
			// Cancellation is checked only after the collection has changed, so the stored data
			// stays and only delivery to the UI is skipped.
			if(isCancelled()) return null ;
			
			if(null != rSeg && null != rSelectMap)
			{	
		    	rLastSites 					= rSeg.lGroupsLast ;
		    	rLastUsers 					= rSeg.lUsersLast ; 		
		 		rSelectLast 				= rSelectMap.res1 ; 
		    	rAllSites 					= rSeg.lGroupsAll ;
		    	rAllUsers 					= rSeg.lUsersAll ; 		
		 		rSelectAll 					= rSelectMap.res2 ; 
		 		synchronized (G.uiCollection) {
		 			rOnlineOpers = G.uiCollection.GetOnlineOpersOnSite() ;
		 		}	
		 		return true ;
			}
			else
			{
				return null ;
			}
		}
		 
		 @Override
		 protected void onPostExecute(Boolean b) 
		 {	 
			 Users frag = mFrag.get() ;
			 if(null == frag) return ;
			 
			 if(null == frag.adapter) return ;
			 
			 if(null == b)
			 {
			 	frag.adapter.LoadingUsersAll(false);
			 	return ;
			 }
			 
			 // The results are not pushed if the task was cancelled after doInBackground returned.
			 if(isCancelled()) return ;
			 
			 bFirstShowAll = false;
			 frag.adapter.UpdateLast(rLastSites, rLastUsers , rSelectLast ,rOnlineOpers ) ; 
			 frag.adapter.UpdateAll(rAllSites, rAllUsers , rSelectAll ,rOnlineOpers ) ;  	
			
			 frag.adapter.LoadingUsersAll(false);	 
		 }		 
	}

	/**
	 * Provides the three page fragments and their tab views and keeps references to the live
	 * fragments for forwarding updates. Static data is written before any fragment is touched, so
	 * a fragment created later still starts with current lists.
	 */
	public static class MyPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.ViewTabProvider {
		
		private View[] TABS ;
		
    	private UsersLastFragment last ;
        private UsersAllFragment all ;
        OpersChatFragment opers ;
     	private SearchFragment search = null ;
        
        private Handler hLastAll = null ;
        private UsersHandler hUpdateUsers ;

	 private MyPagerAdapter(FragmentManager fm, View[] TABS,
	        		UsersLastFragment last , UsersAllFragment all , Handler hLastAll,
	        		OpersChatFragment opers, UsersHandler hUpdateUsers) 
	 {
            super(fm);
            this.TABS=TABS;
            this.last=last;
            this.all=all;
            this.opers=opers ;
            this.hUpdateUsers=hUpdateUsers ;
            
            setHandlerLastAll(hLastAll) ;
        }
        
        /**
         * Always the number of tab views, three here.
         */
        @Override
        public int getCount() {
            return TABS.length;
        }

        /** 
		 * Возвращаем Fragment для вставки 
		 */  
        @Override  
        public Fragment getItem(int position) 
        {
        	if(position == 0)
        	{
	            last = new UsersLastFragment();
	            last.hLastAll = hLastAll ;
	            last.hUpdateUsers = hUpdateUsers ;
        	   	return last;        	
        	}
        	else
        	if(position == 1)
        	{ 
	            all = new UsersAllFragment() ;
	            all.hLastAll = hLastAll ;
	            all.hUpdateUsers = hUpdateUsers ;
	            return all;
        	}
        	else
        	{
        		search = new SearchFragment() ;    
        		return search ;
        	}
        }

		@Override
		public View getPageView(int position) {
			return TABS[position];
		}
		
		//----------------------------------------------------------------------------------
		
    	private void LoadingUsersAll(boolean bLoading) 
    	{
    		if(null != all)
    			all.Loading(bLoading) ;
    	}
    	

		/**
		 * Each list is handled on its own. A live fragment looks up the username and selects its
		 * group and child indexes if found; when the fragment does not exist yet, the name is
		 * stored in the static select_username of that list's adapter class.
		 */
		private void SelectRow(String user) 
		{
			if(null != last)
			{
				Object[] o = last.Get(user) ;				
				if(null != o)					
					last.Select((Integer)o[0],(Integer)o[1]) ;
			}
			else
	            LastTalkExpandableListAdapter.select_username = user ;
			
			if(null != all)
			{
				Object[] o = all.Get(user) ;				
				if(null != o)					
					all.Select((Integer)o[0],(Integer)o[1]) ;
			}
			else
			{
	            AllUsersExpandableListAdapter.select_username = user ;
			}
		}
		
		
    	/**
    	 * Data always goes into the statics, but the operator map is replaced only when it is
    	 * non-empty, so a null or empty map keeps the previous one. A live fragment still receives
    	 * the argument as given.
    	 */
    	private void UpdateLast(
    			List<Site> groups , List<List<User>> items ,	
    	        Map<String, Integer[]> selectInAll , Map<String, List<Operator>> onlineOpers	) 
    	{
    		UsersLastFragment.groups = groups ;
    		UsersLastFragment.items = items ;
    		UsersLastFragment.selectInAll = selectInAll ;
    		
    		Main.AddDrawLog("UpdateLast - 1") ;
    		if(null != onlineOpers && onlineOpers.size() > 0)
    		UsersLastFragment.onlineOpers = onlineOpers ;
    		
    		if(null == last) return ;
    		Main.AddDrawLog("UpdateLast - 2") ;
    	  	
    		last.Update(groups , items , onlineOpers);   	  	      	  	
    	}
    	private void SelectLastRow(int nGroup, int nPosition) 
    	{
    		if(null == last) return ;
    		last.Select(nGroup, nPosition);
    	}
    	private void SelectAllRow(int nGroup, int nPosition) 
    	{
    		if(null == all) return ;
    		all.Select(nGroup, nPosition);
    	}
    	

    	/**
    	 * Without a live operators fragment the data is handed to the static update method of
    	 * OpersChatAdapter.
    	 */
    	private void UpdateChatOpers(
    			List<Site> groups , List<List<ChatOperator>> items) 
    	{	
    		if(null != opers)
    			opers.Update(groups,items) ;
    		else
    		OpersChatAdapter.Update(groups, items) ;
    	}
    	
    	
    	/**
    	 * Same rules as UpdateLast, applied to the all-users list.
    	 */
    	private void UpdateAll(
    			List<Site> groups , List<List<User>> items ,	
    	        Map<String, Integer[]> selectInLast , Map<String, List<Operator>> onlineOpers	) 
    	{
    		UsersAllFragment.groups = groups ;
    		UsersAllFragment.items = items ;
    		UsersAllFragment.selectInLast = selectInLast ;
    		
    		if(null != onlineOpers && onlineOpers.size() > 0)
    		UsersAllFragment.onlineOpers = onlineOpers ;
    		
    		if(null == all) return ;
    		
    		all.Update(groups , items , onlineOpers);
    	}; 
    	
		/**
		 * Refreshes only when both list fragments exist; otherwise nothing happens.
		 */
		public void Update() 
		{
    		if(null == last || null == all) return ;
    		
    		last.Update();
    		all.Update();    	  	   		
		}
		
		private void SaveListPos() 
		{
    		if(null != last)
    		last.SavePosition();
    		
    		if(null != all)
    		all.SavePosition();
		}

		/**
		 * Static because it is called from Users.ResetStatic when no adapter may exist.
		 */
		private static void ResetStatic() {

		  	UsersLastFragment.ResetStatic() ;
		  	UsersAllFragment.ResetStatic() ;
		  	OpersChatFragment.ResetStatic() ;
		  	
		    bShowAll = false ;
		  	bUpdateAll = false ;
		}

		/**
		 * Also passes the handler to fragments recovered at construction, since getItem will not
		 * run for them to set it.
		 */
		private void setHandlerLastAll(Handler hLastAll) {
			this.hLastAll = hLastAll ;
			if(null != last)
				last.hLastAll = hLastAll ;
			if(null != all)
				all.hLastAll = hLastAll ;
		}
 	}

		/**
		 * One-item menu to close a single chat. A click shows the progress dialog and removes
		 * p_username (UnsubUser type 0).
		 */
		public void ShowMenuLastUsers(
			final Context con, final int groupPosition ,
			final int childPosition, final String operJid, final String p_username,
			String title, final int folder_id, final String off) 
		{		
			final Context context = con ;		
			AlertDialog.Builder builder = new AlertDialog.Builder(con) ;
			 
			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1) ;
			arrayAdapter.add(LocaleController.getString("zakryty_chat" , R.string.zakryty_chat)) ;
			builder.setTitle(title);//title
			 
			DialogInterface.OnClickListener adapterListener = new DialogInterface.OnClickListener() {
			 
				public void onClick(DialogInterface dialog, int item) 
				{
					showPrcessDialog() ;
					new UnsubUser(getInstance(),p_username).execute() ;
				}
			};
			builder.setAdapter(arrayAdapter, adapterListener);
			builder.show();
		}
		
		/**
		 * Inside the anonymous listeners "this" is the listener, so this method supplies the
		 * fragment to the tasks.
		 */
		private Users getInstance()
		{
			return this;
		}	
    
    /**
     * Rebuilds both lists from the in-memory collection. It can wait 2 seconds first; an interrupt
     * during the wait is ignored. Both callers in this class pass false, so they get no delay.
     */
    private static class UpdateUserAll extends AsyncTask<Object, Void, In.Params> 
  	  {    	 
      	private final WeakReference<Users> mFrag;
	  	private boolean delay = true ;
	  	
      	 private UpdateUserAll(Users frag,boolean delay) 
      	 {
      		 mFrag = new WeakReference<Users>(frag);
      		 this.delay = delay ;
      	 }
      	 
		@Override		
      	protected In.Params doInBackground(Object... v) {
      	 
      		if(delay)
				try {
					Thread.sleep(2000);
				} catch (Exception e) {}
      		 
  	    // Any missing piece of the snapshot returns null, which onPostExecute treats as nothing to
  	    // update.
  	    synchronized (G.uiCollection) {
  			
  			StructGetContacts rSeg = G.uiCollection.GetContacts();
      		if(null != rSeg)
      		{	
      			StructGetSelectMap rSelectMap = null ;
      			rSelectMap = G.uiCollection.GetSelectMap(rSeg.lGroupsLast,  rSeg.lUsersLast , 
      							rSeg.lGroupsAll,  rSeg.lUsersAll);    
      			
      			if(null != rSelectMap)
                  {
                		In.Params params = new In.Params();	
                		params.lGroupsLast = rSeg.lGroupsLast ;
                		params.lUsersLast = rSeg.lUsersLast ;
                		params.mSeletMapLast = rSelectMap.res1 ;
                		params.lGroupsAll = rSeg.lGroupsAll ;
                		params.lUsersAll = rSeg.lUsersAll ;
                		params.mSelectMapAll = rSelectMap.res2 ;
                		
                		params.mOnlineOpers = G.uiCollection.GetOnlineOpersOnSite() ;
                		return params ;
                  }
      			else
      				return null ;
      		}
      		else
      			return null ; 
  	    }
      	} 
		@Override	
      	protected void onPostExecute(In.Params param) {

	    	Users frag = mFrag.get() ;
	    	if(null == frag) return ;
	    	
			// With no snapshot, or when the fragment is gone, the lists keep their current
			// content.
			if(null == param)
			{
				return ;
			}
			
           	frag.UpdateLast(param.lGroupsLast , param.lUsersLast , param.mSeletMapLast , param.mOnlineOpers) ;
           	frag.UpdateAll(param.lGroupsAll , param.lUsersAll , param.mSelectMapAll , param.mOnlineOpers) ;
      	}
      }

  }
