/*
 * Offers a freeform status-code validator as one choice among actor-creation options. It supplies
 * the menu text, opens the creation dialog, and decides which assignments it may edit.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.FreeformStatusValidator;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.repository.Repository;

import java.util.Collection;

import org.eclipse.swt.widgets.Shell;

public class FreeformStatusValidatorCreationOption extends ActorCreationOption<HttpValidator> {

	@Override
	public ActorCreationDialog<HttpValidator> createDialog(Shell s, HttpTransaction txn, HTTPTestCase testcase, Repository repo, HttpValidator actor) {
		// The cast requires actor to be null or a FreeformStatusValidator. A null actor makes the
		// dialog build its default from txn.
		return new FreeformStatusValidatorCreationDialog(s, txn, repo, (FreeformStatusValidator)actor);
	}

	@Override
	public CharSequence getDescription() {
		return TextFactory.getText("FreeformStatusValidatorCreationOption.menu_description");
	}

	@Override
	public SourceActorAssignment<HttpValidator> findDefaultEditTarget(Collection<SourceActorAssignment<HttpValidator>> actors,
		HttpTransaction txn) 
	{
		return ActorListProvider.findFirstEditableTarget(actors, txn, this);
	}

	@Override
	public boolean supportsEditing(SourceActorAssignment<HttpValidator> saa) {
		// This compares getClass() for equality, not instanceof, so subclasses of
		// FreeformStatusValidator are refused.
		if (this.isEnabledFor(saa._transaction) && saa._actor.getClass() == FreeformStatusValidator.class) {
			return true;
		}
		return false;
	}

}
