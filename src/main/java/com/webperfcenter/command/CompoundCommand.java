/*
 * Runs a fixed list of commands one after another as a single command, with a name and target type
 * used only for its text form.
 */
package com.webperfcenter.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Commands executed as one, in order, on objects of one type. The first command that fails stops
 * the others.
 */
public class CompoundCommand implements Command {
	private final String _name;
	private final Class<?> _target_type;
	private final List<Command> _commands;

	public CompoundCommand(String name, Class<?> target_type, List<Command> commands) {
		_name = name;
		_target_type = target_type;
		// The list is copied, so later changes to the caller's list or array do not change what
		// runs.
		_commands = Collections.unmodifiableList(new ArrayList<Command>(commands));
	}

	public CompoundCommand(String name, Class<?> target_type, Command[] commands) {
		this(name, target_type, Arrays.asList(commands));
	}

	@Override
	public void execute() throws Exception {
		// An exception from one command propagates at once; commands already run are not undone.
		for (Command command : _commands)
			command.execute();
	}

	@Override
	public String toString() {
		// Example: a name Delete, target type Page and three commands give Delete (Page, 3).
		return _name + " (" + _target_type.getSimpleName() + ", " + _commands.size() + ")";
	}
}
