/*
 * A radio-button credential option that adds a read-only combo of choices supplied by a subclass.
 * It takes one grid column more than the base option. createControl gives the radio button columns
 * minus one and puts the combo in the last column. The combo's enablement follows the radio
 * button, and an empty choice list disables the whole option. When a pro synchronizer is present,
 * choice names may get a Pro suffix, and selection changes refresh the synchronizer.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.iNamed;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer2;
import com.dalvinia.swt.events.ControlEnableSynchronizer;

import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class CredentialChoiceOption<C extends iNamed> extends CredentialOption
{
	public CredentialChoiceOption(String label, ProRequirementSynchronizer2 requires_pro, ProRequirementSynchronizer2.Key key)
	{
		super(label, requires_pro, key);
	}

	protected abstract List<C> getChoices();

	/**
	 * By default the first entry is selected; an override must return an index within the list.
	 */
	protected int findPreferredSelection(List<C> choices)
	{
		return 0;
	}

	@Override
	public int countColumns()
	{
		return super.countColumns() + 1;
	}

	@Override
	public final void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// _choices exists only after createControl, so this override needs the control to have
		// been built.
		_choices.setEnabled(enabled);
	}

	private void createCombo(Composite parent)
	{
		_choices = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		_choices.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// The rendered list is kept so that a combo index maps back to the same object in
		// getSelection, whatever getChoices returns later.
		_rendered_choice_list = getChoices();
		if (!_rendered_choice_list.isEmpty())
		{
			for (C item : _rendered_choice_list)
			{
				String name = item.getName();
				if (_requires_pro != null)
					if (_key.isProFeature() && testSelectionRequiresPro(item))
						name += " " + TextFactory.getText("Pro");
				_choices.add(name);
			}
			_choices.select(findPreferredSelection(_rendered_choice_list));

			Button btn = getButton();
			// The combo's starting enablement is copied from the radio button's current selection.
			_choices.setEnabled(btn.getSelection());
			ControlEnableSynchronizer.synchronize(btn, _choices, false);
		}
		else
		{
			// With no choices, both the button and the combo are disabled so the option cannot be
			// picked.
			setEnabled(false);
		}
		if (_requires_pro != null)
		{
			_requires_pro.addMonitor(new ProRequirementSynchronizer2.ProRequirementMonitor()
			{
				@Override
				public void testProRequirement(ProRequirementSynchronizer2 synchronizer)
				{
					requireProBySelection();
				}
			});
			// One listener serves both the combo and the radio button, so changing either one
			// re-evaluates the pro requirement.
			Listener listener = new Listener()
			{
				@Override
				public void handleEvent(Event event)
				{
					_requires_pro.refresh();
				}
			};
			_choices.addListener(SWT.Selection, listener);
			getButton().addListener(SWT.Selection, listener);
		}
	}

	@Deprecated
	protected boolean testSelectionRequiresPro(C selection)
	{
		return false;
	}

	@Deprecated
	private void requireProBySelection()
	{
		if (_requires_pro != null)
			_requires_pro.setFlag(_key, (testSelectionRequiresPro(getSelection()) || _key.isGatewayToProFeature()) && super
					.isSelected());
	}

	@Override
	public void createControl(Composite parent, int columns)
	{
		// At least two columns are needed because the last one is reserved for the combo.
		Assert.isTrue(columns >= 2);
		super.createControl(parent, columns - 1);
		createCombo(parent);
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit, int columns)
	{
		Assert.isTrue(columns >= 2);
		super.createControl(parent, toolkit, columns - 1);
		createCombo(parent);
		toolkit.adapt(_choices);
	}

	public C getSelection()
	{
		// An index of -1 means nothing is selected, which yields null.
		int idx = _choices.getSelectionIndex();
		if (idx < 0)
			return null;
		return _rendered_choice_list.get(idx);
	}
	@Override
	public void setSelected(boolean b)
	{
		super.setSelected(b);
		_choices.setEnabled(b);
		if (_requires_pro != null)
			_requires_pro.refresh();
	}

	private Combo _choices;
	private List<C> _rendered_choice_list;
}
