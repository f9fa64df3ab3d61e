/*
 * Undoable command that walks every page and transaction of a testcase and asks the accessor for
 * each transaction's actor list. It deletes the actors tagged with the given tag and records an
 * assignment for each one. Undo recreates them in the order they were removed.
 */
package com.webperfcenter.trainer.command;

import java.util.ArrayList;
import java.util.List;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorAssignment;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.actors.ActorListAccessor;
import com.webperfcenter.command.Command;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;

/**
 * Removes from every transaction of a testcase the actors of one kind that carry a tag.
 */
public class RemoveActorsCommand implements Command {

	public RemoveActorsCommand(HTTPTestCase testcase, String tag, ActorListAccessor<? extends Actor> accessor) {
		_testcase = testcase;
		_tag = tag;
		_accessor = accessor;
	}

	public void execute() {
		// Cleared so that undo after a repeated execute recreates only the actors removed by the
		// last run.
		_removed.clear();
		for (WebPage page : _testcase.getWebPages(true))
			for (HttpTransaction txn : page.getTransactions(false))
				removeTagged(_accessor.getListFrom(txn));
	}

	private <A extends Actor> void removeTagged(ActorList<A> actors) {
		// Iterates over a copy, so the loop is not disturbed if a delete changes the list being
		// walked.
		for (A actor : new ArrayList<A>(actors.getActors())) {
			if (actor.isTagged(_tag)) {
				ActorAssignment<A> assignment = new ActorAssignment<A>(actors, actor);
				assignment.delete();
				_removed.add(assignment);
			}
		}
	}

	public void undo() {
		for (ActorAssignment<?> assignment : _removed)
			assignment.create();
		_removed.clear();
	}

	private final HTTPTestCase _testcase;
	private final String _tag;
	private final ActorListAccessor<? extends Actor> _accessor;
	private final List<ActorAssignment<?>> _removed = new ArrayList<ActorAssignment<?>>();
}
