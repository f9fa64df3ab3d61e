/*
 * Produces a source's bytes by evaluating a stored JavaScript text each time the source is
 * assembled, with the assembler's user state bound into a fresh engine. Equality and hashing
 * depend on the script only, so two sources with equal scripts are interchangeable.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.javascript.DatasourceScript;
import com.dalvinia.javascript.Script;
import com.webperfcenter.util.TextFactory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * A value computed by a user's script.
 */
public class ScriptedSource<Implementation> extends AbstractDataSource<Implementation> {
	public ScriptedSource(DataSourceInitializer init, DatasourceScript script) {
		super(init);
		_script = script;
	}

	public DatasourceScript getScript() {
		return _script;
	}

	/**
	 * Runs the script in a new JavaScript engine that sees the user's state; the value is the
	 * script's result (the value of its last statement) as text, empty when it has none.
	 *
	 * @throws IllegalStateException when there is no JavaScript engine
	 * @throws IllegalArgumentException when the script fails
	 */
	@Override
	public ByteBuffer assemble(DataSourceAssembler assembler) {
		// A new engine per call means no variables survive from one assembly to the next. The
		// engine is looked up through the class loader of Script.
		ScriptEngine engine = new ScriptEngineManager(Script.class.getClassLoader()).getEngineByName(Script.ENGINE_NAME);
		if (engine == null)
			throw new IllegalStateException(TextFactory.getText("Script.no_engine"));
		engine.put(Script.USER_STATE_BINDING, assembler.getUserState());
		Object result;
		try {
			result = engine.eval(_script.getScriptText());
		} catch (ScriptException e) {
			// Wrapping keeps the script error's message and cause while throwing an unchecked
			// exception.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		// A result of 42 becomes the text "42" encoded in UTF-8; a null result gives no bytes.
		return ByteBuffer.wrap(result == null ? new byte[0] : String.valueOf(result).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ScriptedSource && Objects.equals(((ScriptedSource)o)._script, _script);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(_script);
	}

	@Override
	public String toString() {
		return "script";
	}

	private final DatasourceScript _script;
	private static final long serialVersionUID = 1L;
}
