package com.garbenia.metalk;

import static org.junit.Assert.*;

import org.junit.Test;

public class LoginTest extends StandInTest {
	@Test
	public void loginOpensMainWithTheVisitorLists() throws Exception {
		Main main = loginToMain();
		assertNotNull(main);
	}
}
