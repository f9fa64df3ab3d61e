/*
 * Contract for an SWT-control-backed editor that tests whether it handles a Condition, loads one,
 * builds new ones and toggles enablement.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.conditions;

import com.dalvinia.realbrowsers.model.conditions.Condition;

import org.eclipse.swt.widgets.Control;

public interface ConditionEditor
{
	public Control getControl();
	public Condition createCondition();
	public boolean canEdit( Condition condition );
	public void setCondition( Condition condition );
	public void setEnabled( boolean enable );
}
