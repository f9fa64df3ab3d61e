package com.dalvinia.plugin.wpicore.editors.testcase.status;

import com.webperfcenter.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.FreeformStatusValidator;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.plugin.wpicore.view.actors.ActorsView;
import com.dalvinia.plugin.wpicore.view.actors.FreeformStatusValidatorCreationOption;
import com.dalvinia.plugin.wpicore.view.actors.SourceActorAssignment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Value within a {@link StatusValidatorCellEditor}. It reports the most generic
 * {@link FreeformStatusValidator} from among all active validators on the transactions displayed
 * within the cell editor.
 */
class StatusValidatorCellEditorValue {

	/**
	 * Get the list of targets currently represented by this set of validators.
	 */
	final Collection<HttpTransaction> _transactions;
	/**
	 * The saved assignments of all active status validators from all targets, based when this cell
	 * editor was initialized. If the targets don't have validators yet, then this list will not
	 * contain any entries that correspond to them.
	 */
	final List<SourceActorAssignment<HttpValidator>> _active_validators;

	/**
	 * Builds the value from the current model. Transactions without a status validator are
	 * skipped, so _active_validators can be shorter than txns, and txns.size() is only an upper
	 * bound for its capacity.
	 */
	public StatusValidatorCellEditorValue(Collection<HttpTransaction> txns) {
		_transactions = txns;
		_active_validators = new ArrayList<SourceActorAssignment<HttpValidator>>(txns.size());

		/*
		 * Collect all of the active status validators from the transactions currently being edited. The
		 * aggregate validation set will be constructed based on all of them.
		 */
		for (HttpTransaction txn : txns) {
			Collection<SourceActorAssignment<HttpValidator>> availablevalidators = ActorsView.VALIDATORS
					.getAssignments(txn);

			// Filter out everything except for status code target validators
			SourceActorAssignment<HttpValidator> statusvalidator = STATUS_VALIDATOR_EDIT_OPTION
					.findDefaultEditTarget(availablevalidators, txn);
			if (statusvalidator != null) {
				_active_validators.add(statusvalidator);
			}
		}
	}
	
	/**
	 * Stores both lists as given; used to report the result of an edit.
	 */
	public StatusValidatorCellEditorValue(List<HttpTransaction> txns, List<SourceActorAssignment<HttpValidator>> validators) {
		_transactions = txns;
		_active_validators = validators;
	}

	/**
	 * Get the validator that can compare all status codes from the active validators that
	 * are currently assigned to the transactions in this cell editor.
	 * <p>
	 * If there are no validators assigned, this will return <code>null</code>.
	 */
	public FreeformStatusValidator getMostGenericValidator() {
		// Zero validators gives null and one gives the assigned instance itself. Two or more give
		// a new validator holding the union of their codes, e.g. {200} and {200, 302} become {200,
		// 302}.
		switch (_active_validators.size()) {
		case 0:
			return null;
		case 1:
			// Relies on the edit option's filter returning only FreeformStatusValidator instances;
			// this cast is not guarded.
			return (FreeformStatusValidator) _active_validators.get(0)._actor;
		default:
			Set<Integer> codes = new HashSet<Integer>();
			for (SourceActorAssignment<HttpValidator> saa : _active_validators) {
				// A validator of another type is logged and skipped, so its codes are left out of
				// the union.
				try {
					FreeformStatusValidator validator = (FreeformStatusValidator) saa._actor;
					codes.addAll(validator.getStatusCodes());
				} catch (ClassCastException cce) {
					// This isn't a status code validator
					Debug.log.out("FreeformStatusValidator - validator filter allowed wrong type to pass through?",
							cce);
				}
			}

			return new FreeformStatusValidator(codes);
		}
	}

	/**
	 * Report all of the unique status codes we validate from all of the active status validators on
	 * the transactions being edited as a comma-separated list.
	 */
	@Override
	public String toString() {
		FreeformStatusValidator validator = getMostGenericValidator();
		if (validator == null) {
			// Shows a blank cell when no edited transaction has a status validator.
			return "";
		}

		return validator.getStatusCodesList();
	}

	/**
	 * Shared instance used both to pick each transaction's status validator and to create the edit
	 * dialog.
	 */
	static final FreeformStatusValidatorCreationOption STATUS_VALIDATOR_EDIT_OPTION = new FreeformStatusValidatorCreationOption();

}
