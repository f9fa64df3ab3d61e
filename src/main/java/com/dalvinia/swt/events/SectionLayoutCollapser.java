/*
 * A shared listener that, as an expandable section changes state, makes the section's GridData
 * grab extra vertical space when the new state is expanded and release it when collapsing. The
 * section must carry GridData, and subclasses may override resetLayoutData.
 */
package com.dalvinia.swt.events;

import org.eclipse.swt.layout.GridData;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/** reusable adapter that makes a section grab excess vertical space only while it is expanded */
public class SectionLayoutCollapser extends ExpansionAdapter {
	protected SectionLayoutCollapser() {}

	public void expansionStateChanging(ExpansionEvent evt) {
		ExpandableComposite section = (ExpandableComposite)evt.getSource();
		resetLayoutData(evt, (GridData)section.getLayoutData());
	}

	protected void resetLayoutData(ExpansionEvent evt, GridData data) {
		data.grabExcessVerticalSpace = evt.getState();
	}

	public static final SectionLayoutCollapser INSTANCE = new SectionLayoutCollapser();
}
