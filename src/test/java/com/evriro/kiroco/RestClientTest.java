package com.evriro.kiroco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RestClientTest extends ServerTest {

	private HttpServer http;
	private String url;
	/** What the last request carried: method, query, content type, body. */
	private String method, query, contentType, body;

	@Before
	public void startRecorder() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			method = ex.getRequestMethod();
			query = ex.getRequestURI().getRawQuery();
			contentType = ex.getRequestHeaders().getFirst("Content-Type");
			body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] answer = (query != null && query.contains("fail") ? "\"No such thing\"" : "{\"ok\":1}").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(query != null && query.contains("fail") ? 404 : 200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		http.start();
		url = "http://127.0.0.1:" + http.getAddress().getPort() + "/api/x/format/json/";
	}

	@After
	public void stopRecorder() {
		http.stop(0);
	}

	private RestClient client(String... nameValues) {
		RestClient client = new RestClient(url);
		for (int i = 0; i < nameValues.length; i += 2) {
			client.addParam(nameValues[i], nameValues[i + 1]);
		}
		return client;
	}

	@Test
	public void getSendsQueryPostSendsFormBodyMultipartSendsEntity() throws Exception {
		RestClient get = client("mob_no", "0770 1", "a&b", "\u00e9");
		get.execute(RequestMethod.GET);
		assertEquals("GET", method);
		assertEquals("mob_no=0770+1&a%26b=%C3%A9", query);
		assertEquals("", body);
		assertEquals(200, get.getResponseCode());
		assertEquals("{\"ok\":1}", get.getResponse());

		client("username", "u 1", "password", "p=w").execute(RequestMethod.POST);
		assertEquals("POST", method);
		assertNull(query);
		assertEquals("application/x-www-form-urlencoded", contentType);
		assertEquals("username=u+1&password=p%3Dw", body);

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.addTextBody("to", "07700900901");
		builder.addBinaryBody("userfile", "JPEGDATA".getBytes(StandardCharsets.UTF_8), ContentType.APPLICATION_OCTET_STREAM, "test.jpg");
		client("ignored", "1").executeWithHTTPE(RequestMethod.POST, builder.build());
		assertEquals("POST", method);
		assertNull(query);
		assertTrue(contentType, contentType.startsWith("multipart/form-data; boundary="));
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
		assertTrue(body.startsWith("--" + boundary));
		assertTrue(body, body.contains("name=\"to\"") && body.contains("07700900901"));
		assertTrue(body, body.contains("name=\"userfile\"; filename=\"test.jpg\"") && body.contains("JPEGDATA"));
		assertFalse(body.contains("ignored"));
	}

	@Test
	public void errorAnswerKeepsCodeMessageAndBody() throws Exception {
		RestClient client = client("fail", "1");
		client.execute(RequestMethod.GET);
		assertEquals(404, client.getResponseCode());
		assertEquals("Not Found", client.getErrorMessage());
		assertEquals("\"No such thing\"", client.getResponse());
	}
}
