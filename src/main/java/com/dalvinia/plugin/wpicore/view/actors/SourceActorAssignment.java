package com.dalvinia.plugin.wpicore.view.actors;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorAssignment;
import com.dalvinia.net.http.actors.ActorList;

/**
 * Actor assignment extended with its source HTTP transaction. 
 */
public class SourceActorAssignment<A extends Actor> extends ActorAssignment<A>
	{
	/**
	 * @param actors actor list the actor belongs to
	 * @param actor assigned actor
	 * @param txn source HTTP transaction
	 */
	public SourceActorAssignment( ActorList<A> actors, A actor, HttpTransaction txn )
		{
		super( actors, actor );
		// The transaction is stored as given and read directly, for example by supportsEditing to
		// decide whether the actor can be edited.
		_transaction = txn;
		}
	
	/**
	 * HTTP transaction linked to the assignment.
	 */
	public final HttpTransaction _transaction;
	}
