package com.garbenia.metalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** From the visitor menu of an open chat: ban and unban, forward to another operator, export the chat to an e-mail. */
public class VisitorMenuTest extends StandInTest {

	/** Site 701 paid and Boris online for every login of the class (the app's statics outlive a test method). */
	@BeforeClass
	public static void paidSiteAndASecondOperator() throws Exception {
		setSitePaid("701", true);
		callAs("boris@romashka.example", "boris-2024", "operatorAuth", "{\"token\": \"boris-phone\"}");
	}

	/** The menu offers ban or unban as the visitor is; each reaches the server. */
	@Test
	public void banAndUnbanFromTheVisitorMenu() throws Exception {
		Main main = loginToMain();
		String u = openVisitor(main, "Мария");

		Menu menu = visitorMenu(main);
		assertTrue(menu.findItem(R.id.itemBan).isVisible());
		assertFalse(menu.findItem(R.id.itemUnBan).isVisible());
		choosePopupItem(R.id.itemBan);
		waitFor("the ban on the server", () -> "1".equals(server.visitor(u).get("ban")));

		waitFor("the menu to offer the unban", () -> visitorMenu(main).findItem(R.id.itemUnBan).isVisible());
		assertFalse(visitorMenu(main).findItem(R.id.itemBan).isVisible());
		choosePopupItem(R.id.itemUnBan);
		waitFor("the unban on the server", () -> "0".equals(server.visitor(u).get("ban")));
		waitFor("the menu to offer the ban", () -> visitorMenu(main).findItem(R.id.itemBan).isVisible());
	}

	/** The forward button lists the site's other operators who take forwards; the chosen one gets the visitor. */
	@Test
	public void forwardToAnotherOperator() throws Exception {
		Main main = loginToMain();
		String u = openVisitor(main, "Олег");

		View forward = main.getSupportActionBar().getCustomView().findViewById(R.id.btnSwitchUser);
		assertEquals(View.VISIBLE, forward.getVisibility());
		forward.performClick();
		PopupMenu operators = ShadowPopupMenu.getLatestPopupMenu();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < operators.getMenu().size(); i++) names.add(operators.getMenu().getItem(i).getTitle().toString());
		assertEquals(List.of("Борис Кузнецов"), names);
		shadowOf(operators).getOnMenuItemClickListener().onMenuItemClick(operators.getMenu().getItem(names.indexOf("Борис Кузнецов")));
		waitFor("the visitor forwarded on the server", () -> "op5501_boris".equals(server.visitor(u).get("_operator")));
	}

	/** The export dialog sends the chat to an address typed or picked from the organisation's list. */
	@Test
	public void exportTheChatToAnEmail() throws Exception {
		Main main = loginToMain();
		String u = openVisitor(main, "Мария");

		// an address the server refuses: its reason is shown
		AlertDialog d = exportDialog(main);
		((EditText) d.findViewById(R.id.edText)).setText("boris.romashka.example");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the server's refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != d
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("Неверный e-mail", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// an address from the list
		AlertDialog d2 = exportDialog(main);
		d2.findViewById(R.id.spinner).performClick();
		PopupMenu addresses = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals("boris@romashka.example, Борис Кузнецов", addresses.getMenu().getItem(1).getTitle().toString());
		shadowOf(addresses).getOnMenuItemClickListener().onMenuItemClick(addresses.getMenu().getItem(1));
		assertEquals("boris@romashka.example", ((EditText) d2.findViewById(R.id.edText)).getText().toString());
		d2.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the export on the server", () -> server.visitor(u).get("_exports") != null);
		assertEquals("boris@romashka.example", ((Map<?, ?>) ((List<?>) server.visitor(u).get("_exports")).get(0)).get("email"));
	}

	private static AlertDialog exportDialog(Main main) {
		visitorMenu(main);
		choosePopupItem(R.id.itemSendChat);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.eksport_perepiski_na_vash_email), shadowOf(d).getTitle().toString());
		return d;
	}

	/** On a free site the ban (like forwarding, the same gate) shows the upgrade dialog with the site's offer instead. */
	@Test
	public void banOnAFreeSiteShowsTheUpgrade() throws Exception {
		Main main = loginToMain();
		String u = server.visitorArrives("702", "Пётр");
		server.visitorWrites(u, "Есть ли саженцы груш?");
		openVisitor(main, "Пётр");
		visitorMenu(main);
		choosePopupItem(R.id.itemBan);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(main.getString(R.string.nastalo_vremya_apgreyda), shadowOf(d).getTitle().toString());
		assertEquals(server.baseUrl() + "/support/paidVersionAdvertise.php?orgID=5501&siteID=702",
				shadowOf((WebView) d.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals("0", server.visitor(u).get("ban"));
	}
}
