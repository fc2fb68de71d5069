package com.garbenia.metalk.core.db.uicollection.tabs;

import com.garbenia.metalk.R;
import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab of a site that the operator can send to a visitor: a payment form, a data form or an html
 * tab (site's "tabs" {payment[], form[], html[]}, each element {id, title, sumFixed, sumType}).
 * Payments carry how the sum is set: sumType "fixed" (sumFixed), "client" (the visitor enters it)
 * or "operator" (the operator enters it when sending).
 */
public class Tab {

	final static String sum_fixed = "fixed";
	final static String sum_client = "client";
	final static String sum_operator = "operator";

	public String id = "";
	public String title = "";
	private String sumFixed = "";
	private String sumType = "";
	public boolean bInit = false;

	/**
	 * Null without an id or a title.
	 */
	public static Tab create(String id, String title, String sumFixed, String sumType) {
		if (id == null || id.isEmpty() || title == null || title.isEmpty()) return null;
		Tab t = new Tab();
		t.id = id;
		t.title = title;
		t.sumFixed = sumFixed == null ? "" : sumFixed;
		t.sumType = sumType == null ? "" : sumType;
		t.bInit = true;
		return t;
	}

	/**
	 * Tabs of one kind from the server's array; elements without id or title are skipped. Never null.
	 */
	public static List<Tab> Create(MyJSONArray arr) {
		List<Tab> tabs = new ArrayList<>();
		if (arr == null) return tabs;
		for (int i = 0; i < arr.length(); i++) {
			MyJSONObject o = arr.Get_jsonobj(i);
			Tab t = create(o.Get_str("id"), o.Get_str("title"), o.Get_str("sumFixed"), o.Get_str("sumType"));
			if (t != null) tabs.add(t);
		}
		return tabs;
	}

	public void Update(Tab src) {
		if (src == null) return;
		id = src.id;
		title = src.title;
		sumFixed = src.sumFixed;
		sumType = src.sumType;
		bInit = src.bInit;
	}

	public String GetSumFixed() {
		return sumFixed;
	}

	public String GetSumType() {
		return sumType;
	}

	/**
	 * Choices of the sum for a payment: first the tab's own setting, then "the operator enters it",
	 * then, for a fixed sum, "the visitor enters it". GetSumType(position) gives the chosen type.
	 */
	public String[] GetSumPay() {
		String client = LocaleController.getString("summu_zadaet_klient", R.string.summu_zadaet_klient);
		String oper = LocaleController.getString("ukazaty_summu_scheta_samostoyatelyno", R.string.ukazaty_summu_scheta_samostoyatelyno);
		if (IsStOperator()) return new String[]{ oper };
		if (sum_client.equals(sumType)) return new String[]{ client, oper };
		return new String[]{ sumFixed, oper, client };
	}

	/**
	 * The sum type sent with the payment for the choice at position pos of GetSumPay().
	 */
	public String GetSumType(int pos) {
		if (pos == 1) return sum_operator;
		if (pos == 2) return sum_client;
		return sumType;
	}

	/**
	 * The operator enters the sum.
	 */
	public boolean IsStOperator() {
		return sum_operator.equals(sumType);
	}
}
