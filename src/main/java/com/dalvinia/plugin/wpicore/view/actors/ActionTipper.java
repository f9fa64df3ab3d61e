/*
 * Selection listener that retitles an action's tooltip with the selected item's actor name, using
 * the message pattern stored under "ActorsView.<name>_tip", whose {0} receives that name.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.util.TextFactory;

import java.text.MessageFormat;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ActionTipper extends SelectionAdapter {

	private final MessageFormat _tip_format;

	private final Action _action;

	public ActionTipper(Action action, String name) {
		_action = action;
		String format = TextFactory.getText("ActorsView." + name + "_tip");
		_tip_format = new MessageFormat(format);
	}

	@Override
	public void widgetSelected(SelectionEvent evt) {
		// The selected item's data must be an ActorListProvider; other data fails the cast.
		String a_name = ((ActorListProvider<?>) evt.item.getData()).getActorName();
		_action.setToolTipText(_tip_format.format(new Object[] { a_name }));
	}

}
