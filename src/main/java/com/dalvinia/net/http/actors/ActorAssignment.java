/*
 * Pairs an actor with its list, so the same pair can add the actor and later take it out again.
 */
package com.dalvinia.net.http.actors;

/**
 * An actor together with the list it belongs (or is to belong) to.
 */
public class ActorAssignment<A extends Actor> {

	public ActorAssignment(ActorList<A> actors, A actor) {
		_actors = actors;
		_actor = actor;
	}

	/** Adds the actor to its list. */
	public void create() {
		_actors.addActor(_actor);
	}

	/** Removes the actor from its list. */
	public void delete() {
		// Resolves to removeActor(A), which removes by identity, so only this very instance leaves
		// the list.
		_actors.removeActor(_actor);
	}

	public final ActorList<A> _actors;
	public final A _actor;
}
