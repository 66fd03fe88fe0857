package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.StatusLine;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the HTTP library's message parser: reads whole raw HTTP/1.x messages from a
 * stream. Chunked bodies are de-chunked; a message with a body always leaves here with a
 * Content-Length and no Transfer-Encoding. An absolute request URL is split into its scheme, a
 * Host header and the path.
 */

public class HttpMessageReader {
	/** The next request, or null when the stream ends before one starts. */
	public static HttpRequest readRequest(InputStream in) throws IOException {
		String line = readLine(in);
		while (line != null && line.isEmpty()) {
			line = readLine(in);
		}
		if (line == null) {
			return null;
		}
		String[] parts = line.split(" ");
		if (parts.length != 3) {
			throw new IOException("bad request line: " + line);
		}
		HttpRequestMethod method = HttpRequestMethod.valueOf(parts[0]);
		List<Header> headers = readHeaders(in);
		String target = parts[1];
		String scheme = null;
		int authority_start = target.indexOf("://");
		if (authority_start > 0 && target.startsWith("http")) {
			scheme = target.substring(0, authority_start).toLowerCase();
			int path_start = target.indexOf('/', authority_start + 3);
			String authority = target.substring(authority_start + 3, path_start < 0 ? target.length() : path_start);
			target = path_start < 0 ? "/" : target.substring(path_start);
			headers.removeIf(h -> h.getName().equalsIgnoreCase(HeaderID.HOST.getName()));
			headers.add(0, new Header(HeaderID.HOST, authority));
		}
		RequestLine request_line = new RequestLine(method, target, HttpVersion.parse(parts[2]), scheme);
		MessageBody body = readBody(in, headers, false);
		return new HttpRequest(request_line, toSet(headers), body);
	}

	/** The response to a request made with request_method. */
	public static HttpResponse readResponse(InputStream in, HttpRequestMethod request_method) throws IOException {
		String line = readLine(in);
		if (line == null) {
			throw new EOFException("no response");
		}
		String[] parts = line.split(" ", 3);
		if (parts.length < 2) {
			throw new IOException("bad status line: " + line);
		}
		int code = Integer.parseInt(parts[1]);
		List<Header> headers = readHeaders(in);
		MessageBody body = null;
		if (request_method != HttpRequestMethod.HEAD && code >= 200 && code != 204 && code != 304) {
			body = readBody(in, headers, true);
		}
		StatusLine status_line = StatusLine.createStatusLine(HttpVersion.parse(parts[0]), code, parts.length > 2 ? parts[2] : "");
		return new HttpResponse(status_line, toSet(headers), body);
	}

	private static MessageBody readBody(InputStream in, List<Header> headers, boolean to_eof) throws IOException {
		String encoding = value(headers, HeaderID.TRANSFER_ENCODING);
		String length = value(headers, HeaderID.CONTENT_LENGTH);
		byte[] bytes;
		if (encoding != null && encoding.toLowerCase().contains("chunked")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int size;
			while ((size = Integer.parseInt(required(readLine(in)).split(";")[0].trim(), 16)) > 0) {
				out.write(in.readNBytes(size));
				readLine(in);
			}
			while (!required(readLine(in)).isEmpty()) {
				// trailer headers are dropped
			}
			bytes = out.toByteArray();
		} else if (length != null) {
			bytes = in.readNBytes(Integer.parseInt(length.trim()));
		} else if (to_eof) {
			bytes = in.readAllBytes();
		} else {
			return null;
		}
		headers.removeIf(h -> h.getName().equalsIgnoreCase(HeaderID.TRANSFER_ENCODING.getName())
				|| h.getName().equalsIgnoreCase(HeaderID.CONTENT_LENGTH.getName()));
		headers.add(new Header(HeaderID.CONTENT_LENGTH, Integer.toString(bytes.length)));
		return new MessageBody(bytes);
	}

	private static List<Header> readHeaders(InputStream in) throws IOException {
		List<Header> headers = new ArrayList<Header>();
		String line;
		while (!(line = required(readLine(in))).isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.add(new Header(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
			}
		}
		return headers;
	}

	private static String value(List<Header> headers, HeaderID id) {
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase(id.getName())) {
				return header.getValue();
			}
		}
		return null;
	}

	private static HeaderSet toSet(List<Header> headers) {
		return new HeaderSet(headers.toArray(new Header[headers.size()]));
	}

	private static String required(String line) throws EOFException {
		if (line == null) {
			throw new EOFException("message ended early");
		}
		return line;
	}

	/** One line without its CR LF (or LF), in ISO-8859-1; null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0) {
				return line.length() == 0 ? null : line.toString();
			}
			line.append((char) b);
		}
		int end = line.length();
		return (end > 0 && line.charAt(end - 1) == '\r') ? line.substring(0, end - 1) : line.toString();
	}
}
