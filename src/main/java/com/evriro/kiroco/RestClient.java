/*
 * addParam collects parameters. execute encodes them as UTF-8 and appends them to the URL for GET,
 * or writes them as a form body for other methods; executeWithHTTPE writes a given HttpEntity
 * instead. Both open the connection through open, which logs the method and address. Both end in
 * readResponse, which stores the status code, status message and whole body for the getters.
 * Parameters are never cleared, so running the same instance again resends every earlier
 * parameter.
 */
package com.evriro.kiroco;

import android.content.Context;

import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Sends one request to the app's server. GET sends the parameters as a query string, the other
 * methods send them form-urlencoded in the body. Afterwards the status, the status message and the
 * body (also of an error response) can be read.
 */
public class RestClient {

	private String url;
	/**
	 * Name and value pairs kept in insertion order; a repeated name is sent as a repeated key.
	 */
	private ArrayList<String[]> params = new ArrayList<String[]>();
	private Context context;

	/**
	 * Set only by readResponse, so before a request they hold 0 and null.
	 */
	private int responseCode;
	private String message;
	private String response;

	EsdacLogging el = new EsdacLogging("KIROCO");

	public RestClient(String url) {
		this.url = url;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void addParam(String name, String value) {
		params.add(new String[] { name, value });
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponse() {
		return response;
	}

	public String getErrorMessage() {
		return message;
	}

	public void execute(RequestMethod method) throws IOException {
		String query = encodeParams();
		HttpURLConnection conn;
		if (method == RequestMethod.GET) {
			// An empty query leaves the URL as it is, with no bare '?' added.
			conn = open(query.length() > 0 ? url + "?" + query : url, method);
		} else {
			conn = open(url, method);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(query.getBytes("UTF-8"));
			out.close();
		}
		readResponse(conn);
	}

	public void executeWithHTTPE(RequestMethod method, HttpEntity entity) throws IOException {
		HttpURLConnection conn = open(url, method);
		conn.setDoOutput(true);
		// An entity without a content type sends no Content-Type header, not the form type that
		// execute uses.
		if (entity.getContentType() != null) {
			conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
		}
		OutputStream out = conn.getOutputStream();
		entity.writeTo(out);
		out.close();
		readResponse(conn);
	}

	private String encodeParams() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String[] p : params) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=');
			// A null value is sent as empty: addParam("a", "x y") and addParam("b", null) encode
			// to "a=x+y&b=".
			sb.append(URLEncoder.encode(p[1] == null ? "" : p[1], "UTF-8"));
		}
		return sb.toString();
	}

	private HttpURLConnection open(String address, RequestMethod method) throws IOException {
		el.LogDebug(method + " " + address);
		HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
		// The enum constant's name becomes the HTTP verb, so RequestMethod constants must be
		// spelled as verbs HttpURLConnection accepts.
		conn.setRequestMethod(method.name());
		return conn;
	}

	private void readResponse(HttpURLConnection conn) throws IOException {
		try {
			responseCode = conn.getResponseCode();
			message = conn.getResponseMessage();
			// For a status of 400 or more, HttpURLConnection gives the body on the error stream,
			// and getInputStream would throw. That stream can be null, hence the check below.
			InputStream in = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					body.write(buffer, 0, len);
				}
				in.close();
			}
			// The bytes are decoded as UTF-8; with no stream the response is "".
			response = body.toString("UTF-8");
		} finally {
			// Disconnects even when reading throws; the exception still reaches the caller, and
			// fields set before the failure keep their new values.
			conn.disconnect();
		}
	}
}
