/*
 * Editor input for a load test result that adds a new-test flag and a read-only tooltip to the
 * base result input. Only the four-argument constructor sets the flag, so inputs rebuilt from a
 * memento or a property map keep it false. getFactoryId names LoadtestResultEditorInputFactory, so
 * saved inputs are restored through that class.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.BaseTestResultInput;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.ResourceMetadata;

import org.eclipse.ui.IMemento;

/**
 * Editor input for the Loadtest Result Editor.
 *
 */
public class LoadtestResultEditorInput extends BaseTestResultInput {

	public LoadtestResultEditorInput(String repo_name,
									 String testresult_name,
									 boolean new_test,
									 ResourceMetadata metadata) {
		super(repo_name, testresult_name, metadata);
		// The field initializer runs before this statement, so the passed value is the one that
		// remains.
		_new_test = new_test;
	}

	public LoadtestResultEditorInput(IMemento memento) {
		super(memento);
	}

	public LoadtestResultEditorInput(PropertyMap props) {
		super(props);
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.editors.BaseTestResultInput#getFactoryId()
	 */
	@Override
	public String getFactoryId() {
		// Must equal LoadtestResultEditorInputFactory.ID for a saved input to be restored by that
		// factory.
		return "com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditorInputFactory";
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.editors.BaseTestResultInput#getSettingsGeneralKey()
	 */
	@Override
	public String getSettingsGeneralKey() {
		return "LoadtestResultEditor";
	}

	public boolean isNewTest() {
		return _new_test;
	}

	@Override
	public String getToolTipText() {
		String tip = new StringBuilder(String.valueOf(TextFactory.getText("LoadtestResultEditorInput.title.tooltip")))
					 .append(" ").append(getTestResultName())
					 .toString();
		// Adds a read-only line only when an editor is attached and reports itself not modifiable;
		// the cast assumes that editor is a LoadtestResultEditor.
		if(_editor!=null && !((LoadtestResultEditor)_editor).isModifiable()) {
			return new StringBuilder(String.valueOf(tip)).append("\n").append(TextFactory.getText("ReadOnly1")).toString();
		}
        return tip;
	}

	/**
	 * False unless the four-argument constructor passed true; LoadtestResultEditor reads it to
	 * decide whether to wait for a running test.
	 */
	private boolean _new_test = false;
}
