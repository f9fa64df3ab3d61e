package com.dalvinia.plugin.wpicore.wizards.configurator;

import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.composite.MultiWizardLaunchPage;
import com.dalvinia.plugin.wpicore.wizards.composite.SubWizardOption;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Overrides {@link MultiWizardLaunchPage} to add a checkbox at the bottom of
 * the page.
 */
class MultiWizardLaunchPageWithToggle extends MultiWizardLaunchPage {


	
	public MultiWizardLaunchPageWithToggle(String pageName,
			FormToolkitCreator ftc, SubWizardOption[] options) {
		super(pageName, ftc, options);
	}

	/**
	 * The parent's control goes into a one-column grid that fills and grabs all extra space, so
	 * the checkbox always sits in its own row below it.
	 */
	@Override
	public Control createPrimaryControl(Composite parent) {
		final Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout());

		// Retrieve the generated control;
		Control choices = super.createPrimaryControl(comp);
		// We expect the control to be a Composite, but we deal with it as a
		// plain control
		// in case that changes in the future.
		choices.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
				true));

		// Add the advanced toggle button
		_advanced_toggle = new Button(comp, SWT.CHECK);
		// configureText must run before this method; otherwise the checkbox keeps the field's
		// initial text.
		_advanced_toggle.setText(_toggle_text);
		_advanced_toggle.setLayoutData(new GridData(GridData.BEGINNING,
					SWT.END, false, false));

		// Add pending listeners
		for (SelectionListener listener: _toggle_listeners)
			_advanced_toggle.addSelectionListener(listener);

		// Set the newly created Composite as the Page's control.
		setControl(comp);
		return comp;
	}
	
	@Override
	public void configureText(String prefix, Object[] title_params,
			Object[] description_params, Object[] message_params,
			Object[] wiz_text_params) {
		// The checkbox text comes from the entry named by the same prefix plus ".advanced_toggle".
		super.configureText(prefix, title_params, description_params,
					message_params, wiz_text_params);

		// Get the resource bundle entry for the checkbox text
		_toggle_text = TextFactory.getText(prefix + ".advanced_toggle");
	}
	
	
	/**
	 * Check to see whether the advanced option is selected or not.
	 * 
	 * @return <code>true</code> if the advanced mode configurations should be
	 *         available and <code>false</code> otherwise.
	 */
	public boolean isAdvancedSelected() {
		// Valid only after createPrimaryControl has run; before that the checkbox is null and this
		// throws NullPointerException.
		return _advanced_toggle.getSelection();
	}

	/**
	 * Add a SelectionListener for the advanced toggle.
	 * 
	 * @param listener
	 *            the {@link SelectionListener} to register. Cannot be
	 *            <code>null</code>
	 */
	public void addAdvancedToggleListener(SelectionListener listener) {
		Assert.isNotNull(listener);
		// Every listener is recorded so that createPrimaryControl can attach it later. One added
		// after the checkbox exists is also attached right away. The recorded array is read only
		// at creation, so no listener is attached twice.
		this._toggle_listeners = (SelectionListener[]) ArrayUtils.addTo(
				_toggle_listeners, listener);
		if (_advanced_toggle != null) {
			_advanced_toggle.addSelectionListener(listener);
		}
	}

	/**
	 * The text for the checkbox to toggle the advanced mode for this wizard.
	 */
	private String _toggle_text = "";

	/**
	 * The checkbox button for the advanced toggle.
	 */
	private Button _advanced_toggle;

	/**
	 * {@link SelectionListener}s that are added to this control before it is
	 * created.
	 */
	private SelectionListener[] _toggle_listeners = new SelectionListener[0];
}
