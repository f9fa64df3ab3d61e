/*
 * Configures a testcase's web-form login in two steps. findUsages walks every transaction and
 * remembers each form field whose decoded value equals the recorded user name or password.
 * assignValues then replaces each remembered field's value region in the request body with the
 * identity's data source. The usages list is the state shared between the two calls, and each
 * findUsages call rebuilds it.
 */
package com.dalvinia.analyzer.authorization;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.parsing.Field;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.ProgressListener;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.TestCaseEnumerationAdapter;
import com.webperfcenter.trainer.model.TestCaseEnumerator;

/**
 * Finds where a testcase posts the user name and password the user entered in a web form, and
 * makes those form fields take their values from an identity.
 */
public class WebFormConfigurator {

	public WebFormConfigurator(String username, String password) {
		_username = username;
		_password = password;
	}

	/**
	 * Looks for form fields whose value is the user name or the password.
	 * @return true when both were found
	 */
	public boolean findUsages(HTTPTestCase testcase, final ProgressListener listener) {
		_usages.clear();
		// An array so the anonymous listener can set the flags; index 0 is the user name and index
		// 1 the password.
		final boolean[] found = new boolean[2];
		new TestCaseEnumerator(testcase, new TestCaseEnumerationAdapter() {
			@Override
			public void transaction(HttpTransaction txn, int number) {
				try {
					listener.checkForCancellation();
				} catch (CancelledOperationException e) {
					return; // the rest of the testcase is skipped
				}
				// Requests without parsable body fields are skipped.
				BodyFieldMap fields = txn.getRequest() == null ? null : BodyFieldMap.getMap(txn.getRequest());
				if (fields != null) {
					byte[] content = txn.getRequest().getContentBytes();
					for (int i = 0; i < fields.getNumberFields(); i++) {
						Field field = fields.getFieldByIndex(i);
						// Only name=value pairs have a value to compare.
						if (!field.isFieldNameValuePair())
							continue;
						String value = decode(content, field);
						// Matching is exact and uses the decoded value; a field matching the user
						// name is never also counted as a password, even when both strings are
						// equal.
						if (value.equals(_username)) {
							_usages.add(new Usage(txn, field, true));
							found[0] = true;
						} else if (value.equals(_password)) {
							_usages.add(new Usage(txn, field, false));
							found[1] = true;
						}
					}
				}
				listener.stepCompleted();
			}
		}).enumerate();
		return found[0] && found[1];
	}

	/** The credentials as recorded. */
	public FixedIdentity getRecordedIdentity() {
		return new FixedIdentity(_username, _password, null, null);
	}

	/** Makes every field found take the identity's user name or password. */
	public void assignValues(Identity identity) {
		// fields of one transaction are replaced from the last to the first, so earlier offsets stay valid
		for (int i = _usages.size() - 1; i >= 0; i--) {
			Usage usage = _usages.get(i);
			// The field's new source is the identity's user name source for user-name fields and
			// its password source for all others.
			DataSource source = usage._is_username ? identity.getUsernameSource() : identity.getPasswordSource();
			RequestDataSource request = usage._transaction.getRequestDataSource();
			DataSource body = request.getPart(RequestDataSource.BODY);
			// A body that cannot be split into regions is left unchanged.
			if (!(body instanceof PartitionableDataSource))
				continue;
			// The start and length come from the field as parsed in findUsages, so they index the
			// body bytes as they were then.
			PartitionableDataSource<?> replaced = ((PartitionableDataSource<?>) body).replaceRegion(usage._field.getFieldValueStart(),
				usage._field.getFieldValueLength(), source, DataSourceReplacementConflictHandler.REPLACE_ALL);
			// The request data source is rebuilt with the new body and set back on the
			// transaction.
			usage._transaction.setRequestDataSource(request.withPart(RequestDataSource.BODY, replaced));
		}
	}

	static String decode(byte[] content, Field field) {
		// ISO-8859-1 maps each byte to one char, so the raw text keeps the bytes unchanged; URL
		// decoding then reads %-escapes as UTF-8, for example %C3%A9 gives é.
		String raw = new String(content, field.getFieldValueStart(), field.getFieldValueLength(), java.nio.charset.StandardCharsets.ISO_8859_1);
		if (!field.requiresUrlEncoding())
			return raw;
		try {
			return URLDecoder.decode(raw, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			// A malformed escape falls back to the raw text, so the search goes on instead of
			// failing.
			return raw;
		}
	}

	private static class Usage {

		Usage(HttpTransaction transaction, Field field, boolean is_username) {
			_transaction = transaction;
			_field = field;
			_is_username = is_username;
		}

		final HttpTransaction _transaction;
		final Field _field;
		final boolean _is_username;
	}

	private final String _username;
	private final String _password;
	private final List<Usage> _usages = new ArrayList<Usage>();
}
