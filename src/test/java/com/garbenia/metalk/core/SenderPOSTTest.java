package com.garbenia.metalk.core;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class SenderPOSTTest {
	@Test
	public void postsTheBodyAndKeepsTheReply() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> {
			byte[] body = ("got " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			SenderPOST sender = new SenderPOST("http://127.0.0.1:" + server.getAddress().getPort() + "/echo");
			assertTrue(sender.Send("a=1"));
			assertEquals("got a=1", sender.postResult.trim());
			assertFalse(new SenderPOST("http://127.0.0.1:" + server.getAddress().getPort() + "/none").Send("a=1"));
		} finally {
			server.stop(0);
		}
	}
}
