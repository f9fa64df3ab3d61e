/*
 * Shows a title-area dialog that hosts one or more account Actions and runs the chosen one when OK
 * is pressed. With one action, its control fills the dialog area. With several, each action gets
 * an item in an ExpandBar, and the expanded item decides which action is selected. A shared
 * ValidationListener recomputes whether OK is enabled whenever an item expands or collapses or an
 * action reports a validation change. Actions call runPortalOperation to do portal work behind a
 * progress dialog, and it lazily creates one shared portal client per dialog.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.swt.events.SingleExpansionBarSelectionHandler;
import com.dalvinia.util.ExceptionUtils;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AccountActionDialog extends WpiTitleAreaDialog {

	public static int openWelcomeOnStartup(Shell shell) {
		return WelcomeDialog.openWelcomeOnStartup(shell);
	}

	public static int openDemoModeAcceptanceDialog(Shell shell) {
		return FreeAccountSignupDialog.openDemoModeAcceptanceDialog(shell);
	}

	public static int openAccountLoginForLicenseDialog(Shell shell) {
		return FreeAccountSignupDialog.openAccountLoginForLicenseDialog(shell);
	}

	public static int openAccountRequiredForDemoExtensionDialog(Shell shell) {
		return FreeAccountSignupDialog.openAccountRequiredForDemoExtensionDialog(shell);
	}

	public static AccountActionDialog createProModeRegistrationDialog(Shell shell) {
		return new AccountActionDialog(shell, TextFactory.getText("AccountActionDialog.message.pro"), new ReuseAccountAction());
	}

	/**
	 * Each action is given a back-reference to this dialog so it can later close it and set the
	 * return code.
	 */
	private AccountActionDialog(Shell shell, String message, Action ... actions){
		super(shell);

		_actions = actions;
		for(Action a : actions) {
			a.setDialog(this);
		}

		setDefaultMessage(message);
	}

	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		return null; // Disable dialog bounds saving
	}

	@Override
	protected Control createDialogAreaControl(Composite parent) {
		ValidationListener updater = new ValidationListener();

		// A single action needs no expander, so getSelectedAction also returns it directly without
		// looking at the expansion handler.
		if(_actions.length == 1) {
			Action a = _actions[0];
			a.addValidationListener(updater);
			return a.createControl(parent);
		}

		ExpandBar expander = new ExpandBar(parent, SWT.NULL);
		for(Action a : _actions) {
			ExpandItem item = new ExpandItem(expander, SWT.NULL);
			item.setText(a.getTitle());
			Control ctrl = a.createControl(expander);
			item.setControl(ctrl);
			// The height is measured at the fixed 500-pixel width hint with free height, because
			// an ExpandItem does not size itself to its control.
			Point size = ctrl.computeSize(WIDTH_HINT, -1);
			item.setHeight(size.y);
			// The item data holds the action so getSelectedAction can map the expanded item back
			// to it.
			item.setData(a);

			a.addValidationListener(updater);
		}

		_expansion_handler.attachTo(expander);
		// _initial_action defaults to 0, so the first item starts expanded unless
		// setInitiallySelectedAction ran before the dialog area was created.
		_expansion_handler.setExpandedItem(expander.getItem(_initial_action));
		expander.addExpandListener(updater);

		return expander;
	}

	private Action getSelectedAction() {
		if(_actions.length == 1) return _actions[0];

		ExpandItem item = _expansion_handler.getExpandedItem();
		if(item == null) return null;

		return (Action) item.getData();
	}

	private void setInitiallySelectedAction(int action){
		// Accepts only indexes from 0 to _actions.length - 1; for example, with two actions, 2
		// throws.
		if(action < 0 || action >= _actions.length)
			throw new IndexOutOfBoundsException(Integer.toString(action));
		_initial_action = action;
	}

	void updateValidationState() {
		Action selected_action = getSelectedAction();

		// OK is enabled only when an item is expanded and its action reports valid input, so with
		// no expanded item OK stays disabled.
		boolean valid = selected_action != null && selected_action.isValid();

		setOkEnabled(valid);
	}

    @Override
    protected void setInitialButtonState() {
    	super.setInitialButtonState();

    	updateValidationState();
    }

	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		// Returning null here means no Cancel button is created when any action is a
		// RemindLaterAction.
		if (id == IDialogConstants.CANCEL_ID) {
	        // cancel button is optional, depending on action being performed
	        if (!showCancelButton()) {
	        	return null;
	        }
		}
		return super.createButton(parent, id, label, defaultButton);
	}

	private boolean showCancelButton() {
		for(Action a : _actions) {
			if(a instanceof RemindLaterAction)
				return false;
		}

		return true;
	}

	@Override
	protected void okPressed() {
		Action selection = getSelectedAction();

		// The dialog closes with OK only if the action's okPressed returns true; otherwise it
		// stays open, for example to show an error.
		if(selection.okPressed(this))
			super.okPressed();
	}

	/**
	 * Redeclaring these protected methods in this class makes them callable from classes in this
	 * package, such as Action.closeDialog.
	 */
	@Override
	protected Shell getParentShell() {
		return super.getParentShell();
	}

	@Override
	protected void setReturnCode(int code) {
		super.setReturnCode(code);
	}

	/**
	 * Built lazily on first use and then reused. It is synchronized because runPortalOperation
	 * calls it from the progress dialog's worker thread.
	 */
	public synchronized PortalServiceDatabase getPortalClient()
			throws MalformedURLException {
		if(_portal_client == null) {
			_portal_client = PortalClientFactory.createUnauthenticatedConnection();
		}

		return _portal_client;
	}

	/**
	 * Returns the client only if one has already been created; otherwise it returns null and
	 * creates nothing.
	 */
	public synchronized PortalServiceDatabase peekPortalClient() {
		return _portal_client;
	}

	<R> R runPortalOperation(final PortalOperation<R> op) {
		final AtomicReference<R> result = new AtomicReference<R>();

		try {
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(getShell());
			// fork is true, so the operation runs off the UI thread, and cancelable is false. Any
			// exception from the client or the operation is wrapped in InvocationTargetException.
			dialog.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					monitor.beginTask(TextFactory.getText("AccountActionDialog.task.progress"), IProgressMonitor.UNKNOWN);

					try {
						PortalServiceDatabase db = getPortalClient();
						result.set(op.runPortalOperation(db));

					} catch (Exception ex) {
						throw new InvocationTargetException(ex);
					}

					monitor.done();
				}
			});

			restoreDefaultMessage();

		} catch (InterruptedException ie) {
			Debug.log.out("AccountActionDialog - user cancelled portal operation", ie);

			restoreDefaultMessage();

		} catch (InvocationTargetException ite) {
			Debug.log.out("AccountActionDialog - error running portal operation", ite);

			setErrorMessage(
					TextFactory.getText(
							"AccountActionDialog.task.failed",
							new Object[]{
									ExceptionUtils.getMessageForUser(ite)
							}));
		}

		// Returns null when the operation was interrupted or failed; in the failure case the
		// dialog's error message has already been set.
		return result.get();
	}


	public static abstract class Action {
		Action(String title) {
			_title = title;
		}

		public String getTitle() {
			return _title;
		}

		protected abstract boolean isValid();
		protected abstract Control createControl(Composite parent);
		protected abstract boolean okPressed(AccountActionDialog dialog);

		/**
		 * Adds two cells, a label and a growing text field, so the parent is expected to use a
		 * grid layout. Every edit of the text fires fireValidationChanged.
		 */
		protected Text createTextBlock(Composite parent, String label, int txtstyle) {
			Label lbl = new Label(parent, SWT.NULL);
			lbl.setText(TextFactory.getText(label));
			lbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

			Text content = new Text(parent, txtstyle);
			content.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			content.addListener(SWT.Modify, createValidationChangedDispatcher());

			return content;
		}

		public void addValidationListener(ActionValidationListener listener) {
			Assert.isNotNull(listener);

			_listeners = (ActionValidationListener[]) ArrayUtils.addTo(_listeners, listener);
		}

		public void removeValidationListener(ActionValidationListener listener) {
			_listeners = (ActionValidationListener[]) ArrayUtils.removeFrom(_listeners, listener);
		}

		/**
		 * One dispatcher is created lazily and shared by all text fields of this action.
		 */
		protected Listener createValidationChangedDispatcher() {
			if(_validation_changed_dispatcher == null) {
				_validation_changed_dispatcher = new Listener(){

					@Override
					public void handleEvent(Event event) {
						fireValidationChanged();
					}

				};
			}

			return _validation_changed_dispatcher;
		}

		protected void fireValidationChanged() {
			for(ActionValidationListener listener : _listeners) {
				listener.validationChanged(this);
			}
		}

		void setDialog(AccountActionDialog dialog) {
			_dialog = dialog;
		}

		/**
		 * The dialog is closed first and the return code is set after, so this value replaces the
		 * one set while closing.
		 */
		protected void closeDialog(int result) {
			_dialog.close();
			_dialog.setReturnCode(result);
		}

		private final String _title;
		private Listener _validation_changed_dispatcher;
		private AccountActionDialog _dialog;
		private ActionValidationListener [] _listeners = new ActionValidationListener[0];

	}

	/**
	 * Expand and collapse events and action validation changes all lead to the same OK-button
	 * update.
	 */
	private class ValidationListener implements ExpandListener, ActionValidationListener {

		@Override
		public void itemCollapsed(ExpandEvent e) {
			updateValidationState();
		}

		@Override
		public void itemExpanded(ExpandEvent e) {
			updateValidationState();
		}

		@Override
		public void validationChanged(Action action) {
			updateValidationState();
		}
	}

	private SingleExpansionBarSelectionHandler _expansion_handler = new SingleExpansionBarSelectionHandler();
	private int _initial_action;
	private final Action[] _actions;
	private PortalServiceDatabase _portal_client;
	private static final int WIDTH_HINT = 500;

}
