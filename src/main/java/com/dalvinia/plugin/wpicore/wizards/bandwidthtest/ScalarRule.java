/*
 * Base for one filter rule shown as a horizontal row: prefix label, spinner, suffix label. The
 * spinner writes its value into the shared filter's _scalar on every change and then calls the
 * subclass hook changeScalar.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

abstract class ScalarRule {
	public ScalarRule(Composite parent, String prefix, SpinnerRuleConfig srcfg, String suffix, ScaledViewerFilter filter) {
		Assert.isNotNull(filter);
		_filter = filter;
		_control = new Composite(parent, SWT.NONE);
		RowLayout layout = new RowLayout(SWT.HORIZONTAL);
		layout.pack = true;
		layout.center = true;
		layout.spacing = 6;
		_control.setLayout(layout);
		final Label lbl1 = new Label(_control, SWT.LEFT);
		lbl1.setText(prefix);
		// The filter is seeded with the configured initial value before the spinner exists, so it
		// already agrees with the spinner's first displayed value.
		_filter._scalar = srcfg._init_value;
		_spinner = srcfg.createSpinner(_control);
		_spinner.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// _scalar is updated before changeScalar runs, so the subclass hook always sees
				// the new threshold.
				_filter._scalar = _spinner.getSelection();
				changeScalar();
			}
		});
		final Label lbl2 = new Label(_control, SWT.LEFT);
		lbl2.setText(suffix);
	}
	
    public Control getControl() {
		return _control;
	}

	protected abstract void changeScalar();

	public void setValue(int value) {
		_spinner.setSelection(value);
	}

    final Spinner _spinner;
    private final Composite _control;
    protected final ScaledViewerFilter _filter;
}
