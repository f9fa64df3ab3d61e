/*
 * Opens a blocking dialog seeded from the current cell value, to build one status-code validator,
 * and assigns that validator to every transaction the cell covers. All changes run together as one
 * ConfigureActorOperation through the editor's operation helper. Transactions that already had a
 * status validator get an edit pairing the old assignment with the new one; the rest get an edit
 * with no previous assignment. The cell then receives a new value describing the new assignments,
 * or null if the dialog is cancelled, returns no validator, or the operation fails.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.status;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.viewers.AutoActivatingDialogCellEditor;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.plugin.wpicore.editors.testcase.ConfigureActorOperation;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.view.actors.ActorCreationDialog;
import com.dalvinia.plugin.wpicore.view.actors.EditedActor;
import com.dalvinia.plugin.wpicore.view.actors.SourceActorAssignment;
import com.dalvinia.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

class StatusValidatorCellEditor extends AutoActivatingDialogCellEditor {

	public StatusValidatorCellEditor(Composite parent, TestcaseEditorPane editor) {
		super(parent);
		_editor = editor;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		// The cast assumes the value came from StatusValidatorEditingSupport.getValue, which
		// always builds a StatusValidatorCellEditorValue.
		StatusValidatorCellEditorValue value = (StatusValidatorCellEditorValue) getValue();
		// The dialog gets the first transaction as context and the merged validator as its preset.
		// With several validated rows, the preset is the union of all their codes; with none, it
		// is null.
		ActorCreationDialog<HttpValidator> dialog = StatusValidatorCellEditorValue
				.STATUS_VALIDATOR_EDIT_OPTION.createDialog(cellEditorWindow.getShell(),
						CollectionUtils.first(value._transactions), _editor.getCoreData().testcase,
						_editor.getCoreData().repository, value.getMostGenericValidator());
		dialog.setBlockOnOpen(true);
		int rc = dialog.open();
		// Returning null here, as on every failure path, means no new value was chosen.
		if (rc != Window.OK) {
			return null;
		}

		HttpValidator result = dialog.getActor();
		if (result == null) {
			return null;
		}

		return replaceValidator(value, result);
	}

	private StatusValidatorCellEditorValue replaceValidator(StatusValidatorCellEditorValue contents,
			HttpValidator replacement) {
		/*
		 * Make the replacement validator the active validator for all transactions that are currently the
		 * focus of this cell editor.
		 */
		List<HttpTransaction> txns_processed = new ArrayList<HttpTransaction>();
		List<EditedActor<HttpValidator>> edits = new ArrayList<EditedActor<HttpValidator>>();
		List<SourceActorAssignment<HttpValidator>> replacements = new ArrayList<SourceActorAssignment<HttpValidator>>();

		// Each saved assignment pairs its old validator with a new assignment that puts the
		// replacement on the same transaction.
		for (SourceActorAssignment<HttpValidator> saa : contents._active_validators) {
			// There's already a validator on this transaction
			HttpTransaction txn = saa._transaction;
			SourceActorAssignment<HttpValidator> replacement_assignment = new SourceActorAssignment<HttpValidator>(
					txn.getValidators(), replacement, txn);
			replacements.add(replacement_assignment);
			edits.add(new EditedActor<HttpValidator>(saa, replacement_assignment));
			txns_processed.add(txn);
		}

		/*
		 * Find any transactions which do not currently have a validator and assign our replacement to
		 * them as well.
		 */
		List<HttpTransaction> txns_remaining = new ArrayList<HttpTransaction>(contents._transactions);
		// removeAll leaves only the transactions for which the value found no status validator
		// when it was built.
		txns_remaining.removeAll(txns_processed);
		for (HttpTransaction txn : txns_remaining) {
			SourceActorAssignment<HttpValidator> replacement_assignment = new SourceActorAssignment<HttpValidator>(
					txn.getValidators(), replacement, txn);
			replacements.add(replacement_assignment);
			// A null previous assignment marks a validator added where none existed.
			edits.add(new EditedActor<HttpValidator>(null, replacement_assignment));
			txns_processed.add(txn);
		}

		// The edit label is built from localized texts, and every edit goes into this single
		// operation.
		IStatus status = _editor.getOperationHelper().runOperation(
				new ConfigureActorOperation(TextFactory.getText("Edit_X", TextFactory.getText("Status_Code_Validator")),
						edits));

		if (!status.isOK()) {
			return null;
		}

		// The transaction list has transactions with existing validators first, then the rest, in
		// the same order as the replacements.
		return new StatusValidatorCellEditorValue(txns_processed, replacements);
	}

	private final TestcaseEditorPane _editor;
}
