/*
 * Holds a named JavaScript text and runs it through javax.script. Each run and each compile check
 * creates a new engine, so no script variables carry over between runs or between virtual users.
 * initUserState binds the UserState under USER_STATE_BINDING before evaluating, so the script can
 * read and change it.
 */
package com.dalvinia.javascript;

import java.io.Serializable;

import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import com.dalvinia.net.http.UserState;
import com.webperfcenter.util.TextFactory;

/**
 * A JavaScript script of the user, run through the JavaScript engine of the Java scripting API
 * (javax.script, name {@link #ENGINE_NAME}). {@link #initUserState(UserState)} runs it for a virtual
 * user, in an engine of its own where the script sees the user's state as
 * {@link #USER_STATE_BINDING}.
 */
public class Script implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String ENGINE_NAME = "javascript";
	/** The name under which a script sees the state of its virtual user. */
	public static final String USER_STATE_BINDING = "user_state";

	private final String _name;
	private final String _text;

	public Script(String name, String text) {
		_name = name;
		_text = text;
	}

	public String getScriptText() {
		return _text;
	}

	static ScriptEngine createEngine() {
		// Engines are discovered through the class loader of Script rather than the thread's
		// context loader.
		ScriptEngine engine = new ScriptEngineManager(Script.class.getClassLoader()).getEngineByName(ENGINE_NAME);
		if (engine == null)
			throw new IllegalStateException(TextFactory.getText("Script.no_engine"));
		return engine;
	}

	/**
	 * @return the compile error of the script text, or null when it compiles.
	 */
	public static String getCompileError(String text) {
		ScriptEngine engine;
		try {
			engine = createEngine();
		} catch (IllegalStateException e) {
			// With no engine installed, the message of the missing engine is returned as the
			// compile error.
			return e.getMessage();
		}
		// An engine that cannot compile ahead reports no error here; faults then show only when
		// the script runs.
		if (!(engine instanceof Compilable))
			return null;
		try {
			((Compilable) engine).compile(text);
			return null;
		} catch (ScriptException e) {
			return e.getMessage();
		}
	}

	/**
	 * Runs the script for the virtual user of the state, in a new engine.
	 * @throws IllegalStateException when there is no JavaScript engine.
	 * @throws ScriptException when the script fails.
	 */
	public void initUserState(UserState state) throws ScriptException {
		ScriptEngine engine = createEngine();
		engine.put(USER_STATE_BINDING, state);
		engine.eval(_text);
	}

	@Override
	public boolean equals(Object o) {
		// Equal scripts need the same class, text and name; hashCode uses only the text, which
		// equal scripts always share.
		return o != null && o.getClass() == getClass() && ((Script) o)._text.equals(_text) && ((Script) o)._name.equals(_name);
	}

	@Override
	public int hashCode() {
		return _text.hashCode();
	}
}
