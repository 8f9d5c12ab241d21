package com.valbevan.fusionreactor.core.universalProcessor;

import com.valbevan.fusionreactor.http.HttpServletResponseProxy;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes an HTTP response in one of two modes: raw lines to an OutputStream, or through a servlet
 * response proxy. The mode depends on whether response is null.
 */
public class ResponseProxy {
	OutputStream os = null;
	HttpServletResponseProxy response = null;

	public ResponseProxy(OutputStream os) {

		this.os = os;
	}

	public ResponseProxy(HttpServletResponseProxy response) {
		this.response = response;
	}

	/**
	 * In stream mode the header becomes a "name: value" line. Otherwise it is added to the
	 * response.
	 */
	public void outputHeader(String name, String value) {
		String line = name + ": " + value;
		if (response == null)
			osWriteLine(line);
		else
			response.addHeader(name, value);
	}

	public void osWriteLine(String text) {
		// Takes the stream from the response on first use when none was given.
		getOutputStream();
		try {
			// ISO-8859-1 gives one byte per char. Each line is flushed immediately, and I/O errors
			// are printed, not thrown.
			os.write((text+"\n").getBytes("ISO-8859-1"));
			os.flush();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void outputStatus(int status) {
		// In stream mode the status line uses the code and its reason phrase from the table below.
		if (response == null)
			osWriteLine("HTTP/1.1 " + String.valueOf(status) + " "
					+ getReason(status));
		else
			response.setStatus(status);
	}

	public OutputStream getOutputStream() {
		if (os == null)
			try {
				os = response.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		return os;
	}

	/**
	 * Maps status codes to reason phrases. Only the raw status line uses it.
	 */
	static private Map map = new HashMap();
	static {
		map.put(new Integer(100), "Continue");
		map
				.put(new Integer(101),
						"Switching Protocols");
		map.put(new Integer(200), "OK");
		map.put(new Integer(201), "Created");
		map.put(new Integer(202), "Accepted");
		map.put(new Integer(203),
				"Non-Authoritative Information");
		map.put(new Integer(204), "No Content");
		map.put(new Integer(205), "Reset Content");
		map.put(new Integer(206), "Partial Content");
		map.put(new Integer(207), "Multi-Status");
		map.put(new Integer(300), "Multiple Choices");
		map.put(new Integer(301), "Moved Permanently");
		map.put(new Integer(302), "Moved Temporarily");
		map.put(new Integer(303), "See Other");
		map.put(new Integer(304), "Not Modified");
		map.put(new Integer(305), "Use Proxy");
		map.put(new Integer(307), "Temporary Redirect");
		map.put(new Integer(400), "Bad Request");
		map.put(new Integer(401), "Unauthorized");
		map.put(new Integer(402), "Payment Required");
		map.put(new Integer(403), "Forbidden");
		map.put(new Integer(404), "Not Found");
		map.put(new Integer(405), "Method Not Allowed");
		map.put(new Integer(406), "Not Acceptable");
		map
				.put(new Integer(407),
						"Proxy Authentication Required");
		map.put(new Integer(408), "Request Timeout");
		map.put(new Integer(409), "Conflict");
		map.put(new Integer(410), "Gone");
		map.put(new Integer(411), "Length Required");
		map.put(new Integer(412), "Precondition Failed");
		map
				.put(new Integer(413),
						"Request Entity Too Large");
		map.put(new Integer(414), "Request-URI Too Long");
		map.put(new Integer(415), "Unsupported Media Type");
		map
				.put(new Integer(416),
						"Requested Range Not Satisfiable");
		map.put(new Integer(417), "Expectation Failed");
		map.put(new Integer(422), "Unprocessable Entity");
		map.put(new Integer(423), "Locked");
		map.put(new Integer(424), "Failed Dependency");
		map.put(new Integer(500), "Internal Server Error");
		map.put(new Integer(501), "Not Implemented");
		map.put(new Integer(502), "Bad Gateway");
		map.put(new Integer(503), "Service Unavailable");
		map.put(new Integer(504), "Gateway Timeout");
		map.put(new Integer(505),
				"HTTP Version Not Supported");
		map.put(new Integer(507), "Insufficient Storage");
	}

	static private String getReason(int status) {
		return (String) map.get(new Integer(status));
	}

	/**
	 * Stream mode flushes and closes the stream. Response mode only flushes the buffer and leaves
	 * the response open.
	 */
	public void done() {
		try {
			if (response == null) {
				os.flush();
				os.close();
			} else
				response.flushBuffer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void endHeaders() {
		try {
			if (response == null) {
				// The empty line ends the header block, so body bytes belong only after this call.
				osWriteLine("");
				getOutputStream().flush();
			} else
				response.flushBuffer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
