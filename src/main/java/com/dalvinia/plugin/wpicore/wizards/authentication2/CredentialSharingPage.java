/*
 * Shows mutually exclusive credential options as radio buttons in one group, built with the forms
 * toolkit or with plain controls. The group's column count is the largest countColumns among the
 * options, and each option spans that count. Preferred selections and a toggle listener may be
 * supplied before the controls exist; createControl applies them afterwards. The selected option
 * then supplies the suggested identity.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class CredentialSharingPage extends PlainTextWizardPage
{
	public CredentialSharingPage(String name, FormToolkitCreator ftc, CredentialOption... options)
	{
		super(name, ftc);
		Assert.isNotNull(options);
		_options = options;
	}
	@Override
	protected Form createToolkitControl(Composite parent)
	{
		// The form body replaces the parent so that the group is placed inside the form.
		Form form = super.createToolkitControl(parent);
		parent = form.getBody();
		FormToolkit toolkit = _toolkit_creator.getToolkit();

		createToggleGroup(parent);
		toolkit.adapt(_toggle_group);
		for (CredentialOption option : _options)
		{
			option.createControl(_toggle_group, toolkit, _column_count);
		}

		return form;
	}

	private void createToggleGroup(Composite parent)
	{
		_toggle_group = new Group(parent, SWT.NONE);
		_toggle_group.setText(TextFactory.getText("AuthenticationWizard.share.toggle_title"));
		for (CredentialOption opt : _options)
		{
			int cols = opt.countColumns();
			// Example: a plain option (1 column) and a dataset choice option (2 columns) give a
			// 2-column grid. The plain button spans both columns, while the choice option puts its
			// button in one column and its combo in the other.
			if (cols > _column_count)
				_column_count = cols;
		}

		_toggle_group.setLayout(new GridLayout(_column_count, false));
		_toggle_group.setLayoutData(new TableWrapData(TableWrapData.CENTER, TableWrapData.MIDDLE));
	}

	@Override
	protected Control createPlainControl(Composite parent)
	{
		parent = new Composite(parent, SWT.NONE);
		parent.setLayout(new TableWrapLayout());
		Control toptext = super.createPlainControl(parent);
		createTextWrapData(toptext, _suggested_height);

		createToggleGroup(parent);
		for (CredentialOption option : _options)
		{
			option.createControl(_toggle_group, _column_count);
		}

		return parent;
	}
	@Override
	public void createControl(Composite parent)
	{
		super.createControl(parent);

		// Selections stored before the controls existed are applied now that the buttons have been
		// created.
		if (_preferred_selections != null)
		{
			setPreferredSelections(_preferred_selections);
		}
		if (_button_listener != null)
		{
			for (CredentialOption option : _options)
			{
				option.addToggleListener(_button_listener);
			}
		}
	}
	/**
	 * The values are indices into the options array, in order of preference.
	 */
	public void setPreferredSelections(int... selections)
	{
		_preferred_selections = selections;
		if (_toggle_group == null)
			// can only act if the control has already been created.
			// The selections will be applied when the control is created.
			return;
		setSelectedOption(findBestOption());
	}
	private int findBestOption()
	{
		// Returns the first preferred index whose option is enabled, or -1 if none is enabled. A
		// result of -1 makes setSelectedOption clear every button.
		for (int option : _preferred_selections)
		{
			if (_options[option].isEnabled())
				return option;
		}
		return -1;
	}
	private void setSelectedOption(int option)
	{
		// Every button is set explicitly, true only for the chosen index, so exactly that one (or
		// none) ends up checked.
		for (int i = _options.length - 1; i >= 0; --i)
		{
			_options[i].setSelected(i == option);
		}
	}
	public int getSelectedOptionId()
	{
		for (int i = 0; i < _options.length; ++i)
		{
			if (_options[i].isSelected())
				return i;
		}
		return -1;
	}
	public CredentialOption getSelectedOption()
	{
		int id = getSelectedOptionId();
		if (id < 0)
			return null;
		return _options[id];
	}

	/**
	 * Returns null when no option is selected.
	 */
	public Identity suggestIdentity(FixedIdentity hint)
	{
		for (CredentialOption option : _options)
		{
			if (option.isSelected())
				return option.suggestIdentity(hint);
		}
		return null;
	}

	/**
	 * The listener is attached in createControl, so it must be set before that call; afterwards
	 * this throws.
	 */
	public void setToggleListener(SelectionListener listener)
	{
		if (_toggle_group != null)
			throw new IllegalStateException("control already created");
		_button_listener = listener;
	}

	private SelectionListener _button_listener;
	private Group _toggle_group;
	private int _column_count = 1;
	private int[] _preferred_selections = null;
	private final CredentialOption[] _options;
}
