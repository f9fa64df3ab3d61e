/*
 * Turns a FieldAssignmentMapper's results into configuration, in a way that can be undone. For
 * each assignment, execute adds a delimited extractor to the source transaction and points the
 * field's value at the user variable that extractor fills. It then rebuilds each dynamic name from
 * its identity field. Before the first change to a transaction, it saves that transaction's
 * request data source; it also records every extractor it adds. undo removes those extractors and
 * restores the saved sources, then clears both records.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictRegionException;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies the assignments a mapper found: each source transaction gets an extractor that puts the
 * value into a user variable named after the field, and the field takes that variable. A
 * dynamically named field's name takes the value of its identity field. Undo takes all back.
 */
public class ApplyFieldAssignmentMapCommand {
	private ApplyFieldAssignmentMapCommand(Map<HttpTransaction, Map<NameValueFieldFacade, FieldAssignment>> assignments, List<Object[]> dynamic_names) {
		_assignments = assignments;
		_dynamic_names = dynamic_names;
	}

	public static ApplyFieldAssignmentMapCommand createApplyAsmCommand(FieldAssignmentMapper mapper) {
		// The outer map and list are copies, so a later findAssignments, which clears the mapper's
		// own collections, does not empty this command. The inner per-transaction maps are shared.
		return new ApplyFieldAssignmentMapCommand(new LinkedHashMap<HttpTransaction, Map<NameValueFieldFacade, FieldAssignment>>(mapper.getAssignments()),
			new ArrayList<Object[]>(mapper.getDynamicNames()));
	}

	public void execute() throws DataSourceReplacementConflictRegionException {
		for (Map.Entry<HttpTransaction, Map<NameValueFieldFacade, FieldAssignment>> me : _assignments.entrySet()) {
			HttpTransaction txn = me.getKey();
			// Only the first backup of a transaction is kept, so undo restores its state from
			// before this execute touched it, even when both loops change the same transaction.
			if (!_request_backup.containsKey(txn))
				_request_backup.put(txn, txn.getRequestDataSource());
			for (Map.Entry<NameValueFieldFacade, FieldAssignment> fa : me.getValue().entrySet()) {
				FieldAssignment assignment = fa.getValue();
				String variable = assignment.getFieldName();
				// The extractor captures, from the source transaction's messages, the text between
				// the assignment's prefix and suffix into a variable named after the field.
				HttpExtractor extractor = new StringDelimitedExtractor(assignment.getPrefix(), assignment.getSuffix(), 1, variable, null, HttpMessageFilters.EVERYTHING);
				assignment.getSource().getExtractors().addExtractor(extractor);
				// Recorded as {source transaction, extractor}, right after the extractor is added.
				// If a later setSource throws, undo can still remove everything added up to that
				// point.
				_added_extractors.add(new Object[] { assignment.getSource(), extractor });
				fa.getKey().getNaturalValue().setSource(new UserStateSource(DataSourceInitializer.createUserInitiatedContext(), variable), false,
					DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
			}
		}
		// a dynamically named field's name: the identity's value (as now configured) between the
		// fixed parts of the name
		for (Object[] dynamic : _dynamic_names) {
			NameValueFieldFacade dependant = (NameValueFieldFacade)dynamic[0];
			NameValueFieldFacade identity = (NameValueFieldFacade)dynamic[1];
			DynamicallyNamedField dnf = (DynamicallyNamedField)dynamic[2];
			HttpTransaction txn = FieldFacades.getRequest(dependant).getTransaction();
			if (!_request_backup.containsKey(txn))
				_request_backup.put(txn, txn.getRequestDataSource());
			DataSourceInitializer init = DataSourceInitializer.createUserInitiatedContext();
			// The new name is a concatenation of three sources: the rule's fixed prefix, the
			// identity value's current decoded source, and the fixed suffix.
			DataSource name = new ConcatenatingDataSource<Object>(init, Arrays.asList(new FixedValueSource<Object>(init, dnf.getPrefix()),
				identity.getNaturalValue().getCurrentSource(true), new FixedValueSource<Object>(init, dnf.getSuffix())));
			dependant.getName().setSource(name, false, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
		}
	}

	public void undo() {
		// Extractors are removed first; restoring the request data sources then puts back each
		// transaction's request as it was before execute.
		for (Object[] added : _added_extractors)
			((HttpTransaction)added[0]).getExtractors().removeActor((HttpExtractor)added[1]);
		_added_extractors.clear();
		for (Map.Entry<HttpTransaction, RequestDataSource> me : _request_backup.entrySet())
			me.getKey().setRequestDataSource(me.getValue());
		_request_backup.clear();
	}

	private final Map<HttpTransaction, Map<NameValueFieldFacade, FieldAssignment>> _assignments;
	private final List<Object[]> _dynamic_names;
	/**
	 * The request data source of each changed transaction, as it was before its first change, in
	 * the order the transactions were first changed.
	 */
	private final Map<HttpTransaction, RequestDataSource> _request_backup = new LinkedHashMap<HttpTransaction, RequestDataSource>();
	/**
	 * Pairs {source HttpTransaction, HttpExtractor}, one for each extractor added by execute.
	 */
	private final List<Object[]> _added_extractors = new ArrayList<Object[]>();
}
