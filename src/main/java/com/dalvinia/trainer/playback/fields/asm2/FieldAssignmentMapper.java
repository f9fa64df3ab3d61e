/*
 * Scans a test case's transactions in order and finds, for each query parameter and form field
 * that still has its recorded value, the earlier response holding that value. It uses the
 * context's detectors, ignored names and equivalency rules. The dynamic-name rules are used to
 * pair each dependant field with the identity field whose value forms its name. Only transactions
 * before the current one are searched, because each transaction joins the "earlier" list after its
 * own fields are examined. Results remain in this object until the next findAssignments, and
 * ApplyFieldAssignmentMapCommand copies them.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.ProgressListener;
import com.webperfcenter.trainer.model.HTTPTestCase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds, for each query parameter and form field of a test case's requests that still has its
 * recorded value, the earlier response that value came from.
 */
public class FieldAssignmentMapper {
	public FieldAssignmentMapper(FieldAssignmentDetectorContext context, HTTPTestCase testcase) {
		_context = context;
		_testcase = testcase;
	}

	/**
	 * One step per transaction.
	 */
	public int countAssignmentProgressSteps() {
		// Matches the stepCompleted call made once for each transaction in findAssignments.
		return _testcase.getNumberTransactions();
	}

	public void setProgressListener(ProgressListener listener) {
		_listener = listener;
	}

	public void findAssignments() throws CancelledOperationException {
		// Each run starts from empty results, so repeated calls do not pile up assignments.
		_assignments.clear();
		_dynamic_names.clear();
		FieldConfigurationMonitor.start();
		List<FieldAssignmentDetector> detectors = _context.getAssignmentDetectorList();
		Set<String> ignored = _context.getIgnoredFieldNames();
		List<HttpTransaction> earlier = new ArrayList<HttpTransaction>();
		List<DynamicallyNamedField> dynamic = new ArrayList<DynamicallyNamedField>();
		for (Map.Entry<String, Set<String>> me : DynamicallyNamedField.createIdentityToDependantView(_context.getPreferenceFile(DynamicallyNamedField.FILE_NAME)).entrySet()) {
			for (String dependant : me.getValue()) {
				try {
					// Dependants that fail DynamicallyNamedField's validation are dropped without
					// stopping the scan.
					dynamic.add(new DynamicallyNamedField(dependant, me.getKey()));
				} catch (IllegalArgumentException e) {
					// an invalid line of the file is skipped, as the preference page marks it
				}
			}
		}
		TransactionIterator it = new TransactionIterator(_testcase);
		while (it.next()) {
			if (_listener != null)
				_listener.checkForCancellation();
			HttpTransaction txn = it.getTransaction();
			Map<NameValueFieldFacade, FieldAssignment> found = new LinkedHashMap<NameValueFieldFacade, FieldAssignment>();
			for (NameValueFieldFacade field : assignableFields(new HttpRequestFieldFacade(txn))) {
				FieldConfigurationMonitor.fieldExamined(field);
				String name = field.getName().getDisplayValue();
				// Ignored names are matched exactly against the field's display name.
				if (ignored.contains(name))
					continue;
				// Detectors are tried in list order, and the first one that finds a source wins.
				for (FieldAssignmentDetector detector : detectors) {
					if (!detector.acceptsField(name))
						continue;
					FieldAssignment assignment = detector.detect(name, field.getNaturalValue().getDisplayValue(), earlier, _context.getEquivalencyContext());
					if (assignment != null) {
						found.put(field, assignment);
						break;
					}
				}
			}
			if (!found.isEmpty())
				_assignments.put(txn, found);
			findDynamicNames(txn, dynamic);
			// Added only after its own fields are examined, so a request is never matched against
			// its own response.
			earlier.add(txn);
			if (_listener != null)
				_listener.stepCompleted();
		}
	}

	/**
	 * The assignments found, by transaction and field.
	 */
	public Map<HttpTransaction, Map<NameValueFieldFacade, FieldAssignment>> getAssignments() {
		return _assignments;
	}

	/**
	 * The fields of the request whose name is made of the value of its identity field: their
	 * name is to take the identity's value.
	 */
	private void findDynamicNames(HttpTransaction txn, List<DynamicallyNamedField> dynamic) {
		// Without rules there is nothing to match, so the request tree is not built.
		if (dynamic.isEmpty())
			return;
		List<NameValueFieldFacade> fields = new ArrayList<NameValueFieldFacade>();
		// Collects every pair in the request, including headers, not only the assignable fields.
		collectPairs(new HttpRequestFieldFacade(txn), fields);
		for (DynamicallyNamedField dnf : dynamic) {
			for (NameValueFieldFacade identity : fields) {
				if (!identity.getDisplayName().equals(dnf.getIdentity()))
					continue;
				// For example, the rule "row_*_qty" with identity "row" and a field row=3 expects
				// a field named "row_3_qty". Every such field other than the identity itself is
				// recorded.
				String name = dnf.getPrefix() + identity.getNaturalValue().getDisplayValue() + dnf.getSuffix();
				for (NameValueFieldFacade dependant : fields) {
					if (dependant != identity && dependant.getDisplayName().equals(name))
						_dynamic_names.add(new Object[] { dependant, identity, dnf });
				}
			}
		}
	}

	/**
	 * Each field whose name is made of an identity field's value: the field, the identity field
	 * and the rule.
	 */
	List<Object[]> getDynamicNames() {
		return _dynamic_names;
	}

	private static void collectPairs(FieldFacade field, List<NameValueFieldFacade> result) {
		// Also descends into a pair's children, so pairs nested inside a value are found as well.
		if (field instanceof NameValueFieldFacade)
			result.add((NameValueFieldFacade)field);
		List<? extends FieldFacade> children = field.getChildren();
		if (children != null) {
			for (FieldFacade child : children)
				collectPairs(child, result);
		}
	}

	/**
	 * The query parameters and form fields whose value the user has not configured.
	 */
	private static List<NameValueFieldFacade> assignableFields(FieldFacade field) {
		List<NameValueFieldFacade> result = new ArrayList<NameValueFieldFacade>();
		collect(field, result);
		return result;
	}

	private static void collect(FieldFacade field, List<NameValueFieldFacade> result) {
		// Descent stops at a query parameter or form field, so pairs nested inside its value are
		// not collected. Other pairs, such as headers, are searched through.
		if (field instanceof NameValueFieldFacade && (field.isType(FieldType.QueryParameter) || field.isType(FieldType.FormField))) {
			DataSource source = ((NameValueFieldFacade)field).getNaturalValue().getCurrentSource(true);
			// Only values whose initial author is Recorded are kept; a value with any other
			// initial author is left alone.
			if (source != null && AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(source)))
				result.add((NameValueFieldFacade)field);
			return;
		}
		List<? extends FieldFacade> children = field.getChildren();
		if (children != null) {
			for (FieldFacade child : children)
				collect(child, result);
		}
	}

	private final FieldAssignmentDetectorContext _context;
	private final HTTPTestCase _testcase;
	private ProgressListener _listener;
	/**
	 * Triples {dependant, identity, DynamicallyNamedField}, in the order found.
	 */
	private final List<Object[]> _dynamic_names = new ArrayList<Object[]>();
	/**
	 * Transactions in test-case order. A transaction appears only when at least one of its fields
	 * was assigned.
	 */
	private final Map<HttpTransaction, Map<NameValueFieldFacade, FieldAssignment>> _assignments = new LinkedHashMap<HttpTransaction, Map<NameValueFieldFacade, FieldAssignment>>();
}
