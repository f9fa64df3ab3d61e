// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.xviewer.XViewer;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerText;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeManager;
import org.eclipse.nebula.widgets.xviewer.util.XViewerException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Edits a copy of the viewer's current customization, one tab per section. OK applies the copy
 * to the viewer; "Save As..." stores it under a new name first, where the viewer keeps saved
 * customizations. Where it keeps them, a saved customization can also be picked to edit, deleted,
 * or made the one new viewers start with.
 */
public class XViewerCustomizeDialog extends Dialog {

	private static final int SAVE_ID = IDialogConstants.CLIENT_ID + 1;

	public XViewerCustomizeDialog(XViewer xViewer, CustomizeDialogUISection[] sections) {
		super(xViewer.getTree().getShell());
		setShellStyle(getShellStyle() | SWT.RESIZE);
		_viewer = xViewer;
		_sections = sections;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(XViewerText.get("XViewerCustomizeDialog.title"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		_working = _viewer.getCustomizeMgr().generateCustDataFromTable();
		if (_viewer.getCustomizeMgr().isCustomizationPersistAvailable()) {
			createSavedRow(area);
		}
		TabFolder tabs = new TabFolder(area, SWT.NONE);
		GridData layout_data = new GridData(SWT.FILL, SWT.FILL, true, true);
		layout_data.widthHint = 500;
		layout_data.heightHint = 350;
		tabs.setLayoutData(layout_data);
		for (CustomizeDialogUISection section : _sections) {
			TabItem tab = new TabItem(tabs, SWT.NONE);
			tab.setText(section.getName());
			tab.setControl(section.createSection(tabs));
			if (section instanceof ColumnsCustomUISection) {
				((ColumnsCustomUISection) section).setDialog(this);
			}
			section.readFromCustomData(_working);
		}
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		if (_viewer.getCustomizeMgr().isCustomizationPersistAvailable()) {
			createButton(parent, SAVE_ID, XViewerText.get("XViewerCustomizeDialog.save"), false);
		}
		super.createButtonsForButtonBar(parent);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == SAVE_ID) {
			saveAs();
		}
		else {
			super.buttonPressed(buttonId);
		}
	}

	@Override
	protected void okPressed() {
		saveSections();
		_viewer.getCustomizeMgr().loadCustomization(_working);
		super.okPressed();
	}

	/**
	 * Tells every section which columns were just shown and hidden.
	 */
	void columnVisibilityChanged(List<XViewerColumn> show, List<XViewerColumn> hide) {
		for (CustomizeDialogUISection section : _sections) {
			section.columnVisibilityChanged(show, hide);
		}
	}

	/**
	 * The saved customizations: picking one loads it into the sections.
	 */
	private void createSavedRow(Composite area) {
		Composite row = new Composite(area, SWT.NONE);
		row.setLayout(new GridLayout(4, false));
		row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(row, SWT.NONE).setText(XViewerText.get("XViewerCustomizeDialog.customizations"));
		_saved_chooser = new Combo(row, SWT.READ_ONLY);
		_saved_chooser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		final Button delete = new Button(row, SWT.PUSH);
		delete.setText(XViewerText.get("XViewerCustomizeDialog.delete"));
		_default_check = new Button(row, SWT.CHECK);
		_default_check.setText(XViewerText.get("XViewerCustomizeDialog.default"));
		fillSavedChooser();
		_saved_chooser.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				CustomizeData picked = getPickedCustomization();
				if (picked == null) {
					return;
				}
				_working.setName(picked.getName());
				_working.setGuid(picked.getGuid());
				_working.importDataFrom(picked);
				for (CustomizeDialogUISection section : _sections) {
					section.readFromCustomData(_working);
				}
				showDefault(picked);
			}
		});
		delete.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				CustomizeData picked = getPickedCustomization();
				if (picked != null) {
					try {
						_viewer.getCustomizeMgr().deleteCustomization(picked);
					}
					catch (Exception e) {
						MessageDialog.openError(getShell(), delete.getText(), String.valueOf(e.getLocalizedMessage()));
					}
					fillSavedChooser();
				}
			}
		});
		_default_check.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				CustomizeData picked = getPickedCustomization();
				if (picked != null) {
					try {
						_viewer.getCustomizeMgr().setUserDefaultCustData(picked, _default_check.getSelection());
					}
					catch (Exception e) {
						MessageDialog.openError(getShell(), _default_check.getText(), String.valueOf(e.getLocalizedMessage()));
					}
				}
			}
		});
	}

	private void fillSavedChooser() {
		_saved_chooser.removeAll();
		try {
			_saved = _viewer.getCustomizeMgr().getSavedCustDatas();
		}
		catch (XViewerException e) {
			_saved = new ArrayList<CustomizeData>();
		}
		for (CustomizeData saved : _saved) {
			_saved_chooser.add(saved.getName());
			if (saved.getGuid().equals(_working.getGuid())) {
				_saved_chooser.select(_saved_chooser.getItemCount() - 1);
			}
		}
		showDefault(getPickedCustomization());
	}

	private CustomizeData getPickedCustomization() {
		int index = _saved_chooser.getSelectionIndex();
		return index < 0 ? null : _saved.get(index);
	}

	private void showDefault(CustomizeData picked) {
		boolean user_default = false;
		try {
			user_default = picked != null && _viewer.getCustomizeMgr().isCustomizationUserDefault(picked);
		}
		catch (XViewerException e) {
			// shown as not the default
		}
		_default_check.setSelection(user_default);
		_default_check.setEnabled(picked != null);
	}

	private void saveSections() {
		for (CustomizeDialogUISection section : _sections) {
			section.saveToCustomData(_working);
		}
	}

	private void saveAs() {
		InputDialog name_dialog = new InputDialog(getShell(), XViewerText.get("XViewerCustomizeDialog.save"),
				XViewerText.get("XViewerCustomizeDialog.save.prompt"), _working.getName(), null);
		if (name_dialog.open() != Window.OK || name_dialog.getValue().trim().length() == 0) {
			return;
		}
		saveSections();
		CustomizeManager manager = _viewer.getCustomizeMgr();
		CustomizeData saved = manager.generateCustDataFromTable();
		saved.importDataFrom(_working);
		saved.setName(name_dialog.getValue().trim());
		saved.setGuid(UUID.randomUUID().toString());
		try {
			manager.saveCustomization(saved);
			_working = saved;
			if (_saved_chooser != null) {
				fillSavedChooser();
			}
		}
		catch (Exception e) {
			MessageDialog.openError(getShell(), XViewerText.get("XViewerCustomizeDialog.save"), String.valueOf(e.getLocalizedMessage()));
		}
	}

	private final XViewer _viewer;
	private final CustomizeDialogUISection[] _sections;
	private CustomizeData _working;
	private List<CustomizeData> _saved = new ArrayList<CustomizeData>();
	private Combo _saved_chooser;
	private Button _default_check;
}
