/*
 * Base type for actors that a replay calls once a transaction completes, handing them the finished
 * transaction and the virtual user's state to change.
 */
package com.dalvinia.net.http.processor;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;

/**
 * Acts on a virtual user's state after a transaction completes during a replay.
 */
public abstract class TransactionProcessor extends Actor {

	private static final long serialVersionUID = 1L;

	/**
	 * @param txn the completed transaction, with its replayed response
	 */
	public abstract void process(HttpTransaction txn, UserState state);
}
