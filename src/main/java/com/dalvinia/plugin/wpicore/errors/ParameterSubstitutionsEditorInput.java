package com.dalvinia.plugin.wpicore.errors;

import com.webperfcenter.trainer.model.ParameterSubstitutionList;
import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Editor input for displaying parameter substitution data.
 * This provides a wrapper for the ParameterSubstitutionList to be displayed
 * in an editor tab.
 */
public class ParameterSubstitutionsEditorInput implements IEditorInput {

	private final ParameterSubstitutionList _substitutions;
	private final String _error_description;

	public ParameterSubstitutionsEditorInput(ParameterSubstitutionList substitutions, String errorDescription) {
		_substitutions = substitutions;
		_error_description = errorDescription;
	}

	public ParameterSubstitutionList getSubstitutions() {
		return _substitutions;
	}

	public String getErrorDescription() {
		return _error_description;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		// Return null - the editor tab will use the default editor icon
		return null;
	}

	@Override
	public String getName() {
		return TextFactory.getText("ParameterSubstitutionsEditor.name"); //$NON-NLS-1$
	}

	@Override
	public IPersistableElement getPersistable() {
		// Without a persistable element, the workbench does not restore this editor on restart.
		return null;
	}

	@Override
	public String getToolTipText() {
		// Uses the error description when present, otherwise a generic tooltip.
		if (_error_description != null) {
			return _error_description;
		}
		return TextFactory.getText("ParameterSubstitutionsEditor.tooltip"); //$NON-NLS-1$
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter) {
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is by identity of the list, so opening the same error's substitutions again
		// activates the existing tab instead of adding one.
		if (obj instanceof ParameterSubstitutionsEditorInput) {
			ParameterSubstitutionsEditorInput other = (ParameterSubstitutionsEditorInput) obj;
			// Two inputs are equal if they reference the same substitution list
			return _substitutions == other._substitutions;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: the same list reference gives the same hash, and a null list
		// gives 0.
		return _substitutions != null ? _substitutions.hashCode() : 0;
	}
}
