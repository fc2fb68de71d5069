package com.garbenia.metalk;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garbenia.metalk.core.face.chat.users.UsersAllFragment;
import com.garbenia.metalk.core.face.chat.users.UsersLastFragment;

import org.junit.Test;

/**
 * The start command (README "Start the app"): the stand-in server starts (StandInTest), then the app from its
 * launcher under Robolectric (App + Auth); it logs in with the stand-in's operator and prints what Main shows.
 * Not a test: the pom's surefire excludes keep it out of "mvn test"; "mvn -q test -Dtest=StartApp" runs it.
 */
public class StartApp extends StandInTest {
	@Test
	public void startsAndShowsMain() throws Exception {
		System.out.println("stand-in server: " + server.baseUrl() + ", login " + LOGIN);
		Main main = startMain(login(LOGIN, PASSWORD).get()).get();
		rowsShown(main);

		Menu menu = menu(main);
		String status = "";
		for (int id : new int[]{R.id.itemSetOnline, R.id.itemSetDepart, R.id.itemSetInvis}) {
			MenuItem item = menu.findItem(id);
			if (!item.isVisible()) status = item.getTitle().toString();  // the menu offers the other statuses
		}
		System.out.println("Main: operator " + menu.findItem(R.id.itemStatus).getTitle() + ", status " + status);
		print(main.getSupportFragmentManager(), UsersLastFragment.class, "last talks, by site:", false);
		print(main.getSupportFragmentManager(), UsersAllFragment.class, "visitors on the sites now, by site:", true);
	}

	/** The list of the fragment of this class as shown: site rows (with their counter if asked) and visitor rows. */
	private static void print(FragmentManager fm, Class<?> of, String title, boolean counts) {
		for (Fragment f : fm.getFragments()) {
			print(f.getChildFragmentManager(), of, title, counts);
			if (!of.isInstance(f) || f.getView() == null) continue;
			System.out.println(title);
			ViewGroup list = f.getView().findViewById(R.id.lvUsersG);
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				TextView site = row.findViewById(R.id.textGroup), count = row.findViewById(R.id.textCount),
						name = row.findViewById(R.id.tvUserName), mess = row.findViewById(R.id.tvUserLastMess);
				if (site != null) System.out.println("  " + site.getText() + (counts ? " (" + count.getText() + ")" : ""));
				// the name after its icon (a glyph of the icon font)
				if (name != null) System.out.println("    " + name.getText().toString().replaceAll("[\\uE000-\\uF8FF]", "").trim()
						+ " — " + (mess == null ? "" : mess.getText()));
			}
		}
	}
}
