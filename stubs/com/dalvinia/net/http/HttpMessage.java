package com.dalvinia.net.http;

import com.dalvinia.util.ByteArrayBuffer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/*
 * Stand-in for the HTTP library's message: headers and an optional body, written back as raw
 * HTTP/1.1 text.
 */

public abstract class HttpMessage {
	protected HttpMessage(HeaderSet headers, MessageBody body) {
		_headers = headers;
		_body = body;
	}

	public HeaderSet getHeaders() {
		return _headers;
	}

	public MessageBody getBody() {
		return _body;
	}

	/** The body bytes, or null without a body. */
	public ByteArrayBuffer getContent() {
		if (_body == null || _body.peekBytes() == null) {
			return null;
		}
		return new ByteArrayBuffer(_body.peekBytes(), _body.getLength());
	}

	/** The body decoded with the charset of the Content-Type (UTF-8 when none is named), or null. */
	public String getTextContent() {
		if (_body == null || _body.peekBytes() == null) {
			return null;
		}
		Charset charset = StandardCharsets.UTF_8;
		String type = _headers.getHeaderValueByID(HeaderID.CONTENT_TYPE);
		int index = type == null ? -1 : type.toLowerCase().indexOf("charset=");
		if (index >= 0) {
			try {
				charset = Charset.forName(type.substring(index + 8).replace("\"", "").split(";")[0].trim());
			} catch (RuntimeException e) {
				// unknown charset: keep UTF-8
			}
		}
		return new String(_body.peekBytes(), charset);
	}

	protected abstract String getStartLine();

	public void writeTo(OutputStream out) throws IOException {
		StringBuilder head = new StringBuilder(getStartLine()).append("\r\n");
		for (int i = 0; i < _headers.getNumberHeaders(); i++) {
			Header header = _headers.getHeader(i);
			head.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
		}
		out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
		if (_body != null && _body.getLength() > 0) {
			out.write(_body.peekBytes(), 0, _body.getLength());
		}
		out.flush();
	}

	private final HeaderSet _headers;
	private final MessageBody _body;
}
