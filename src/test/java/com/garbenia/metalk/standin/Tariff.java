package com.garbenia.metalk.standin;

/** The stand-in answers every site unpaid; test code alone sets one paid, to reach the paid jobs behind the app's gate. */
public final class Tariff {
	public static void setSitePaid(StandInServer server, String siteId, boolean paid) {
		synchronized (server) {
			server.sites.get(siteId).paid = paid;
		}
	}
}
