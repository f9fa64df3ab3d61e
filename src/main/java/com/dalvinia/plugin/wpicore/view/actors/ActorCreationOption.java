/*
 * One way of creating or editing actors of type A: it supplies the dialog, picks a default edit
 * target, says which assignments it can edit, and describes itself; by default it is enabled for
 * every transaction.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.repository.Repository;

import java.util.Collection;

import org.eclipse.swt.widgets.Shell;

public abstract class ActorCreationOption<A extends Actor> {

	/**
	 * ActorListProvider passes the actor being edited as outgoing, or null when a new actor is
	 * being created.
	 */
	public abstract ActorCreationDialog<A> createDialog(Shell s, HttpTransaction txn, HTTPTestCase testcase,
			Repository repo, A outgoing);

	public abstract SourceActorAssignment<A> findDefaultEditTarget(Collection<SourceActorAssignment<A>> actors,
			HttpTransaction txn);

	public abstract boolean supportsEditing(SourceActorAssignment<A> actor);

	public abstract CharSequence getDescription();

	public boolean isEnabledFor(HttpTransaction txn) {
		return true;
	}

}
