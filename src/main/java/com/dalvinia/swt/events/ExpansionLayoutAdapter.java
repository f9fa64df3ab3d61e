package com.dalvinia.swt.events;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;

/** simple reusable adapter for layout components that should relay out when their state is changed */
public class ExpansionLayoutAdapter extends ExpansionAdapter {
	public ExpansionLayoutAdapter(Composite c) {
		_composite = c;
	}

	@Override public void expansionStateChanged(ExpansionEvent evt) {
		// Lays out only this composite, flushing cached sizes; ancestors are not relaid.
		_composite.layout(true);
	}

	private final Composite _composite;
}
