package com.dalvinia.plugin.wpicore.wizards.validators;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.validator.global.ContentValidationRule;
import com.dalvinia.net.http.validator.global.StatusCodeValidationRule;
import com.dalvinia.net.http.validator.global.ValidationRule;
import com.dalvinia.net.http.validator.global.ValidationRuleList;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.table.TableManager;
import com.dalvinia.swt.table.TableManagerListener;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;

/**
 * Reusable handler for the validation rule table elements
 */
public class ValidationRuleTableHandler implements TableManagerListener {

	/**
	 * Column indices
	 */
	public static final int COLUMN_CONTENT	= 0;	/** column 0 */
	/**
	 * These index TABLE_PROPERTIES and the ColumnData array, so the numbers and the array order
	 * must match.
	 */
	public static final int COLUMN_IS_ERROR	= 1;	/** column 1 */


	/**
	 * Set the editing workbench
	 */
	public ValidationRuleTableHandler(IWorkbench workbench) {
		// No outside listener; check changes still update the rules and the page message.
		this(workbench, null);
	}

	/**
	 * Same but for cases when you want a handler of check changes
	 * @param responder same parameter you'd give to <code>CheckboxTableViewer.addCheckStateListener(responder)</code>
	 * @see CheckboxTableViewer#addCheckStateListener(ICheckStateListener)
	 */
	public ValidationRuleTableHandler(IWorkbench workbench, ICheckStateListener responder) {
		_table_manager = new TableManager(this);
		_table_manager.setCheckboxStyle(true);
		_table_manager.excludeBaseStyle(SWT.VIRTUAL);
		_image_cache = workbench.getSharedImages();
		_rule_enable_change_listener = responder;
	}

	/**
	 * Make a table for me 
	 * @param parent typical manager parameter
	 * @param page page to handle error->message queries from the TableManger
	 * @param def_message_provider message to display when all rules are selected, or <code>null</code>
	 * @see TableManager#createTable(Composite, ColumnData[], int, boolean)
	 */
	public Table createTable(Composite parent, DialogPage page, IMessageProvider def_message_provider) {
		Table t = _table_manager.createTable(
				parent, 
				createColumnData(parent),
				(SWT.BORDER | SWT.SINGLE), 
				false	// does not support edits
			);
		CheckboxTableViewer viewer = getViewer();
		viewer.setColumnProperties(TABLE_PROPERTIES);
		// The responder's constructor sets the page message at once, from the rules' enabled state
		// at that moment, so the rules should be loaded before this call.
		viewer.addCheckStateListener(new RuleEnableRequestResponder(page, def_message_provider));
		return t;
	}

	/**
	 * Call this when you change the validator list,
	 * to configure the table contents to match
	 * @see #getViewer()
	 */
	public void resetTable() {
		// clear anything that might be selected
		CheckboxTableViewer viewer = getViewer();
		// Clears the selection before new input replaces the rows.
		viewer.setSelection(StructuredSelection.EMPTY);

		_table_manager.setInput(getElements());

		// configure checkboxes
		Collection<ValidationRule> rules = _validators.getList();
		// Checked state mirrors each rule's getEnabled(); call this again after the list changes
		// or the boxes go stale.
		Collection<ValidationRule> enabled_rules = new ArrayList<ValidationRule>(rules.size());
		for (ValidationRule rule : rules) {
			if (rule.getEnabled()) {
				enabled_rules.add(rule);
			}
		}
		viewer.setCheckedElements(enabled_rules.toArray());
	}

	/**
	 * Access to the underlying checkbox viewer
	 */
	public CheckboxTableViewer getViewer() {
		return (CheckboxTableViewer) _table_manager.getViewer();
	}

	/**
	 * Format a good message to present to the user when
	 * dialog load goes wrong (happens to the best of us)
	 */
	public String getFileLoadFailureMessage(Exception e) {
		Debug.log.out("GlobalValidatorPreferencePage.performDefaults()", e);
		// The message names the source of the preferences file that failed to load.
		return TextFactory.getText("ValidationRuleTableHandler.load_error_message", new Object[] { _validators._prefs_file.getSource() });
	}

	/**
	 * Column property names, also used as text keys for the column titles
	 */
	public static final String[] TABLE_PROPERTIES = {
		"content", "iserror"
	};

	/**
	 * Calculate the proper width for columns
	 */
	private static ColumnData[] createColumnData(Composite parent) {
		// The GC holds a native resource; the finally block disposes it even if measuring throws.
		GC gc = new GC(parent);
		try {
			gc.setFont(JFaceResources.getDialogFont());
			FontMetrics metrics = gc.getFontMetrics();
			return new ColumnData[] {
				createSingleColumnData(COLUMN_CONTENT, 25, metrics),
				createSingleColumnData(COLUMN_IS_ERROR, Math.max(IS_ERROR.length(), IS_NOT_ERROR.length()), metrics)
			};
		}
		finally {
			gc.dispose();
		}
	}

	private static ColumnData createSingleColumnData(int column, int size, FontMetrics metrics) {
		String title = TextFactory.getText("ValidationRuleTableHandler." + TABLE_PROPERTIES[column]);
		// Width is the larger of the requested width and the title length, plus 4 chars, in
		// dialog-font pixels. With size 25 and a 7-char title, max(25, 7) + 4 = 29 chars.
		size = Dialog.convertWidthInCharsToPixels(
				metrics, 
				Math.max(size, title.length()) + 4	// allow not frighteningly small
			);
		return new ColumnData(title, false, size, true, false, false, SWT.LEAD, false, size);
		}

	/*
	 * TableManagerListener implementation
	 */

	public void columnModified(String text, Object item, int column) {}
	public void columnSelected(int columnIndex) {}
	public void editCompleted() {}
	public void editStarted() {}
	public RGB getBackground(Object element, int column) { return null; }
	public Listener getColumnListener(int column) { return null; }
	public ComboData getComboItems(int column, int row) { return null; }
	/**
	 * A fresh array of the rule list's current contents on every call.
	 */
	public Object[] getElements() { return _validators.getList().toArray(); }
	public Object getEmptyRowItem() { return null; }
	public RGB getForeground(Object element, int column) { return null; }

	public Image getImage(Object item, int columnIndex) { 
		// Only the content column shows an icon: the error icon, for invalid rules.
		if (columnIndex == COLUMN_CONTENT) {
			ValidationRule rule = (ValidationRule) item;
			if (!rule.isValid()) {
				return _image_cache.getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
			}
		}
		return null;
	}

	public String getText(Object item, int columnIndex) { 
		ValidationRule entry = (ValidationRule) item;
		switch (columnIndex) {
		case COLUMN_CONTENT:
			return entry.getMessage().toString();
		case COLUMN_IS_ERROR:
			// Only content rules have a match-is-error flag; other rules, and unknown columns,
			// return null and stay blank.
			if (entry instanceof ContentValidationRule) {
				boolean is_error = ((ContentValidationRule) entry).getMatchIsError();
				return (is_error ? IS_ERROR : IS_NOT_ERROR);
			}
		}
		return null;
	}

	public String getTooltip(Object item, int columnIndex) { return null; }
	public void handleEvent(Event e) {}
	public void initializeItem(Object element) {}
	public boolean isEditable(Object item, int columnIndex) { return false; }
	public void keyPressed(KeyEvent e, int row, int column, String text) {}
	public void keyReleased(KeyEvent e, int row, int column, String text) {}
	public void textModified(Object item, int rowIndex, int columnIndex, String newText) {}
	/**
	 * The table never saves; checkbox changes go straight into the rule objects.
	 */
	public boolean validToSave() { return false; }

	public final TableManager _table_manager;

	public final ValidationRuleList _validators = new ValidationRuleList();

	private final ISharedImages _image_cache;

	private static final String IS_ERROR = TextFactory.getText("ValidationRuleTableHandler.iserror_true");
	private static final String IS_NOT_ERROR = TextFactory.getText("ValidationRuleTableHandler.iserror_false");

	final ICheckStateListener _rule_enable_change_listener; 

	class RuleEnableRequestResponder implements ICheckStateListener {
		/**
		 * @param page where to redirect the default message
		 * @param default_message when all are enabled, show this :)
		 */
		public RuleEnableRequestResponder(DialogPage page, IMessageProvider default_message) {
			_page = page;
			_default_message = default_message;
			updateMessage();
		}

		public void checkStateChanged(CheckStateChangedEvent evt) {
			ValidationRule rule = (ValidationRule) evt.getElement();
			// The check state is written straight into the shared rule, so the list always holds
			// the current enabled flags.
			rule.setEnabled(evt. getChecked());
			// The page message is recomputed only when a default rule is toggled.
			if (rule.isDefault()) {
				updateMessage();
			}
			// Called after the rule is updated, so the outside listener sees the new enabled
			// state.
			if (_rule_enable_change_listener != null) {
				_rule_enable_change_listener.checkStateChanged(evt);
			}
		}

		private void updateMessage() {
			String msg = null;
			int type = IMessageProvider.INFORMATION;
			// With no default provider the message is null, which clears the page message.
			if (_default_message != null) {
				msg = _default_message.getMessage();
				type = _default_message.getMessageType();
			}
			// Any disabled status-code rule replaces the default message with the advisory text at
			// INFORMATION level.
			for (ValidationRule vr : _validators.getList()) {
				if (vr instanceof StatusCodeValidationRule) {
					if (!vr.getEnabled()) {
						msg = TextFactory.getText("ValidationRuleTableHandler.status_code_advised");
						type = IMessageProvider.INFORMATION;
					}
				}
			}

			_page.setMessage(msg, type);
		}

		private final DialogPage _page;
		private final IMessageProvider _default_message;
	}
}
