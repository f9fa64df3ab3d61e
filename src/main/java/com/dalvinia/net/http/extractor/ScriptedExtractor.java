package com.dalvinia.net.http.extractor;

import java.util.Collection;
import java.util.Collections;

import com.dalvinia.javascript.ExtractorScript;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.webperfcenter.util.TextFactory;

/**
 * Runs a script on the response; the script sets the variables.
 */
public class ScriptedExtractor extends EditableHttpExtractor {

	private static final long serialVersionUID = 1L;

	/**
	 * @param search_everything true to hand the script the whole response (start line, headers and
	 *        content), false for the content only
	 */
	public ScriptedExtractor(ExtractorScript script, String variable_name, boolean search_everything) {
		super(search_everything ? HttpMessageFilters.EVERYTHING : HttpMessageFilters.CONTENT);
		_script = script;
		_variable_name = variable_name;
	}

	public ExtractorScript getScript() {
		return _script;
	}

	@Override
	public void extractData(HttpRequest request, HttpResponse response, UserState state, HttpTransaction txn)
		throws ExtractorSourceNotFoundException {
		if (response == null)
			throw new ExtractorSourceNotFoundException("no response");
		throw new UnsupportedOperationException("script extraction needs the script engine of com.dalvinia.javascript");
	}

	@Override
	public Collection<String> getUserVariableNames() {
		return Collections.singletonList(_variable_name);
	}

	@Override
	public CharSequence getDescription() {
		return TextFactory.getText("ScriptedExtractor.description", _variable_name);
	}

	private final ExtractorScript _script;
	private final String _variable_name;
}
