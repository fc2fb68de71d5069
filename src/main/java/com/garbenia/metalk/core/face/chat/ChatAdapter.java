/*
 * Feeds a PinnedSectionListView with chat rows: incoming and outgoing message bubbles, each with a
 * first and a follow-up variant, plus date separators that stay pinned and an empty row that sorts
 * last. Update replaces the content: it drops items whose message sid was already seen, sorts the
 * rest by GetSid and notifies the list. getView inflates or reuses a row for each item's type,
 * wraps its widgets in a ViewHolder, fills text, time, status icon and type label, then attaches
 * image thumbnails. Incoming rows drawn while their message is delivered are switched to read and
 * a receipt is sent through SendMessageStatus. A bubble tap reads the position tag on the view and
 * sends Main a dialog command chosen by message type and status.
 */
package com.garbenia.metalk.core.face.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hb.views.PinnedSectionListView;
import com.garbenia.metalk.App;
import com.garbenia.metalk.CheckLoadHistory;
import com.garbenia.metalk.Main;
import com.garbenia.metalk.R;
import com.garbenia.metalk.core.Avatar;
import com.garbenia.metalk.core.LinkEnabledTextView;
import com.garbenia.metalk.core.MessagesSender;
import com.garbenia.metalk.core.MySimpleDateFormat;
import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.icons.FontAwersome5LightIcons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;
import org.jsoup.Jsoup;

public class ChatAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter  {

    /**
     * Shared by all adapters. A link tap sets it false, so the bubble click that follows the same
     * tap is swallowed and the flag is set back to true.
     */
    private static boolean bHandleBubbleClick = true;

    /**
     * Caches a row's widgets with the item type and position. getView compares type with the new
     * item's type to decide whether a recycled row can be refilled. Fields stay null when the
     * row's layout lacks that widget.
     */
    public class ViewHolder {
	    public Item item = null;
	    int  type = 0;
	    int pos = 0;

	    LinearLayout llBubble = null;
	    ImageView ivOper = null;
	    public TextView tvOper = null;
	    public TextView tvTime = null;
	    public TextView tvStatus = null;
	    public TextView tvType = null;
	    public TextView tvDate = null;
	    public LinkEnabledTextView tvMessage = null;

	    /**
	     * Used for outgoing rows: avatar, operator name and status are present, tvText becomes
	     * tvType, and there is no date view.
	     */
	    private ViewHolder(int t, int p, ImageView ivUser, LinearLayout bubbleLayout,
		    LinkEnabledTextView tvMessage, TextView tvName, TextView tvTime, TextView tvStatus, TextView tvText)
	    {
		    init(t, p, ivUser, bubbleLayout, tvMessage, tvName, tvTime, tvStatus, tvText, null);
	    }

	    /**
	     * Built from a clicked bubble to pass to Main's dialogs. Every lookup is null-checked, so
	     * a view missing a widget still gives a holder with that field null.
	     */
	    private ViewHolder(int p, Item item, View view)
	    {
		    this.item = item;
		    init(item.type, p,
				    view.findViewById(R.id.ivUser) != null ? (ImageView) view.findViewById(R.id.ivUser) : null,
				    view.findViewById(R.id.llBubble) != null ? (LinearLayout) view.findViewById(R.id.llBubble) : null,
    (view.findViewById(R.id.tvMessage) != null ? (LinkEnabledTextView) view.findViewById(R.id.tvMessage) : null),
				    view.findViewById(R.id.tvOper) != null ? (TextView) view.findViewById(R.id.tvOper) : null,
				    view.findViewById(R.id.tvTime) != null ? (TextView) view.findViewById(R.id.tvTime) : null,
				    view.findViewById(R.id.tvStatus) != null ? (TextView) view.findViewById(R.id.tvStatus) : null,
				    view.findViewById(R.id.tvType) != null ? (TextView) view.findViewById(R.id.tvType) : null,
				    view.findViewById(R.id.tvDate) != null ? (TextView) view.findViewById(R.id.tvDate) : null);
	    }

	    private ViewHolder(int p, TextView tvDate)
	    {
		    super();
		    init(ChatAdapter.Item.type_sep_date, p, null, null, null, null, null, null, null, tvDate);
	    }

	    /**
	     * Used for every row that is not outgoing, and it records type_in whether the row is a
	     * first or a follow-up incoming message.
	     */
	    private ViewHolder(int p, LinearLayout llBubble, LinkEnabledTextView tvMessage, TextView tvTime, TextView tvText)
	    {
		    super();
		    init(ChatAdapter.Item.type_in, p, null, llBubble, tvMessage, null, tvTime, null, tvText, null);
	    }

	    private ViewHolder(int p)
	    {
		    super();
		    init(ChatAdapter.Item.type_emp_row, p, null, null, null, null, null, null, null, null);
	    }

	    /**
	     * The one place all fields are assigned; note the renames ivUser to ivOper, tvName to
	     * tvOper and tvText to tvType.
	     */
	    private void init(int t, int p,
	                      ImageView ivUser, LinearLayout llBubble,
	                      LinkEnabledTextView tvMessage, TextView tvName, TextView tvTime, TextView tvStatus, TextView tvText, TextView tvDate)
	    {
		    type = t;
		    pos = p;
		    ivOper = ivUser;
		    this.llBubble = llBubble;
		    this.tvMessage = tvMessage;
		    tvOper = tvName;
		    this.tvTime = tvTime;
		    this.tvStatus = tvStatus;
		    tvType = tvText;
		    this.tvDate = tvDate;
	    }

	    /**
	     * Fills an incoming row. The text goes through parseHtml before links are gathered.
	     * Callers pass an empty type when there is no message, which hides the label.
	     */
	    private void Set(int p, String sMsg, String time, String type)
	    {
		    pos = p;
		    tvMessage.gatherLinksForText(parseHtml(sMsg));
		    tvTime.setText(time);

		    if(!type.isEmpty()) {
			    tvType.setVisibility(View.VISIBLE);
			    tvType.setText(type);
		    } else tvType.setVisibility(View.GONE);
	    }

	    /**
	     * Fills an outgoing row. Only type_out shows the avatar and name. Follow-ups keep the
	     * avatar's space with INVISIBLE but drop the name with GONE, so follow-up bubbles line up
	     * under the first one.
	     */
	    private void Set(int t, int p, UICollection.Operator oper, String sMsg, String time, int status, String messageType)
	    {
		    pos = p;
		    if(t == ChatAdapter.Item.type_out)
		    {
			    ivOper.setVisibility(View.VISIBLE);
			    tvOper.setVisibility(View.VISIBLE);
		    } else
		    {
			    ivOper.setVisibility(View.INVISIBLE);
			    tvOper.setVisibility(View.GONE);
		    }
		    Avatar.Set(oper, ivOper);

		    tvMessage.gatherLinksForText(parseHtml(sMsg));
		    if(oper != null) tvOper.setText(oper.sFio);
		    tvTime.setText(time);
            // Error status turns the status text (and further down the type label) the status_exit
            // colour; all other statuses use the normal bubble text colour.
            if (status == UICollection.Message.status_error)
            {
                tvStatus.setTextColor(App.applicationContext.getResources().getColor(R.color.status_exit));
            }
            else
            {
                tvStatus.setTextColor(App.applicationContext.getResources().getColor(R.color.out_bubble_text));
            }
		    // Picks an icon and size for each raw status code 0 to 4; any other code clears and
		    // hides the status view.
		    switch(status)
            {
                case 0:
                    tvStatus.setText(String.format("{%s}", FontAwersome5LightIcons.fa_light_check.key()));
                    tvStatus.setTextSize(18);
                    tvStatus.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    tvStatus.setText(String.format("{%s}", FontAwersome5LightIcons.fa_light_check_double.key()));
                    tvStatus.setTextSize(18);
                    tvStatus.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    tvStatus.setText(String.format("{%s}", FontAwersome5LightIcons.fa_light_clock_o.key()));
                    tvStatus.setTextSize(16);
                    tvStatus.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    tvStatus.setText(String.format("{%s}", FontAwersome5LightIcons.fa_light_exclamation_circle.key()));
                    tvStatus.setTextSize(16);
                    tvStatus.setVisibility(View.VISIBLE);
                    break;
				case 4:
					tvStatus.setText(String.format("{%s}", FontAwersome5LightIcons.fa_light_cloud_upload.key()));
					tvStatus.setTextSize(20);
					tvStatus.setVisibility(View.VISIBLE);
					break;
                default:
                    tvStatus.setText("");
                    tvStatus.setVisibility(View.GONE);
                    break;
            }
			// The label is hidden when empty, but its text and colour are still set so a recycled
			// view never keeps an old label.
			if (messageType.isEmpty()) {
				tvType.setVisibility(View.GONE);
			} else {
				tvType.setVisibility(View.VISIBLE);
			}
            if (status == UICollection.Message.status_error) {
				tvType.setTextColor(App.applicationContext.getResources().getColor(R.color.status_exit));
			} else {
				tvType.setTextColor(App.applicationContext.getResources().getColor(R.color.out_bubble_text));
			}
			tvType.setText(messageType);
	    }

	    private void Set(int p, String date)
	    {
		    pos = p;
		    tvDate.setText(date);
	    }

	    /**
	     * Strips the %html% and %block% markers and lets Jsoup reduce the rest to plain text, e.g.
	     * "%html%<b>Hi</b> there" becomes "Hi there". Text without a marker and null pass through
	     * unchanged.
	     */
	    private String parseHtml(String txt) {
		if(txt == null) return txt;

		if(txt.contains("%html%") || txt.contains("%block%")) {
			return Jsoup.parse(txt.replace("%html%", "").replace("%block%", "")).text();
		} else {
			return txt;
		}
	}
	}

	/**
	 * One list row. type selects the layout and view type. m is the message shown, origM the
	 * source message whose status is kept in step with it.
	 */
	public static class Item{
		public static final int type_in = 0;
		public static final int type_out = 1;
		public static final int type_in_sec = 2;
		public static final int type_out_sec = 3;
		public static final int type_sep_date = 4;
		public static final int type_emp_row = 5;

		public int type = type_in;
		public UICollection.Message m = null;
		public UICollection.Message origM = null;
		String avatar = "";
		String senderName;
		private UICollection.Operator oper = null;
		public UICollection.User u;
		public boolean bShowStatus = false;

		/**
		 * Types run from 0 to 5, so this count must stay above the largest type because
		 * getItemViewType returns type as it is.
		 */
		static final int type_max_count = 6;
		static final int type_messages = 3;

		/**
		 * Overwrites the status unless the current one is error, upload or process, so those
		 * states are never replaced here. Returns true only when origM changed; a change to m
		 * alone reports false.
		 */
		public boolean SetStatus(int status) {
			boolean bChanged = false;
			if(m != null) {
				if(m.status != UICollection.Message.status_error
						&& m.status != UICollection.Message.status_upload
						&& m.status != UICollection.Message.status_process
				) {
					m.status = status;
				}
			}

			if(origM != null) {
				if(origM.status != UICollection.Message.status_error
						&& origM.status != UICollection.Message.status_upload
						&& origM.status != UICollection.Message.status_process) {
					origM.status = status;
					bChanged = true;
				}
			}

			return bChanged;
		}

		/**
		 * Builds a fresh Message from m so status changes on the copy leave this item's m alone.
		 * oper, origM and u are shared, and avatar and name are derived again from oper.
		 */
		public Item Copy()
		{
			return new Item(type, m == null ? null : new UICollection.Message(m),
							oper, origM, u, bShowStatus);
		}

		/**
		 * Leaves m null, so GetText, GetTime and GetDate give empty strings for such an item.
		 */
		public Item(int t, String avatar, String senderName)
		{
			type = t;
			this.avatar = avatar;
			this.senderName = senderName;
		}

		/**
		 * Avatar and sender name come from the operator, or are empty strings without one, which
		 * keeps GetInTime from seeing null.
		 */
		public Item(int t, UICollection.Message msg, UICollection.Operator oper, UICollection.Message orig, UICollection.User usr, boolean status)
		{
			type = t;
			m = msg;
			this.oper = oper;
			if(this.oper != null) { avatar = this.oper.sAvatar; senderName = this.oper.sFio; }
			else { avatar = ""; senderName = ""; }
			origM = orig;
			u = usr;
			bShowStatus = status;
		}

		/**
		 * Empty trailing row. senderName is set so GetInTime never reads null.
		 */
		public Item()
		{
			super();
			type = ChatAdapter.Item.type_emp_row;
			senderName = "";
		}

		/**
		 * Date separator. The date is held in a new Message so GetDate and GetSid can read it the
		 * same way as for other rows.
		 */
		public Item(String date)
		{
			super();
			this.type = ChatAdapter.Item.type_sep_date;
			m = new UICollection.Message();
			m.date = date;
		}

		public String GetDate()
		{
			if(m == null) return "";
			return m.date;
		}

		public String GetTime()
		{
			if(m == null) return "";
			return m.time;
		}

		/**
		 * Time line for incoming bubbles. A sender "Support" at "12:30" gives the arrow icon key
		 * in braces, then "Support", two spaces and "12:30". With no sender only the time is
		 * shown.
		 */
		private String GetInTime()
		{
			if(!senderName.isEmpty()) return String.format(
							"{%s} %s  %s", FontAwersome5LightIcons.fa_light_arrow_circle_right.key(), senderName, GetTime());
		    else return GetTime();
		}

		/**
		 * Message text after App.replaceImageUrl; the same text is scanned for image links in
		 * setImages.
		 */
		public String GetText()
		{
			if(m == null) return "";
			return App.replaceImageUrl(m.text);
		}

		public boolean IsIndividualStatus() {
			return m != null && m.IsShowStatus();
		}

		/**
		 * True for both incoming variants; setMessageReadStatus uses it to send read receipts only
		 * for incoming messages.
		 */
		public Boolean IsIn()
		{
			return type == type_in || type == type_in_sec;
		}

		public Boolean IsSepDate()
		{
			return type == type_sep_date;
		}

		/**
		 * Получаем значения для сортировки.
		 */
		private long GetSid()
		{
			// Messages sort by server timestamp and separators by their date parsed with pattern3,
			// so a separator lands between the days it splits. The empty row gets Long.MAX_VALUE
			// and always sorts last. A message row without m would fail here. The same key also
			// identifies the row for ChatImageViewer.
			if(!IsSepDate())
			{
				if(type == type_emp_row) {
					//Если пустая строка - то ей самое последнее значение
					return Long.MAX_VALUE;
				}
				return m.ts_server;
			}
			else
			{
				return new MySimpleDateFormat().Parse(m.date, MySimpleDateFormat.pattern3);
			}
		}

		/**
		 * Only the first incoming type counts; type_in_sec returns false.
		 */
		public boolean IsFirstIn() {
			return type == ChatAdapter.Item.type_in;
		}
	}

	private LayoutInflater mInflater = null;
	/**
	 * The adapter keeps the list passed to the constructor, not a copy, so Update clears and
	 * refills the caller's list.
	 */
	private final List<Item> items;
	/**
	 * Points at the most recently constructed adapter.
	 */
	public static ChatAdapter Instance=null;
    /**
     * Message sids already taken during the current Update; cleared at the start of each Update.
     */
    private final Map<String, Boolean> itemsFilter = new HashMap<>();

	private final Comparator<Item> sortItemByTs;

	public ChatAdapter(Context context, List<Item> i)
	{
		super();
		Instance = this;
		mInflater = LayoutInflater.from(context);
		if(i != null){ items = i; }
		else{ items = new ArrayList<>(); }
		// Long.compare is used because the empty row's Long.MAX_VALUE would overflow a
		// subtraction.
		sortItemByTs =  (s1, s2) -> Long.compare(s1.GetSid(), s2.GetSid());
	}

	@Override public int getCount() {
		if(items == null) return 0;
		return items.size();
	}

	@Override public Item getItem(int i) {
		return items.get(i);
	}

	@Override public int getItemViewType(int i) {
		return items.get(i).type;
	}

	@Override public long getItemId(int i) {
		return i;
	}

    /**
     * Nothing in this class assigns it, so inflate gets a null root and returns the row
     * unattached.
     */
    private ViewGroup parentGroup = null;
	/**
	 * Sends are synchronized on this object so receipts from different threads do not interleave.
	 */
	private final SendMessageStatus sendMessageStatus = new SendMessageStatus();
	/**
	 * Marks a message read only when the item is incoming, has both m and origM, has a user, and
	 * its status is delivered. Both copies become readed before the receipt goes out, so drawing
	 * the row again sends nothing more.
	 */
	private void setMessageReadStatus(Item item) {

		if(item == null) return;

		// если не входящее сообщение, то не ставим статус readed
		if (!item.IsIn()) return;

		if((item.m != null) && (item.origM != null)) {
			if(item.u != null) {
				if(item.m.status == UICollection.Message.status_delivered) {
					item.m.status = UICollection.Message.status_readed;
					item.origM.status = UICollection.Message.status_readed;
					//Отправляем признак что сообщение прочитано
					synchronized (sendMessageStatus) {
						sendMessageStatus.Send(item.u.orgid, item.u.siteid, item.u.talkid, item.u.username, item.m.sid, "readed", "0");
					}
				}
			}
		}
	}

	/**
	 * Sends a read receipt for any message by ids alone, without touching any Item's status.
	 */
	public void SetMessageReadStatus(final String orgid, final String siteid, final String talkid, final String username, final String sid) {
		synchronized (sendMessageStatus) {
			sendMessageStatus.Send(orgid, siteid, talkid, username, sid, "readed", "0");
		}
	}

	/**
	 * Makes one grey 120 by 120 placeholder per link, with equal right and bottom margins from
	 * padding_bubble_image_viewer; an empty list gives an empty result.
	 */
	private List<ImageView> getBubbleImages(List<String> links) {
			if (links.isEmpty()) {
					return new ArrayList<>();
			} else {
					List<ImageView> images = new ArrayList<>();
					for (String l : links) {
							ImageView iv = new ImageView(App.applicationContext);
							FlowLayout.LayoutParams flp = new FlowLayout.LayoutParams(120, 120);
							flp.rightMargin = (int) App.applicationContext.getResources().getDimension(R.dimen.padding_bubble_image_viewer);
							flp.bottomMargin = flp.rightMargin;
							iv.setLayoutParams(flp);
							iv.setBackgroundResource(R.color.gray_5);
							images.add(iv);
					}
					return images;
			}
	}

	private List<ImageView> getBubbleImages(String msg) {
			return getBubbleImages(AndroidUtilities.getImageLinks(msg));
	}

	/**
	 * Rows without imagesLayout or flImages, such as separators and the empty row, are left alone.
	 * The FlowLayout is emptied first because recycled rows may still hold another message's
	 * images. Fill returns the visibility for the container.
	 */
	private void setImages(View convertView, Item item) {
			LinearLayout imagesLayout =
							convertView.findViewById(R.id.imagesLayout);
			if (imagesLayout == null) {
					return;
			}
			FlowLayout flImages =
							convertView.findViewById(R.id.flImages);
			if (flImages == null) {
					return;
			}
			flImages.removeAllViews();

			int visibility =
							ChatImageViewer.getInstance()
											.Fill(item.GetSid(), flImages,
															AndroidUtilities.getImageLinks(item.GetText()),
															false);

			imagesLayout.setVisibility(visibility);
	}

	/**
	 * Inflates a new row for the four message types and returns null for separators and the empty
	 * row. Rows are made non-clickable so only the bubble and its text take taps. New incoming
	 * rows are marked read here.
	 */
	private View getConvertView(Item item) {
			View v = null;
			boolean changeStatus = false;
			if (item.type == ChatAdapter.Item.type_in) {
					v = mInflater.inflate(R.layout.chat_row_message_in, parentGroup);
					changeStatus = true;
			} else if (item.type == ChatAdapter.Item.type_in_sec) {
					v = mInflater.inflate(R.layout.chat_row_message_in_second, parentGroup);
					changeStatus = true;
			} else if (item.type == ChatAdapter.Item.type_out) {
					v = mInflater.inflate(R.layout.chat_row_message_out, parentGroup);
			} else if (item.type == ChatAdapter.Item.type_out_sec) {
					v = mInflater.inflate(R.layout.chat_row_message_out_second, parentGroup);
			} else {
					return null;
			}
			v.setClickable(false);
			v.setSelected(false);
			v.setEnabled(false);
			if (changeStatus) {
				setMessageReadStatus(item);
			}

			// Works out the tapped item from the position tag that getView sets. Commands go out
			// only when Main.operAuth is set. Type 8 or 1 still in process or upload gets the
			// cancel dialog. Type 1 or 8 from the logged-in operator and any type 3 get the
			// procmess dialog. Everything else gets the copy dialog.
			final View.OnClickListener bubbleClickListener = view -> {
					if (!bHandleBubbleClick) {
							bHandleBubbleClick = true;
							return;
					}

					// получаем значение позиции, по которой сделал клик пользователь
					Object tag = view.getTag();
					if (tag != null) {
							int p = Integer.parseInt(tag.toString());

							// получаем запись о сообщении по позиции
							Item i = getItem(p);

							// команда выбирается по типу и статусу сообщения
							if (Main.operAuth != null) {
									if (((i.m.type == 8) ||
													(i.m.type == 1)) &&
													((i.m.status == UICollection.Message.status_process) ||
																	(i.m.status == UICollection.Message.status_upload))) {
											Main.hCmd(Main.cmd_show_cancle_dialog, new ChatAdapter.ViewHolder(p, i, view));
									} else if (((i.m.type == 1) ||
													(i.m.type == 8)) &&
													i.m.operator.equals(Main.operAuth.sJabber)) {
											Main.hCmd(Main.cmd_show_procmess_dialog, new ChatAdapter.ViewHolder(p, i, view));
									} else if (i.m.type == 3) {
											Main.hCmd(Main.cmd_show_procmess_dialog, new ChatAdapter.ViewHolder(p, i, view));
									}
									else{
											Main.hCmd(Main.cmd_show_copy_dialog, new ChatAdapter.ViewHolder(p, i, view));
									}
							}
					}
			};

			LinearLayout llBubble = v.findViewById(R.id.llBubble);
			if (llBubble != null) {
					llBubble.setOnClickListener(bubbleClickListener);

					LinkEnabledTextView tvMessage = v.findViewById(R.id.tvMessage);
					if (tvMessage != null) {
							// Clears the flag first so the bubble click fired by the same tap is
							// ignored. Only "link" taps made while the window has focus open a
							// browser, and any exception from opening it is dropped.
							tvMessage.setOnTextLinkClickListener((newTextView, url, type) -> {
									bHandleBubbleClick = false;
									if (newTextView.hasWindowFocus() && type.equals("link")) {
										try{
											AndroidUtilities.OpenBrowser(url);
										}catch (Exception ignored){}
									}
							});
							// The text gets the same listener as the bubble so tapping the text
							// behaves like tapping the bubble.
							tvMessage.setOnClickListener(bubbleClickListener);
					}
			}

			return v;
	}

	/**
	 * Non-outgoing rows get the short holder and the sender-prefixed time; outgoing rows get the
	 * full holder, and item.m must be set because its status is read.
	 */
	private ViewHolder getViewHolder(int position, Item item, View v) {
			ViewHolder holder;
			if ((item.type != ChatAdapter.Item.type_out) && (item.type != ChatAdapter.Item.type_out_sec)) {
					holder =
									new ViewHolder(position, (LinearLayout) v.findViewById(R.id.llBubble),
													(LinkEnabledTextView) v.findViewById(R.id.tvMessage),
													(TextView) v.findViewById(R.id.tvTime),
													(TextView) v.findViewById(R.id.tvType));
					holder.Set(position, item.GetText(), item.GetInTime(), item.m != null ? item.m.GetType() : "");
			} else {
					holder =
									new ViewHolder(item.type, position,
													(ImageView) v.findViewById(R.id.ivUser),
													(LinearLayout) v.findViewById(R.id.llBubble),
													(LinkEnabledTextView) v.findViewById(R.id.tvMessage),
													(TextView) v.findViewById(R.id.tvOper),
													(TextView) v.findViewById(R.id.tvTime),
													(TextView) v.findViewById(R.id.tvStatus),
													(TextView) v.findViewById(R.id.tvType));
					holder.Set(item.type, position, item.oper, item.GetText(), item.GetTime(), item.m.status, item.m.GetType());
			}
			return holder;
	}

	private void updateViewHolder(int position, Item item, ViewHolder holder) {
			// Refills in place only for message types whose layout matches the holder; the
			// incoming path runs setMessageReadStatus again so a message that became delivered
			// since the row was built is marked read.
			if ((item.type <= Item.type_out_sec) && (item.type == holder.type)) {
					if ((item.type == Item.type_out) || (item.type == Item.type_out_sec)) {
							holder.Set(item.type, position, item.oper, item.GetText(), item.GetTime(), item.m.status, item.m.GetType());
					} else {
							setMessageReadStatus(item);
							holder.Set(position, item.GetText(), item.GetInTime(), item.m != null ? item.m.GetType() : "");
					}
			} else {
					View v = getConvertView(item);
					holder = getViewHolder(position, item, v);
					if (v != null) {
							v.setTag(holder);
					}
			}
	}

	/**
	 * Items still in process or upload status are passed to MessagesSender.AddView on every draw,
	 * before the row is built.
	 */
	@Override public View getView(int position, View convertView, ViewGroup parent) {
		Item item = getItem(position);
		if((item.m != null) && (item.m.status == UICollection.Message.status_process || item.m.status == UICollection.Message.status_upload)){
			MessagesSender.AddView(item);
		}
        ViewHolder holder;
        if (convertView == null) {
			// Types 0 to 3 are the message rows.
			if (item.type <= ChatAdapter.Item.type_out_sec) {
					convertView = getConvertView(item);
					if (convertView != null) {
							holder = getViewHolder(position, item, convertView);
							// Tagging both the bubble and the text with the position lets the
							// click listener find the item; the tags are set again on reuse
							// because the same view now shows another position.
							holder.llBubble.setTag(position);
							holder.tvMessage.setTag(position);
							convertView.setTag(holder);
					}
			} else if (item.type == ChatAdapter.Item.type_sep_date) {
				convertView = mInflater.inflate(R.layout.chat_row_sep_date, parentGroup);
				convertView.setClickable(false);
				convertView.setSelected(false);
				convertView.setEnabled(false);
				holder = new ViewHolder(position, (TextView) convertView.findViewById(R.id.tvDate));
				convertView.setTag(holder);

				holder.Set(position, item.GetDate());
			} else if (item.type == ChatAdapter.Item.type_emp_row) {
				convertView = mInflater.inflate(R.layout.chat_row_emp, parentGroup);
				holder = new ViewHolder(position);
				convertView.setTag(holder);
			}
		} else {
			// Recycled path: the holder from the tag tells which layout the view has; a different
			// type needs a new inflate.
			holder = (ViewHolder) convertView.getTag();
			if (item.type <= ChatAdapter.Item.type_out_sec) {
					if (item.type != holder.type) {
							convertView = getConvertView(item);
							if (convertView != null) {
									holder = getViewHolder(position, item, convertView);
									convertView.setTag(holder);
							}
					} else {
							updateViewHolder(position, item, holder);
					}
					if (convertView != null) {
							holder.llBubble.setTag(position);
							holder.tvMessage.setTag(position);
					}
			} else if (item.type == ChatAdapter.Item.type_sep_date) {
					if (holder.type
									!= ChatAdapter.Item.type_sep_date) {
							convertView = mInflater.inflate(R.layout.chat_row_sep_date, parentGroup);
							convertView.setClickable(false);
							convertView.setSelected(false);
							convertView.setEnabled(false);
							holder = new ViewHolder(position, (TextView) convertView.findViewById(R.id.tvDate));
							convertView.setTag(holder);
					}

					holder.Set(position, item.GetDate());
			} else if (item.type == ChatAdapter.Item.type_emp_row) {
					if (holder.type != ChatAdapter.Item.type_emp_row) {
							convertView = mInflater.inflate(R.layout.chat_row_emp, parentGroup);
							holder = new ViewHolder(position);
							convertView.setTag(holder);
					}
			}
		}

		// Runs for every row; setImages returns early when the layout has no image containers.
		if (convertView != null) {
      setImages(convertView, item);
    }

		return convertView;

	}
	/**
	 * Lets ListView keep a separate recycle pool for each of the six row types.
	 */
	@Override public int getViewTypeCount() {
		return ChatAdapter.Item.type_max_count;
	}

	/**
	 * Keeps the first item for each message sid, reading m or else origM. Items with no message or
	 * an empty sid are always kept. Sids "a", "b", "a" keep the first two items.
	 */
	private List<Item> filter(List<Item> source){
	    List<Item> filteredItems = new ArrayList<>();

	    for (Item i : source){
	        UICollection.Message msg = i.m == null ? i.origM : i.m;
	        if(msg != null && !msg.sid.isEmpty()){
	            if(itemsFilter.get(msg.sid) == null) {
	                filteredItems.add(i);
	                itemsFilter.put(msg.sid, true);
	            }
	        }else{
	            filteredItems.add(i);
	        }
	    }

	    return filteredItems;
    }

    /**
     * When history loading is due, UpdateHistory is scheduled on the UI thread 300 ms later. The
     * list is then rebuilt: the filter is reset, duplicates are dropped, and the filtered copy is
     * sorted by GetSid before it goes into items.
     */
    public void Update( List<Item> lst) {
		if ((lst != null) &&
						(CheckLoadHistory.Companion.isShowChatPress() &&
										CheckLoadHistory.Companion.isNeedLoadHistoryByItems(lst))) {
			AndroidUtilities.runOnUIThread(() -> {
					if ((Main.Instance != null) && (Main.Instance.chat != null)) {
							Main.Instance.chat.UpdateHistory();
					}
			}, 300);
		}
        itemsFilter.clear();
		items.clear();
		if (lst != null) {
        lst = filter(lst);
        Collections.sort(lst, sortItemByTs);
			items.addAll(lst);
		}
		notifyDataSetChanged();
    }

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		return viewType == ChatAdapter.Item.type_sep_date;
	}
}
