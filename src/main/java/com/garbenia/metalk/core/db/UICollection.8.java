package com.garbenia.metalk.core.db;
import android.database.Cursor;
import android.os.Build;
import android.text.Html;
import com.garbenia.metalk.G;
import com.garbenia.metalk.R;
import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.MySimpleDateFormat;
import com.garbenia.metalk.core.StrGen;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

public class UICollection {

	public static class Message {

		private static final String basic_pattern = "dd.MM.yyyy HH:mm";
		private static final String regular_space = "\\s+";
		public static final String basic_pattern_2 = "yyyy-MM-dd HH:mm:ss";
		public static final String mt_comment_text = LocaleController.getString("sistemnyy_kommentariy",
				R.string.sistemnyy_kommentariy);
		public static final String mt_operatorComment_text = LocaleController
				.getString("kommentariy_operatora", R.string.kommentariy_operatora);
		public static final String del_mess_text = LocaleController.getString("soobschenie_bylo_udaleno",
				R.string.soobschenie_bylo_udaleno);
		private static final String mt_auto = "autoMessage";
		private static final String mt_comment = "comment";
		private static final String mt_operatorComment = "operatorComment";
		private static final String mt_tab = "tab";
		private static final String mt_forward = "forward";
		private static final String mt_email = "email";
		private static final String mt_sms = "sms";
		private static final String mt_simulated = "simulated";
		private static long last_ts = 0;
		private static int inc_ts = 0;

		final static int type_in_comment = 10;
		final static int type_out_auto = 2;
		public final static int type_out_simulated = 3;
		public final static int type_out_comment = 4;
		public final static int type_out_tab = 7;
		public final static int type_in = 0;
		public final static int type_out = 1;
		final static int type_out_email = 5;
		final static int type_out_sms = 6;
		final static int type_out_forward = 9;
		public final static int type_out_operatorComment = 11;
		public final static int type_out_file = 8;

		public final static int status_delivered = 0;
		public final static int status_process = 1;
		public final static int status_error = 2;
		public final static int status_readed = 3;
		public final static int status_upload = 4;

		public int status = -1;
		public String text;
		public String time;
		public String date;
		public String user;
		public String operator;
		public String sid = "";
		public int type;
		long ts_local;
		long ts_id;
		public long ts_server;
		public String filePath = "";
		public String errorMessage = "";
		public String answerVariant = "";

		public MyJSONArray phones = null;
		public MyJSONArray emails = null;
		MyJSONArray links = null;

		boolean bInit = true;

		public String getCutMessage() {
			if (text == null || text.isEmpty()) return "";

			// Keeps at most the first 50 characters.
			return text.length() < 50 ? text : text.substring(0, 50);
		}

		public String GetType() {
			switch (type) {
			case type_out_tab:
				return LocaleController.getString("otpravka_dopolnitelynoy_vkladki", R.string.otpravka_dopolnitelynoy_vkladki);
			case type_out_forward:
				return LocaleController.getString("pereklyucheniye_na_drugogo_operatora", R.string.pereklyucheniye_na_drugogo_operatora);
			case type_out_comment:
			case type_in_comment:
				return LocaleController.getString("sistemnyy_kommentariy", R.string.sistemnyy_kommentariy);
			case type_out_email:
				return "Email";
			case type_out_sms:
				return "SMS";
			case type_out_auto:
				return LocaleController.getString("avtomaticheskoe_privetstvie", R.string.avtomaticheskoe_privetstvie);
			case type_out_operatorComment:
				return LocaleController.getString("kommentariy_operatora", R.string.kommentariy_operatora);
			case type_out_simulated:
				return LocaleController.getString("imitaciya_razgovora", R.string.imitaciya_razgovora);
			}
			// The error text is shown only for types that have no label of their own.
			if (status == status_error && !errorMessage.isEmpty()) return errorMessage;
			return "";
		}

		String GetStatus() {
			switch (status) {
			case status_delivered:
				return LocaleController.getString("dostavleno", R.string.dostavleno);
			case status_readed:
				return LocaleController.getString("prochitano", R.string.prochitano);
			case status_process:
				return StrGen.G(LocaleController.getString("otpravka", R.string.otpravka), "...");
			case status_error:
				return LocaleController.getString("oshibka", R.string.oshibka);
			}
			return "";
		}

		public static List<Message> New(MyJSONObject json, String sUser) {

			if (json == null || json.length() == 0) return null;

			// The messages are read from the array stored under the user's own key.
			return New(sUser, json.Get_arr(sUser));
		}

		public static List<Message> New(String sUser, MyJSONArray arr) {
			return New(sUser, arr, false);
		}

		public static List<Message> New(String sUser, MyJSONArray arr, boolean bOnlyClient) {
			if (arr == null || arr.length() == 0) return null;

			MySimpleDateFormat format = new MySimpleDateFormat(Message.basic_pattern_2);
			List<Message> list = new ArrayList<>();
			boolean bIn = false;
			for (int i = 0; i < arr.length(); i++) {
				Message mess = New(sUser, arr.Get_jsonobj(i), format);
				if (mess != null) {
					if (mess.type == Message.type_in) bIn = true;
					list.add(mess);
				}
			}
			// With bOnlyClient, a list holding no incoming message yields null rather than an
			// empty list. Entries that fail to parse are dropped either way.
			if (bOnlyClient && !bIn) return null;
			return list;
		}

		public static Message New(String user, MyJSONObject json, MySimpleDateFormat format) {
			Message mess = new Message(user, json, format);
			return mess.bInit ? mess : null;
		}

		public static Message New(String user, MyJSONObject json) {
			MySimpleDateFormat format = new MySimpleDateFormat(Message.basic_pattern_2);
			Message mess = new Message(user, json, format);
			return mess.bInit ? mess : null;
		}

		public static Message New(Cursor c) {
			// Column 3 is the type. For file messages column 4 holds the path and the shown text
			// is the file name taken from it. For other types column 4 is the text and filePath
			// stays "".
			int type = c.getInt(3);
			String filepath = c.getString(4);
			String filename;
			if (type == type_out_file) {
				filename = AndroidUtilities.getFileNameFromUrl(filepath, "");
			} else {
				filename = filepath;
				filepath = "";
			}
			return New(c.getString(1), c.getInt(3), filename, filepath, c.getString(5), c.getString(6), c.getString(2),
					c.getLong(7), c.getLong(8), c.getLong(9), c.getInt(10), c.getString(11),
					MyJSONArray.create(c.getString(12)), MyJSONArray.create(c.getString(13)),
					MyJSONArray.create(c.getString(14)), c.getString(15));
		}

		public static Message New(String sUser, int type, String filename, String filepath, String time, String date,
				String operator, long ts_local, long ts_server, long ts_id, int status, String sid, MyJSONArray phones,
				MyJSONArray emails, MyJSONArray links, String sAnswerVariant) {
			Message mess = new Message(sUser, type, filename, filepath, time, date, operator, ts_local, ts_server,
					ts_id, status, sid, phones, emails, links, sAnswerVariant);
			return mess.bInit ? mess : null;
		}

		public Message(String sUser, int nType, String sFile, String filepath, String sTime, String sData,
				String sOperator, long ts_local, long ts_server, long ts_id, int status, String sid,
				MyJSONArray phones, MyJSONArray emails, MyJSONArray links, String sAnswerVariant) {
			this.type = nType;
			// Negative types are rejected before any field is set.
			if (isBadType(nType)) {
				bInit = false;
				return;
			}
			this.text = sFile;
			this.filePath = filepath;
			this.time = sTime;
			this.date = sData;
			// Type 0 and types 7 and above must carry a non-empty time and date. Types 1 to 6
			// accept null and store "" instead.
			if (this.type < type_out || this.type >= type_out_tab) {
				if (sTime == null || sTime.isEmpty()) {
					bInit = false;
					return;
				}
				if (this.date == null || this.date.isEmpty()) {
					bInit = false;
					return;
				}
			}
			else {
				if (sTime == null) {
					this.time = "";
				}
				if (sData == null) {
					this.date = "";
				}
			}
			this.operator = sOperator;
			this.user = sUser;
			// sFile is the message text here and must be non-empty, as must the operator and sid.
			// Otherwise New returns null.
			if (sFile == null || sFile.isEmpty() || sOperator == null || sOperator.isEmpty()) {
				bInit = false;
				return;
			}
			if (sid == null || sid.isEmpty()) {
				bInit = false;
				return;
			}
			this.sid = sid;
			this.ts_local = ts_local;
			this.ts_server = ts_server;
			this.ts_id = ts_id;
			this.status = status;
			this.phones = phones;
			this.emails = emails;
			this.links = links;
			this.answerVariant = sAnswerVariant;
			cutHtmlBlockAutoMessage();
		}

		public Message(String sPatern) {
			date = sPatern;
		}

		public Message() {
		}

		public Message(Message holder) {
			this.type = holder.type;
			this.text = holder.text;
			this.filePath = holder.filePath;
			this.time = holder.time;
			this.date = holder.date;
			this.operator = holder.operator;
			this.user = holder.user;
			this.ts_local = holder.ts_local;
			this.ts_server = holder.ts_server;
			this.ts_id = holder.ts_id;
			this.status = holder.status;
			this.sid = holder.sid;
			this.phones = holder.phones;
			this.emails = holder.emails;
			this.links = holder.links;
			// The lists are shared with holder, not copied. A null list is replaced by an empty
			// array, so a copy never has null lists.
			if (phones == null) this.phones = MyJSONArray.create();
			if (emails == null) this.emails = MyJSONArray.create();
			if (links == null) this.links = MyJSONArray.create();
			this.answerVariant = holder.answerVariant;
			this.errorMessage = holder.errorMessage;
		}

		public Message(String pUser, MyJSONObject object, MySimpleDateFormat format) {
			if (object == null || object.length() == 0) {
				bInit = false;
				return;
			}
			this.operator = object.Get_str("operator");
			if (operator.isEmpty()) {
				bInit = false;
				return;
			}
			this.text = object.Get_str("text");
			if (this.text.isEmpty()) {
				bInit = false;
				return;
			}
			this.user = pUser;
			String sType = object.Get_str("whoSend");
			// An empty whoSend leaves type at its default 0, which is type_in. An unknown value
			// clears bInit, so New returns null, although parsing still goes on.
			if (!sType.isEmpty())
				switch (sType) {
				case "operator":
					type = type_out;
					break;
				case "client":
					type = type_in;
					break;
				default:
					bInit = false;
				}
			if (type == type_out) {
				switch (object.Get_str("messageType")) {
				case mt_comment:
					type = type_out_comment;
					break;
				case mt_operatorComment:
					type = type_out_operatorComment;
					break;
				case mt_tab:
					type = type_out_tab;
					break;
				case mt_sms:
					type = type_out_sms;
					break;
				case mt_email:
					type = type_out_email;
					break;
				case mt_auto:
					type = type_out_auto;
					break;
				case mt_forward:
					type = type_out_forward;
					break;
				case mt_simulated:
					type = type_out_simulated;
					break;
				}

				MyJSONObject jOther = object.Get_obj("other");

				// An "other" block with act equal to 0 turns an outgoing message into a system
				// comment, except for operator comments.
				if (jOther != null && type != type_out_operatorComment && jOther.Get_int("act", -1) == 0) type = type_out_comment;
			}
			else {
				if (mt_comment.equals(object.Get_str("messageType"))) {
					type = type_in_comment;
				}

				MyJSONObject jOther = object.Get_obj("other");

				// The same act marker makes any incoming message a comment.
				if (jOther != null && jOther.Get_int("act", -1) == 0) type = type_in_comment;
			}

			SetTsId(object.Get_str("dt"), format);
			this.sid = object.Get_str("id");
			if (this.sid.isEmpty()) {
				bInit = false;
				return;
			}

			MyJSONObject other = object.Get_obj("other");

			if (other != null) {
				this.phones = other.Get_arr("phoneList");
				this.emails = other.Get_arr("emailList");
				this.links = other.Get_arr("linkList");
			}

			// Only "delivered" and "readed" are mapped. Any other value leaves status at -1.
			String status = object.Get_str("status");

			if (status.equals("delivered"))
				this.status = status_delivered;
			else if (status.equals("readed")) this.status = status_readed;

			// This runs last so it sees the final type. It can still clear bInit after all fields
			// are set.
			cutHtmlBlockAutoMessage();
		}

		public void SetTsId(String pTimeServer, MySimpleDateFormat format) {
			this.ts_id = format.Parse(pTimeServer, basic_pattern_2);
			SetTsId(ts_id, format, pTimeServer);
		}

		/**
		 * Rebuilds ts_server, ts_local, date and time from a server id. ts_server keeps the parsed
		 * value, so it does not move when ts_id is bumped below.
		 */
		private void SetTsId(long pId, MySimpleDateFormat format, String pTimeServer) {
			this.ts_id = pId;

			this.ts_server = ts_id;

			// The server string is read as GMT+03:00 and rewritten in the time zone of the given
			// format, so ts_local and the shown date and time are local.
			SimpleDateFormat UTFFormat = new SimpleDateFormat(basic_pattern_2);
			UTFFormat.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));

			String sTime = "";

			try {
				Date newDate = UTFFormat.parse(pTimeServer);
				TimeZone tz = format.getTimeZone();
				SimpleDateFormat format_utc = new SimpleDateFormat(basic_pattern_2);
				format_utc.setTimeZone(tz);
				sTime = format_utc.format(newDate);
			} catch (Exception e) {
			}
			// If parsing failed, ts_local falls back to ts_id plus G.diffMSec, cut to whole
			// seconds by keeping the first 10 digits and appending "000". For example,
			// 1234567890123 becomes 1234567890000. It is then capped at the current time.
			if (sTime.isEmpty()) {
				ts_local = Long.valueOf(String.format("%s%s", String.valueOf(this.ts_id + G.diffMSec).substring(0, 10),
						"000"));
				if (ts_local > System.currentTimeMillis()) ts_local = System.currentTimeMillis();
			}
			else ts_local = format.Parse(sTime, basic_pattern_2);

			// last_ts and inc_ts are static and shared by every Message. Equal parsed ids get
			// bumped to stay distinct, so three messages with ts_id 1000 in a row get 1000, 1001
			// and 1002. A different id resets the counter.
			if (this.ts_id == last_ts) {
				inc_ts++;
				this.ts_id = last_ts + inc_ts;
			}
			else {
				last_ts = this.ts_id;
				inc_ts = 0;
			}

			String sDateTime = format.Format(ts_local, basic_pattern);

			// basic_pattern has exactly one space, so the split gives the date first and the time
			// second.
			String array[] = sDateTime.split(regular_space);

			this.date = array[0];
			this.time = array[1];
		}

		private void cutHtmlBlockAutoMessage() {
			// Only auto messages carrying the %html% or %block% markers are stripped. If nothing
			// is left after stripping, the message is marked invalid.
			if (type != type_out_auto || text == null || text.isEmpty()) return;

			if (text.contains("%html%") || text.contains("%block%")) {

				text = text.replace("%html%", "");
				text = text.replace("%block%", "");

				text = stripHtml(text);

				text = text.trim();

				if (text.isEmpty()) bInit = false;
			}
		}

		private String stripHtml(String html) {
			// The flag overload exists from API 24. Older devices use the one-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
			}
			else {
				return Html.fromHtml(html).toString();
			}
		}

		private String md5(String s) {
			try {

				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.update(s.getBytes());
				byte messageDigest[] = digest.digest();

				StringBuilder hexString = new StringBuilder();
				for (byte aMessageDigest : messageDigest) {
					// Each byte is padded to two hex digits, so 0x0A gives "0a" and the result is
					// always 32 characters.
					String h = Integer.toHexString(0xFF & aMessageDigest);
					while (h.length() < 2)
						h = String.format("%s%s", "0", h);
					hexString.append(h);
				}
				return hexString.toString();

			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			// This is reached only when MD5 is unavailable. The current milliseconds are then
			// returned in place of a hash.
			return String.valueOf(System.currentTimeMillis());
		}

		/**
		 * Prepends 0 to 9 random characters with code points 32 to 127 to the current
		 * milliseconds, then hashes the result. Local ids therefore always start with "fakeid_".
		 */
		private String generateFakeId() {
			Random r = new Random();
			StringBuilder stringBuilder = new StringBuilder();
			int i = r.nextInt(10);
			for (int j = 0; j < i; j++) {
				stringBuilder.append((char) (32 + r.nextInt(96)));
			}
			stringBuilder.append(System.currentTimeMillis());
			return String.format("%s%s", "fakeid_", md5(stringBuilder.toString()));
		}

		public Message(String sUser, String sOperator, int nType, String sText, String sFile, long ts_id, int status,
				String sid, String sAnswerVariant) {
			this.type = nType;
			this.operator = sOperator;
			this.user = sUser;
			this.text = sText;
			this.filePath = sFile;
			this.time = "";
			// ts_local is cut to whole seconds. ts_server subtracts G.diffMSec, the inverse of the
			// fallback in SetTsId.
			this.ts_local = Long.valueOf(String.format("%s%s", String.valueOf(System.currentTimeMillis()).substring(0, 10),
					"000"));
			this.date = new MySimpleDateFormat("dd.MM.yyyy").Format(this.ts_local);
			this.time = new MySimpleDateFormat("HH:mm").Format(this.ts_local);
			this.ts_server = this.ts_local - G.diffMSec;
			this.ts_id = ts_id;
			this.status = status;
			if (sid == null || sid.isEmpty())
				this.sid = generateFakeId();
			else
				this.sid = sid;
			this.answerVariant = sAnswerVariant;
		}

		/**
		 * Timestamps, date and time are left alone here. UpdateTsId handles those separately.
		 */
		public void Update(Message newMess) {
			this.sid = newMess.sid;
			this.text = newMess.text;
			this.status = newMess.status;
			this.type = newMess.type;
			this.errorMessage = newMess.errorMessage;
		}

		void UpdateTsId(Message newMess) {
			this.ts_id = newMess.ts_id;
			// ts_server takes the new ts_id, not the new ts_server.
			this.ts_server = newMess.ts_id;
			this.ts_local = newMess.ts_local;
			this.date = newMess.date;
			this.time = newMess.time;
			this.errorMessage = newMess.errorMessage;
		}

		@Override
		public String toString() {
			return this.user + " ; " + GetType() + " ; " + this.operator + " ; " + this.text + " ; " + GetStatus()
					+ " ; " + this.links + " ; " + this.phones + " ; " + this.emails;
		}

		private boolean isBadType(int nType) {
			return nType < 0;
		}

		public boolean IsShowStatus() {
			return status == status_process || status == status_error;
		}
	}

	public static class ChatOperator extends Operator {

		boolean bOverall = false;

		String lastMess = "";
		String lastDate = "";
		public int notif = -1;

		long messTs = -1;

		/**
		 * Returns null when the copied operator has bInit false. The other create never returns
		 * null.
		 */
		public static ChatOperator create(Operator operator) {
			ChatOperator chatOperator = new ChatOperator(operator);
			return chatOperator.bInit ? chatOperator : null;
		}

		public static ChatOperator create(String sSiteId, String sJabberId, boolean bMainChat, String pLastMess, String lastDate,
				int notif, long messTs) {
			return new ChatOperator(sSiteId, sJabberId, bMainChat, pLastMess, lastDate, notif, messTs);
		}

		private ChatOperator(String sSiteId, String sJabberId, boolean bMainChat, String pLastMess, String lastDate, int notif, long messTs) {
			this.sSiteID = sSiteId;
			this.sJabber = sJabberId;
			this.bOverall = bMainChat;
			this.lastMess = pLastMess;
			this.lastDate = lastDate;
			this.notif = notif;
			this.messTs = messTs;
		}

		private ChatOperator(Operator operator) {
			super(operator);
		}

	}
}
