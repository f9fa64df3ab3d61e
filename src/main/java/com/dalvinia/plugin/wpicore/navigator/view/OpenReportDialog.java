/*
 * Lets the user pick a test case, load configuration or load test result from a repository, then
 * opens the matching report editor. Three radio buttons set _type, and _type drives both how
 * updateSelectionList refills the list and which branch okPressed takes. The list is filled in
 * repository order, so the selected row index, kept in _selection_index, is used directly as an
 * index into that same repository list. OK stays disabled until a row is selected, and a
 * double-click opens a row at once.
 */
package com.dalvinia.plugin.wpicore.navigator.view;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.Spacer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;

public class OpenReportDialog extends WpiTitleAreaDialog implements SelectionListener, MouseListener {
	/**
	 * One of ReportElement's TYPE_ constants (0 to 2); it indexes _button, so any other value
	 * fails when the dialog area is built.
	 */
	private int _type;
	/**
	 * Row last selected in _selection; it is only meaningful while the list holds the entries for
	 * the current _type.
	 */
	private int _selection_index;
	private Button[] _button;
	private List _selection;
	private Repository _repository;
	
	/**
	 * type picks the preselected radio and the list contents; prompt becomes the form title.
	 */
	public OpenReportDialog(Shell shell, String prompt, int type, Repository repository) {
		super(shell, "c.w.p.w.n.OpenReportDialog");
		setDefaultFormTitle(prompt);
		_type = type;
		_repository = repository;
	}
	
	@Override
	protected String getDefaultWindowTitle() {
		return null;
	}

	@Override
	protected Control createDialogAreaControl(Composite parent) {
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(new GridLayout(2, false));
		
		// Array slots are the TYPE_ values, so each button sits at the index of the kind it
		// selects.
		_button = new Button[3];
		_button[ReportElement.TYPE_TESTCASE] = new Button(body, SWT.RADIO);
		_button[ReportElement.TYPE_TESTCASE].setText(TextFactory.getText("Testcase"));
		_button[ReportElement.TYPE_TESTCASE].setLayoutData(new GridData(
			GridData.BEGINNING, GridData.BEGINNING, true, false, 2, 1));
		
		_button[ReportElement.TYPE_BASELINE] = new Button(body, SWT.RADIO);
		_button[ReportElement.TYPE_BASELINE].setText(TextFactory.getText("Load_Configuration"));
		_button[ReportElement.TYPE_BASELINE].setLayoutData(new GridData(
			GridData.BEGINNING, GridData.BEGINNING, true, false, 2, 1));
	
		_button[ReportElement.TYPE_LOADTEST] = new Button(body, SWT.RADIO | SWT.V_SCROLL);
		_button[ReportElement.TYPE_LOADTEST].setText(TextFactory.getText("Load_Test"));
		_button[ReportElement.TYPE_LOADTEST].setLayoutData(new GridData(
			GridData.BEGINNING, GridData.BEGINNING, true, false, 2, 1));
		
		// Preselects the radio for the constructor's type; throws ArrayIndexOutOfBoundsException
		// if type is outside 0 to 2.
		_button[_type].setSelection(true);
		for(Button button : _button)
			button.addSelectionListener(this);
		
		// In the two-column grid the spacer fills the first cell of the next row, so the list
		// lands in the second column, indented under the radios.
		new Spacer(body, 20, 20);
		_selection = new List(body, SWT.BORDER);
		GridData data = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
		data.widthHint = 300;
		_selection.setLayoutData(data);
		_selection.addSelectionListener(this);
		_selection.addMouseListener(this);
		updateSelectionList();
		return body;
	}

	@Override
	protected void setInitialButtonState() {
		// Nothing is selected when the dialog opens, so OK starts disabled.
		setOkEnabled(false);
	}

	/**
	 * Rebuilds the list from scratch for the current _type, adding entries in repository order so
	 * okPressed can map a row back to its object. An unknown _type leaves the list empty.
	 */
	private void updateSelectionList() {
		_selection.removeAll();
		switch(_type) {
		case ReportElement.TYPE_TESTCASE:
			for(HTTPTestCase testcase : _repository.getTestcaseList())
				_selection.add(testcase.getName());
			break;
		case ReportElement.TYPE_BASELINE:
			for(LoadProfile profile : _repository.getProfileList())
				_selection.add(profile.getName());
			break;
		case ReportElement.TYPE_LOADTEST:
			for(LoadtestResult result : _repository.getTestResultList())
				_selection.add(result.getName());
			break;
		}
		// Clearing the list also clears its selection, so OK must be disabled again.
		setOkEnabled(false);
	}
	
	@Override
	protected void okPressed() {
		// After the superclass runs, the chosen object is looked up by the saved row index; for
		// example, row 2 under TYPE_BASELINE opens getProfileList().get(2).
		super.okPressed();
		try {
			switch(_type) {
			case ReportElement.TYPE_TESTCASE:
				HTTPTestCase testcase = _repository.getTestcaseList().get(_selection_index);
				EditorManager.getInstance().openTestcaseReportEditor(_repository, testcase, null);
				break;
			case ReportElement.TYPE_BASELINE:
				LoadProfile profile = _repository.getProfileList().get(_selection_index);
				EditorManager.getInstance().openBaselineReportEditor(_repository, profile);
				break;
			case ReportElement.TYPE_LOADTEST:
				LoadtestResult result = _repository.getTestResultList().get(_selection_index);
				EditorManager.getInstance().openLoadTestReportEditor(_repository, result);
				break;
			}
		} catch (PartInitException e) {
			Debug.log.out("OpenReportDialog.okPressed()", e);
		}
	}
	
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {}

	@Override
	public void widgetSelected(SelectionEvent e) {
		Object source = e.getSource();
		if(source == _selection) {
			// getSelectionIndex returns -1 when nothing is selected, and OK is then disabled
			// below.
			_selection_index = _selection.getSelectionIndex();
			if(_selection.getSelectionCount() > 0)
				setOkEnabled(true);
			else
				setOkEnabled(false);
			return;
		}else
		if(source == _button[ReportElement.TYPE_TESTCASE])
			_type = ReportElement.TYPE_TESTCASE;
		else
		if(source == _button[ReportElement.TYPE_BASELINE])
			_type = ReportElement.TYPE_BASELINE;
		else
		if(source == _button[ReportElement.TYPE_LOADTEST])
			_type = ReportElement.TYPE_LOADTEST;
		// Reached for any non-list source, so switching kind always refreshes the list and resets
		// OK.
		updateSelectionList();
	}
	
	///////////////////////////////////////////////////////////////////////////
	// MouseListener
	//////////////////////////////
	@Override
	public void mouseUp(MouseEvent e) {}

	@Override
	public void mouseDown(MouseEvent e) {}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		// Only open a report when the double-click actually selected an entry
		if(e.getSource() == _selection && _selection.getSelectionIndex() >= 0) {
			// Calls okPressed directly, so a double-click opens the report whatever the OK
			// button's state.
			_selection_index = _selection.getSelectionIndex();
			okPressed();
		}
	}
	///////////////////////////////////////////////////////////////////////////

}
