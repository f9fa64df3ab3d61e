/*
 * A single radio-button credential choice, built in a plain SWT parent or through a forms toolkit.
 * With a pro synchronizer, the synchronizer creates the button inside a wrapper composite, and the
 * layout data goes on that composite. suggestIdentity returns the hint unchanged unless a subclass
 * overrides it. The button is created only by createControl, and every other method that touches
 * it needs that call first.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer2;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class CredentialOption
{
	public CredentialOption(String label, ProRequirementSynchronizer2 requires_pro, ProRequirementSynchronizer2.Key key)
	{
		// The label argument is a text key, resolved once here.
		_label = TextFactory.getText(label);
		_requires_pro = requires_pro;
		_key = key;
	}

	public Identity suggestIdentity(FixedIdentity hint)
	{
		return hint;
	}

	/**
	 * The page sizes its grid to the largest count among its options.
	 */
	public int countColumns()
	{
		return 1;
	}

	public void setEnabled(boolean enabled)
	{
		_button.setEnabled(enabled);
	}

	public boolean isEnabled()
	{
		return _button.isEnabled();
	}

	public void createControl(Composite parent, int columns)
	{
		if (_requires_pro != null)
		{
			ProRequirementSynchronizer2.ProButton pb = _requires_pro.createProFlaggedButton(parent, SWT.RADIO, _key);
			_button = pb._button;
			_button.setText(_label);
			pb._composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL, SWT.CENTER, true, false, columns, 1));
		}
		else
		{
			_button = new Button(parent, SWT.RADIO);
			_button.setText(_label);
			// A column count of 0 or less leaves the button without layout data.
			if (columns > 0)
				_button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL, SWT.CENTER, true, false, columns, 1));
		}
	}

	public void createControl(Composite parent, FormToolkit toolkit, int columns)
	{
		if (_requires_pro != null)
		{
			ProRequirementSynchronizer2.ProButton pb = _requires_pro.createProFlaggedButton(parent, SWT.FLAT | SWT.RADIO | toolkit.getOrientation(), _key);
			_button = pb._button;
			_button.setText(_label);
			toolkit.adapt(_button, true, true);
			pb._composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL, SWT.CENTER, true, false, columns, 1));
		}
		else
		{
			_button = toolkit.createButton(parent, _label, SWT.RADIO);
			if (columns > 0)
				_button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL, SWT.CENTER, true, false, columns, 1));
		}
	}

	protected Button getButton()
	{
		return _button;
	}

	public boolean isSelected()
	{
		return _button.getSelection();
	}

	public void setSelected(boolean selected)
	{
		_button.setSelection(selected);
		if (_requires_pro != null)
			_requires_pro.refresh();//setSelection does not fire selection listeners, so refresh explicitly.
	}

	public void addToggleListener(SelectionListener listener)
	{
		_button.addSelectionListener(listener);
	}

	public void removeToggleListener(SelectionListener listener)
	{
		_button.removeSelectionListener(listener);
	}

	private Button _button;
	private String _label;
	@Deprecated
	protected final ProRequirementSynchronizer2 _requires_pro;
	@Deprecated
	protected final ProRequirementSynchronizer2.Key _key;
}
