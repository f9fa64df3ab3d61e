/*
 * Notifies a listener when an Action's input validity may have changed.
 */
package com.dalvinia.plugin.wpicore.portal;

interface ActionValidationListener {

	void validationChanged(AccountActionDialog.Action action);

}
