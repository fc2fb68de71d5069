package com.garbenia.metalk.core.db;
import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.db.uicollection.struct.StructGetSiteMap;
import com.garbenia.metalk.core.db.uicollection.tabs.Tab;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UICollection
{
	/**
	 * Every Site constructor that passes its id and domain checks adds an entry here, keyed by
	 * site id. A later site with the same id replaces the earlier entry. Nothing in this class
	 * removes entries, so sites that GetSitesMap drops for lack of operators stay here.
	 */
	public static final Map<String, MyJSONObject> sitesClientDataKeys = new HashMap<String, MyJSONObject>();

	public static class Site
	{
		public String sId;
		public String sDomain;
		MyJSONObject clientDataKeys = null;
		public int iUserCount = 0;
		boolean bFree = false;
		int weight = 0;
		int crmManualExport = 0;
		boolean bInit       = true;

		public static Site create(MyJSONObject jsonobj)
		{
			if( jsonobj == null || jsonobj.length() == 0 )
				return null;
			Site site = new Site(jsonobj);
			if( !site.bInit )
				return null;
			return site;
		}

		public static Site create(String sId, String sDomain,  MyJSONObject clientDataKeys, boolean bFree, int weight, int crmManualExport)
		{
			Site site = new Site(sId, sDomain, clientDataKeys, bFree, weight, crmManualExport);
			if(!site.bInit)
				return null;
			return site;
		}

		public static Site create(Site src)
		{
			if( src == null )
				return null;
			Site site = new Site(src);
			if( !site.bInit )
				return null;
			return site;
		}

		public Site(String sId, String sDomain,  MyJSONObject clientDataKeys, boolean bFree, int weight, int crmManualExport)
		{
			if(sId == null || sId.isEmpty() || sDomain == null || sDomain.isEmpty())
			{
				bInit=false;
				return;
			}
			this.sId            = sId;
			this.sDomain        = sDomain;
			this.clientDataKeys = clientDataKeys;
			sitesClientDataKeys.put(this.sId, this.clientDataKeys);
			this.bFree          = bFree;
			this.weight         = weight;
			this.crmManualExport = crmManualExport;
		}

		public Site(Site src)
		{
			if(src==null)
			{
				bInit=false;
				return;
			}
			sId        = src.sId;
			sDomain    = src.sDomain;

			if(  sId == null || sId.isEmpty()
					|| sDomain == null || sDomain.isEmpty()
			)
			{
				bInit=false;
				return;
			}
			// The copy shares the same clientDataKeys object with src and registers it again under
			// the id.
			clientDataKeys    = src.clientDataKeys;
			sitesClientDataKeys.put(sId, clientDataKeys);
			// Only this constructor carries iUserCount over; the others leave it at 0.
			iUserCount        = src.iUserCount;
			bFree             = src.bFree;
			weight            = src.weight;
			crmManualExport   = src.crmManualExport;
		}

		/**
		 * Expects a non-null object, which create() checks first. The isEmpty calls rely on
		 * Get_str returning a non-null string for a missing key.
		 */
		public Site(MyJSONObject site_obj)
		{
			sId     = site_obj.Get_str("id");

			if( sId.isEmpty() )
			{
				bInit=false;
				return;
			}
			// "title" wins over "domain". Domain is read only when title is empty, and the site is
			// rejected when both are empty.
			sDomain = site_obj.Get_str("title");

			if( sDomain.isEmpty() )
				sDomain = site_obj.Get_str("domain");

			if( sDomain.isEmpty() )
			{
				bInit=false;
				return;
			}
			clientDataKeys = getClientDataKeys(site_obj);
			sitesClientDataKeys.put(sId, clientDataKeys);
			// Only the string "1" marks a site free; any other value or a missing key leaves it
			// false.
			bFree   = site_obj.Get_str("free").equals("1");
			weight  = site_obj.Get_int("weight", 0);
			MyJSONObject site_crm = site_obj.Get_obj("crm");
			crmManualExport = site_crm.Get_int("manualExport", 0);
		}

		private MyJSONObject getClientDataKeys(MyJSONObject site_obj)
		{
			if( site_obj == null )
				return null;
			MyJSONObject params = site_obj.Get_obj("params");
			if( params == null )
				return null;
			return params.Get_obj("clientDataKeys");
		}

		/**
		 * Builds lookup maps keyed by site id. Returns null when the input is null or empty, or
		 * when no site both parses and lists operators.
		 */
		public static StructGetSiteMap GetSitesMap(MyJSONObject jo_sites, String sMyOperJabber)
		{
			if( jo_sites == null || jo_sites.length() == 0 )
				return null;
			Map<String, Site>                                                sitesMap              = new HashMap<String, Site>();
			Map<String, List<String>>                                        sitesCategories       = new HashMap<String, List<String>>();
			Map<String, List<SiteOperator>>                                  sitesOperators        = new HashMap<String, List<SiteOperator>>();
			Map<String, List<Tab>>                                           sitesPaymentTabs      = new HashMap<String, List<Tab>>();
			Map<String,List<Tab>>                                            sitesFormTabs         = new HashMap<String, List<Tab>>();
			Map<String,List<Tab>>                                            sitesHtmlTabs         = new HashMap<String, List<Tab>>();
			Map<String, List<TemplCategory>>                                 sitesTemplsCateg      = new HashMap<String, List<TemplCategory>>();
			Map<String, Map<String, Map<String, List <Template>>> >          sitesTemplates        = new HashMap<String, Map<String, Map<String, List <Template> > > >();

			//Разбираем список сайтов
			Iterator<String> it_sites = jo_sites.keys();
			while (it_sites.hasNext())
			{
				String sCurJSONSiteName = it_sites.next();
				MyJSONObject site_obj = jo_sites.Get_obj(sCurJSONSiteName);
				Site site = create(site_obj);
				if(site==null)
					continue;
				//Обрабатываем только сайты с операторами
				MyJSONArray ja_oper = site_obj.Get_arr("operators");
				// A site with no operators array is left out of every map, sitesMap included.
				if(ja_oper==null || ja_oper.length() == 0)
					continue;
				List<SiteOperator> site_opers = new ArrayList<SiteOperator>();
				for( int oper_ind = 0 ; oper_ind < ja_oper.length() ; ++oper_ind )
				{
					MyJSONObject jo_oper = ja_oper.Get_jsonobj(oper_ind);
					if(jo_oper==null)
						continue;
					SiteOperator site_oper = SiteOperator.create(site.sId, jo_oper.Get_str("jabber"));
					// Our own jabber is skipped. A site whose only operator is us, e.g. operators
					// [me], still goes into sitesMap but gets no sitesOperators entry.
					if( site_oper != null && !site_oper.sJabber.equals(sMyOperJabber)) //Если оператор сайта добавлен и не мы сами
						site_opers.add(site_oper);
				}
				if( site_opers.size() > 0 )
					sitesOperators.put(site.sId, site_opers);

				//Список категорий вопросов
				MyJSONArray ja_questCategories = site_obj.Get_arr("questionCategories");
				// Empty names are dropped. The site gets a categories entry only when at least one
				// name remains.
				if(ja_questCategories != null && ja_questCategories.length()>0)
				{
					List<String> site_cat = new ArrayList<String>();
					for(int qc_ind = 0 ; qc_ind < ja_questCategories.length() ; ++qc_ind)
					{
						String sCategName = ja_questCategories.Get_str(qc_ind);
						if( !sCategName.isEmpty() )
							site_cat.add(sCategName);
					}
					if( site_cat.size() > 0 )
						sitesCategories.put(site.sId, site_cat);
				}
				//                                                 //Шаблоны
				MyJSONObject jsiteTpls = site_obj.Get_obj("messageTemplates");
				if( jsiteTpls != null && jsiteTpls.length() > 0)
				{
					List<TemplCategory> siteTemplCategs = TemplCategory.create(jsiteTpls.Get_obj("categories"));
					if(siteTemplCategs != null)
					{
						// Categories are sorted by name before Template.create reads them, so
						// templates are built against the sorted list.
						Collections.sort(siteTemplCategs, sortTemplsCategByName);
						Map<String, Map<String, List<Template>>>    sitetpl = Template.create(siteTemplCategs, jsiteTpls);
						// Categories are stored even when no templates come back, so
						// sitesTemplsCateg can hold a site that sitesTemplates lacks.
						sitesTemplsCateg.put(site.sId,siteTemplCategs);
						if( sitetpl != null     )
							sitesTemplates.put(site.sId, sitetpl);
					}
				}
				//                                                 //Табы
				MyJSONObject jsiteTabs = site_obj.Get_obj("tabs");
				// All three tab keys are set whenever the tabs object is non-empty. Each one holds
				// whatever Tab.Create returns for its array, even when that array is missing.
				if( jsiteTabs != null && jsiteTabs.length() > 0)
				{
					sitesPaymentTabs.put(site.sId, Tab.Create(jsiteTabs.Get_arr("payment"))  );
					sitesFormTabs   .put(site.sId, Tab.Create(jsiteTabs.Get_arr("form"))     );
					sitesHtmlTabs   .put(site.sId, Tab.Create(jsiteTabs.Get_arr("html"))     );
				}
				sitesMap.put(site.sId, site);
			}
			//                      //Очищаем все списки и возвращаем нулл если нет ни одного валидного сайта
			if(sitesMap.size() == 0)
			{
				sitesMap.clear();
				sitesCategories.clear();
				sitesOperators.clear();
				sitesTemplates.clear();
				sitesPaymentTabs.clear();
				sitesFormTabs.clear();
				sitesHtmlTabs.clear();
				return null;
			}

			return new StructGetSiteMap(sitesMap, sitesCategories, sitesOperators, sitesTemplates, sitesTemplsCateg, sitesPaymentTabs, sitesFormTabs, sitesHtmlTabs);
		}
	}

	/**
	 * An operator tied to a site. bInit starts true and any failed check clears it; the create
	 * methods then return null instead of the object.
	 */
	public static class SiteOperator
	{
		boolean bInit = true;
		String sSiteID;
		public String sJabber;

		public static SiteOperator create(String sSiteID, String sJabber)
		{
			SiteOperator so = new SiteOperator(sSiteID, sJabber);
			if(!so.bInit)
				return null;
			return so;
		}

		public static SiteOperator create(String sJabber)
		{
			SiteOperator so = new SiteOperator(sJabber);
			if(!so.bInit)
				return null;
			return so;
		}

		private SiteOperator(){}

		private SiteOperator(String sSiteID, String sJabber)
		{
			if(  sSiteID == null || sSiteID.isEmpty()
					|| sJabber == null || sJabber.isEmpty()
			)
			{
				bInit=false;
				return;
			}
			this.sSiteID = sSiteID;
			this.sJabber = sJabber;
		}

		private SiteOperator(String sJabber)
		{
			if(  sJabber == null || sJabber.isEmpty()
			)
			{
				bInit=false;
				return;
			}
			this.sJabber = sJabber;
		}

		private SiteOperator(SiteOperator src)
		{
			// src.Init() runs on the runtime type. Copying an Operator also demands a fio, and
			// copying an OperatorAuth also demands password, org and channel.
			if(src==null || !src.Init())
			{
				bInit=false;
				return;
			}
			sSiteID = src.sSiteID;
			sJabber = src.sJabber;
		}

		/**
		 * Needs only a jabber. sSiteID is optional because the one-argument constructor leaves it
		 * null.
		 */
		public boolean Init()
		{
			return (sJabber != null && !sJabber.isEmpty());
		}

	}//SiteOperator

	public static class Operator extends SiteOperator
	{
		/**
		 * Values for status. The "online" JSON field is read into it unchanged.
		 */
		public static final int status_invis  = -1;
		public static final int status_offline = 0;
		public static final int status_online  = 1;
		public static final int status_depart  = 2;
		public int status = status_offline;
		public String sFio;
		public String sAvatar=""; //Но мы убедимся, что null тут не будет
		boolean bCanForwardOnAllOperators;
		public boolean bCanViewTyping = true;


		public static Operator create(MyJSONObject jsonobj)
		{
			if( jsonobj == null || jsonobj.length() == 0 )
				return null;
			Operator o = new Operator(jsonobj);
			if(!o.bInit)
				return null;
			return o;
		}

		public static Operator create(String sFio, String sJabber, String sAvatar, boolean bCanForwardOnAllOperators, boolean bCanViewTyping, String sSiteID)
		{
			Operator o = new Operator(sFio, sJabber, sAvatar, bCanForwardOnAllOperators, bCanViewTyping, sSiteID);
			if(!o.bInit)
				return null;
			return o;
		}

		public static Operator create(String sFio, String sJabber, String sAvatar, boolean bCanForwardOnAllOperators, boolean bCanViewTyping, int status)
		{
			Operator o = new Operator(sFio, sJabber, sAvatar, bCanForwardOnAllOperators, bCanViewTyping, status);
			if(!o.bInit)
				return null;
			return o;
		}

		public static Operator create(String sJabber, int status)
		{
			if( sJabber == null || sJabber.isEmpty() )
				return null;
			Operator o = new Operator(sJabber, status);
			if(!o.bInit)
				return null;
			return o;
		}

		public Operator(){}

		/**
		 * create(MyJSONObject) checks for null before this runs. The jabber is passed up first and
		 * then read again by init.
		 */
		public Operator(MyJSONObject jsonobj)
		{
			super(jsonobj.Get_str("jabber"));
			init(jsonobj);
		}

		public Operator(Operator src)
		{
			super(src);
			if(!bInit)
				return;
			sFio             = src.sFio;
			sAvatar          = src.sAvatar;
			status           = src.status;
			bCanForwardOnAllOperators = src.bCanForwardOnAllOperators;
			bCanViewTyping            = src.bCanViewTyping;
		}

		public Operator(String sJabber, int status)
		{
			super(sJabber);
			this.status = status;
		}

		public Operator(String sSiteID, String sJabber)
		{
			super(sSiteID, sJabber);
		}

		public Operator(String sFio, String sJabber, String sAvatar, boolean bCanForwardOnAllOperators, boolean bCanViewTyping)
		{
			super(sJabber);
			init(sFio, sAvatar, bCanForwardOnAllOperators, bCanViewTyping);
		}

		public Operator(String sFio, String sJabber, String sAvatar, boolean bCanForwardOnAllOperators, boolean bCanViewTyping, String sSiteID)
		{
			super(sSiteID, sJabber);
			init(sFio, sAvatar, bCanForwardOnAllOperators, bCanViewTyping);
			// init runs first, and a failed fio check there has already cleared bInit. This check
			// only adds the site id rule.
			if( sSiteID == null || sSiteID.isEmpty() )
			{
				bInit = false;
				return;
			}
		}

		public Operator(String sFio, String sJabber, String sAvatar, boolean bCanForwardOnAllOperators, boolean bCanViewTyping, int status)
		{
			super(sJabber);
			init(sFio, sAvatar, bCanForwardOnAllOperators, bCanViewTyping);
			this.status = status;
		}

		public Operator(String sFio, String sJabber, String sAvatar, boolean bCanForwardOnAllOperators, boolean bCanViewTyping, String sSiteID, int status)
		{
			super(sJabber);
			init(sFio, sAvatar, bCanForwardOnAllOperators, bCanViewTyping);
			if( sSiteID == null || sSiteID.isEmpty() )
			{
				bInit = false;
				return;
			}
			this.status = status;
		}

		private void init(String sFio, String sAvatar, boolean bCanForwardOnAllOperators, boolean bCanViewTyping)
		{
			if( sFio == null || sFio.isEmpty() )
			{
				bInit = false;
				return;
			}
			this.sFio              = sFio;
			this.sAvatar           = sAvatar;
			if(this.sAvatar == null)
				this.sAvatar = "";
			this.bCanForwardOnAllOperators = bCanForwardOnAllOperators;
			this.bCanViewTyping            = bCanViewTyping;
		}

		private void init(MyJSONObject jsonobj)
		{
			if( jsonobj == null || jsonobj.length() == 0 )
			{
				bInit = false;
				return;
			}
			sFio = jsonobj.Get_str("fio");
			if( sFio.isEmpty() )
			{
				bInit = false;
				return;
			}
			sJabber = jsonobj.Get_str("jabber");
			if( sJabber.isEmpty() )
			{
				bInit = false;
				return;
			}
			sAvatar = jsonobj.Get_str("avatar");
			// The literal text "null" in avatar becomes an empty string.
			if( sAvatar.equals("null") )
				this.sAvatar = "";
			// Forwarding is on only for exactly 1; a missing key gives -1, which is false. Typing
			// view defaults to on, because a missing key gives 1.
			bCanForwardOnAllOperators = jsonobj.Get_int("canForwardOnAllOperators", -1) == 1;
			// A missing "online" key means offline.
			status                    = jsonobj.Get_int("online", status_offline);
			bCanViewTyping =  jsonobj.Get_int("canViewTyping", 1) == 1;
		}

		/**
		 * Entries are stored under the jabber read from inside each object, not under the outer
		 * key. Two entries with the same inner jabber keep whichever is read later.
		 */
		public static Map<String, Operator> GetOpersMap(MyJSONObject jSite, String sMeJabber)
		{
			Iterator<String> it_ok = jSite.keys();
			Map<String, Operator> opers = new HashMap<String, Operator>();
			boolean bMeFound = false;
			while (it_ok.hasNext()) //Разбираем список операторов
			{
				String sCurJSONOperKey = it_ok.next();

				// Our own entry is skipped but remembered, so a map holding only us comes back
				// empty rather than null.
				if(sCurJSONOperKey.equals(sMeJabber))
				{
					bMeFound = true;
					continue;
				}
				MyJSONObject joCurOper = jSite.Get_obj(sCurJSONOperKey);
				Operator o = create(joCurOper);
				if(o==null)
					continue;
				opers.put(o.sJabber, o);
			}//while (it_ok.hasNext())
			// Returns null only when no other operator parsed and our own key was absent. For
			// example, {me:{...}} gives an empty map and {} gives null.
			if(opers.size() == 0 && !bMeFound)
				return null;
			return opers;
		}

		@Override
		public boolean Init()
		{
			return (sJabber != null && !sJabber.isEmpty() && sFio != null && !sFio.isEmpty() );
		}

		/**
		 * Copies everything except sJabber and sSiteID, which stay as they were. newInfo must be
		 * non-null.
		 */
		public void Update(Operator newInfo)
		{
			this.sFio                      = newInfo.sFio;
			this.sAvatar                   = newInfo.sAvatar;
			this.status                    = newInfo.status;
			this.bCanForwardOnAllOperators = newInfo.bCanForwardOnAllOperators;
			this.bCanViewTyping            = newInfo.bCanViewTyping;
		}

		/**
		 * Every status except offline counts as online, so invisible (-1) and departed (2) both
		 * return true.
		 */
		boolean IsOnline()
		{
			return status != status_offline ? true : false;
		}
	}//Operator

	public static class OperatorAuth extends Operator
	{
		public String sJabberPassword;
		public String sOperatorChannel;
		public String sOperatorChannelGCM = "";
		public String sOrg;

		public  static OperatorAuth create(OperatorAuth src)
		{
			OperatorAuth oa = new OperatorAuth(src);
			if(!oa.bInit)
				return null;
			return oa;
		}

		public  static OperatorAuth create(Operator oper, String sJabberPassword, String sOperatorChannel, String sOrg, String sOperatorChannelGCM, int status)
		{
			OperatorAuth oa = new OperatorAuth(oper, sJabberPassword, sOperatorChannel, sOrg, sOperatorChannelGCM, status);
			if(!oa.bInit)
				return null;
			return oa;
		}

		public  static OperatorAuth create(MyJSONObject jo)
		{
			OperatorAuth o = new OperatorAuth(jo);
			if(!o.bInit)
				return null;
			return o;
		}

		public static OperatorAuth create(String sFio, String sJabber, String sJabberPassword, String sAvatar, boolean bCanForwardOnAllOperators, String sOperatorChannel, String sOrg, String sOperatorChannelGCM, int status, boolean bCanViewTyping)
		{
			OperatorAuth o = new OperatorAuth(sFio, sJabber, sJabberPassword, sAvatar, bCanForwardOnAllOperators, sOperatorChannel, sOrg, sOperatorChannelGCM, status, bCanViewTyping);
			if(!o.bInit)
				return null;
			return o;
		}

		/**
		 * Password and org are required here; channel values are stored as given.
		 */
		private OperatorAuth(String sFio, String sJabber, String sJabberPassword, String sAvatar, boolean bCanForwardOnAllOperators, String sOperatorChannel, String sOrg, String sOperatorChannelGCM, int status, boolean bCanViewTyping)
		{
			super(sFio, sJabber, sAvatar, bCanForwardOnAllOperators, bCanViewTyping);
			this.sJabberPassword   = sJabberPassword;
			this.sOrg              = sOrg;
			if(  sJabberPassword == null || sJabberPassword.isEmpty()
					|| sOrg == null || sOrg.isEmpty()
			)
			{
				bInit = false;
				return;
			}
			this.sOperatorChannel     = sOperatorChannel;
			this.sOperatorChannelGCM  = sOperatorChannelGCM;
			this.status               = status;
		}

		private OperatorAuth(OperatorAuth src)
		{
			super(src);
			if(!bInit)
				return;
			// super(src) has already run src.Init() on the runtime type; this repeats the full
			// OperatorAuth check.
			if(!src.Init())
			{
				bInit = false;
				return;
			}
			sJabberPassword   = src.sJabberPassword;
			sOperatorChannel  = src.sOperatorChannel;
			sOperatorChannelGCM = src.sOperatorChannelGCM;
			sOrg              = src.sOrg;
			status            = src.status;
		}//private OperatorAuth(OperatorAuth src)

		/**
		 * Unlike the string constructor, this one also requires a non-empty channel.
		 */
		private OperatorAuth(Operator oper, String sJabberPassword, String sOperatorChannel, String sOrg, String sOperatorChannelGCM, int status)
		{
			super(oper);
			if(!bInit)
				return;

			if(  sJabberPassword == null || sJabberPassword.isEmpty()
					|| sOrg == null || sOrg.isEmpty()
					|| sOperatorChannel == null || sOperatorChannel.isEmpty()
			)
			{
				bInit = false;
				return;
			}
			this.sJabberPassword   = sJabberPassword;
			this.sOperatorChannel  = sOperatorChannel;
			this.sOperatorChannelGCM  = sOperatorChannelGCM;
			this.sOrg              = sOrg;
			this.status            = status;
		}

		/**
		 * Fields are checked in the order channel, password, org, and the first empty one stops
		 * reading. An empty org is the exception: canViewTyping is still read after it.
		 */
		private OperatorAuth(MyJSONObject jo)
		{
			super(jo);
			if(!bInit)
				return;
			sOperatorChannel = jo.Get_str("operatorChannel");
			if(sOperatorChannel.isEmpty())
			{
				bInit=false;
				return;
			}
			sOperatorChannelGCM = jo.Get_str("operatorChannelGCM");
			sJabberPassword        = jo.Get_str("jabberPassword");
			if(sJabberPassword.isEmpty())
			{
				bInit=false;
				return;
			}
			sOrg = jo.Get_str("orgID");
			if(sOrg.isEmpty())
			{
				bInit=false;
			}
			bCanViewTyping = jo.Get_int("canViewTyping", 1) == 1;
		}//OperatorAuth   jo

		/**
		 * Adds password, org and channel to the fio and jabber that Operator.Init already
		 * requires.
		 */
		@Override
		public boolean Init()
		{
			return    super.Init()
					&& sJabberPassword  != null   && !sJabberPassword.isEmpty()
					&& sOrg != null && !sOrg.isEmpty()
					&& sOperatorChannel != null && !sOperatorChannel.isEmpty();
		}

	}//class OperatorAuth



}//class UICollection
