/*
 * Provides one constant per actor kind, each an anonymous subclass that fetches that kind's
 * ActorList from a transaction. Through accessors(), code can handle extractors, validators and
 * processors alike.
 */
package com.dalvinia.net.http.actors;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.net.http.validator.HttpValidator;

/**
 * Finds the list of one kind of actor on a transaction.
 */
public abstract class ActorListAccessor<A extends Actor> {

	public static final ActorListAccessor<HttpExtractor> EXTRACTORS = new ActorListAccessor<HttpExtractor>(HttpExtractor.class) {
		@Override
		public ActorList<HttpExtractor> getListFrom(HttpTransaction txn) {
			return txn.getExtractors();
		}
	};

	public static final ActorListAccessor<HttpValidator> VALIDATORS = new ActorListAccessor<HttpValidator>(HttpValidator.class) {
		@Override
		public ActorList<HttpValidator> getListFrom(HttpTransaction txn) {
			return txn.getValidators();
		}
	};

	public static final ActorListAccessor<TransactionProcessor> PROCESSORS = new ActorListAccessor<TransactionProcessor>(TransactionProcessor.class) {
		@Override
		public ActorList<TransactionProcessor> getListFrom(HttpTransaction txn) {
			return txn.getProcessors();
		}
	};

	/**
	 * Declared after the three constants so that they are already set when this list is built; in
	 * the other order it would hold nulls. It also fixes the order: extractors, validators,
	 * processors.
	 */
	private static final List<ActorListAccessor<? extends Actor>> ACCESSORS =
		Collections.unmodifiableList(Arrays.<ActorListAccessor<? extends Actor>>asList(EXTRACTORS, VALIDATORS, PROCESSORS));

	protected ActorListAccessor(Class<A> type) {
		_type = type;
	}

	/** Every kind of actor list a transaction has. */
	public static List<ActorListAccessor<? extends Actor>> accessors() {
		return ACCESSORS;
	}

	public abstract ActorList<A> getListFrom(HttpTransaction txn);

	/**
	 * The element class given at construction, available to code that holds the accessor with an
	 * unknown type argument.
	 */
	public Class<A> getActorType() {
		return _type;
	}

	private final Class<A> _type;
}
