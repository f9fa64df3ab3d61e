/*
 * Undoable command holding its own copy of actor assignments. Execute creates them in list order
 * and undo deletes them from last to first.
 */
package com.webperfcenter.trainer.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.dalvinia.net.http.actors.ActorAssignment;
import com.webperfcenter.command.Command;

/**
 * Adds actors (validators, extractors...) to the transactions they were assigned to.
 */
public class CreateActorsCommand implements Command {

	public CreateActorsCommand(Collection<? extends ActorAssignment<?>> assignments) {
		_assignments = new ArrayList<ActorAssignment<?>>(assignments);
	}

	public void execute() {
		for (ActorAssignment<?> assignment : _assignments)
			assignment.create();
	}

	public void undo() {
		// Reverse order undoes the creations as a stack would, last created first.
		for (int i = _assignments.size() - 1; i >= 0; i--)
			_assignments.get(i).delete();
	}

	private final List<ActorAssignment<?>> _assignments;
}
