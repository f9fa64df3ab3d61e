/*
 * Builds a support request and posts it. The setters collect the title, description and
 * attachments, and send then encodes them, with the form's name and the email, into one
 * multipart/form-data body. It posts that body asynchronously to the upload servlet on the portal
 * host and converts the answer into an Apache HttpResponse. The same URL, header and body are also
 * kept as an Apache request for getRequestForDebugging. Call the setters before send, because the
 * body is built and the attachment files are read only at send time.
 */
package com.dalvinia.support;

import com.dalvinia.privilege.SupportForm;
import com.webperfcenter.trainer.model.SystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpResponse;

/**
 * A support request: a title, a description and attached files, posted as a multipart form to the
 * support servlet of the portal website that the settings name.
 */
public class SupportQuestion {

	private static final String UPLOAD_PATH_PREFIX = "/WPIServlets/SupportRequestUpload";

	private static class Attachment {
		final String _field, _filename, _mime_type;
		final File _file;

		Attachment(String field, String filename, File file, String mime_type) {
			_field = field;
			_filename = filename;
			_file = file;
			_mime_type = mime_type;
		}
	}

	private final SupportForm _form;
	private final String _email;
	/**
	 * One random boundary per question, shared by every part of the body and by the Content-Type
	 * header; the UUID's dashes are removed, leaving 32 hex digits after the prefix.
	 */
	private final String _boundary = "----support" + UUID.randomUUID().toString().replace("-", "");
	private final List<Attachment> _attachments = new ArrayList<Attachment>();
	private String _title = "";
	private String _description = "";
	private HttpRequest _request;

	public SupportQuestion(SupportForm form, String email) {
		_form = form;
		_email = email;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public void attachFile(String field, String filename, File file, String mime_type) {
		_attachments.add(new Attachment(field, filename, file, mime_type));
	}

	/** Posts the request; the future gives the server's answer. */
	public Future<HttpResponse> send() throws IOException {
		// The form is appended directly after the servlet path through string concatenation.
		String url = "https://" + SystemProperties.getInstance().getPortalWebsiteHost() + UPLOAD_PATH_PREFIX + _form;
		// Building the body first means an unreadable attachment throws IOException before
		// anything is sent.
		byte[] body = createBody();
		String content_type = "multipart/form-data; boundary=" + _boundary;
		BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("POST", url);
		request.setHeader("Content-Type", content_type);
		request.setEntity(new ByteArrayEntity(body));
		// The Apache request is only recorded; the request actually sent is the java.net.http one
		// built below from the same URL, header and body.
		_request = request;

		java.net.http.HttpRequest post = java.net.http.HttpRequest.newBuilder(URI.create(url))
			.header("Content-Type", content_type)
			.POST(java.net.http.HttpRequest.BodyPublishers.ofByteArray(body))
			.build();
		// A new client for each send, following normal redirects; a network failure completes the
		// future exceptionally instead of making send throw.
		CompletableFuture<java.net.http.HttpResponse<byte[]>> answer = HttpClient.newBuilder()
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build()
			.sendAsync(post, java.net.http.HttpResponse.BodyHandlers.ofByteArray());
		return answer.thenApply(SupportQuestion::toResponse);
	}

	private static HttpResponse toResponse(java.net.http.HttpResponse<byte[]> answer) {
		// The reason phrase is left null because the java.net.http response carries none; every
		// value of a repeated header is added as its own header.
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, answer.statusCode(), null);
		answer.headers().map().forEach((name, values) -> values.forEach(value -> response.addHeader(name, value)));
		response.setEntity(new ByteArrayEntity(answer.body()));
		return response;
	}

	/** @return the request last sent, or null before {@link #send()} */
	public HttpRequest getRequestForDebugging() {
		return _request;
	}

	private byte[] createBody() throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Fields go in a fixed order before the files; a null form sends an empty form field.
		addField(body, "form", _form == null ? "" : _form.name());
		addField(body, "email", _email);
		addField(body, "title", _title);
		addField(body, "description", _description);
		for (Attachment attachment : _attachments) {
			// Each file part names its field and file; double quotes in the filename become
			// underscores so they can't end the quoted value early.
			write(body, "--" + _boundary + "\r\nContent-Disposition: form-data; name=\"" + attachment._field + "\"; filename=\""
				+ attachment._filename.replace("\"", "_") + "\"\r\nContent-Type: " + attachment._mime_type + "\r\n\r\n");
			// The whole file is read into memory.
			body.write(Files.readAllBytes(attachment._file.toPath()));
			write(body, "\r\n");
		}
		// The closing delimiter, the boundary with two trailing dashes, ends the multipart body.
		write(body, "--" + _boundary + "--\r\n");
		return body.toByteArray();
	}

	private void addField(ByteArrayOutputStream body, String name, String value) throws IOException {
		// A null value is sent as an empty field; the value is written as it is, in UTF-8.
		write(body, "--" + _boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + (value == null ? "" : value) + "\r\n");
	}

	private static void write(ByteArrayOutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
	}
}
