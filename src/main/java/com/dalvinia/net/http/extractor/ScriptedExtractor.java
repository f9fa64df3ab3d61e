/*
 * Runs a user script against a response in a new script engine on each call. The engine is given
 * four bindings: the user state, the filtered response text, the request and the response. The
 * script's top level runs first. If it then leaves a global named by EXTRACT_FUNCTION and the
 * engine can invoke functions, that function is called with the current content binding, and a
 * non-null result is stored as UTF-8 bytes in the configured variable. Script failures surface as
 * IllegalStateException, not as the checked extractor exception.
 */
package com.dalvinia.net.http.extractor;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import com.dalvinia.javascript.ExtractorScript;
import com.dalvinia.javascript.Script;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.webperfcenter.util.TextFactory;

/**
 * Runs a script on the response. The script sees the virtual user's state, the searched text
 * ("content"), the request and the response; it sets variables itself, and when it defines a
 * function extract(content), what that returns goes into the extractor's variable.
 */
public class ScriptedExtractor extends EditableHttpExtractor {

	private static final long serialVersionUID = 1L;

	public static final String CONTENT_BINDING = "content";
	public static final String REQUEST_BINDING = "request";
	public static final String RESPONSE_BINDING = "response";
	public static final String EXTRACT_FUNCTION = "extract";

	/**
	 * @param search_everything true to hand the script the whole response (start line, headers and
	 *        content), false for the content only
	 */
	public ScriptedExtractor(ExtractorScript script, String variable_name, boolean search_everything) {
		// The chosen filter decides what captureText hands the script as its content binding.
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
		// A new engine per extraction, so globals a script sets in one run are not seen by the
		// next; the engine is looked up through the class loader of Script.
		ScriptEngine engine = new ScriptEngineManager(Script.class.getClassLoader()).getEngineByName(Script.ENGINE_NAME);
		if (engine == null)
			throw new IllegalStateException(TextFactory.getText("Script.no_engine"));
		engine.put(Script.USER_STATE_BINDING, state);
		// Content is bound before eval, so the script may reassign it; the invocation below reads
		// the binding back, so extract receives whatever the top level left in content.
		engine.put(CONTENT_BINDING, getHttpMessageFilter().captureText(response));
		engine.put(REQUEST_BINDING, request);
		engine.put(RESPONSE_BINDING, response);
		try {
			engine.eval(_script.getScriptText());
			// A script that defines no extract function still runs for what it sets on the state
			// itself, and the extractor's variable is left untouched.
			if (engine instanceof Invocable && engine.get(EXTRACT_FUNCTION) != null) {
				Object value = ((Invocable)engine).invokeFunction(EXTRACT_FUNCTION, engine.get(CONTENT_BINDING));
				// A null result leaves the variable as it was; any other value goes through
				// toString, so the number 42 is stored as the bytes of "42".
				if (value != null)
					state.setVariable(_variable_name, value.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (ScriptException | NoSuchMethodException e) {
			// NoSuchMethodException can come from invokeFunction when the name is bound but cannot
			// be called as a function.
			throw new IllegalStateException(e.getMessage(), e);
		}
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
