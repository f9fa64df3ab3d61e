package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.ContentValidator;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.repository.Repository;

import java.util.Collection;

import org.eclipse.swt.widgets.Shell;

/**
 * Menu option that opens the content validator dialog.
 */
public class ContentValidatorCreationOption extends ActorCreationOption<HttpValidator>
{
	public ContentValidatorCreationOption ()
	{
	}

	/**
	 * Factory as part of the template desgin pattern.  The subclass implements this method
	 * if it can handle the given type of actor.
	 * @param shell
	 * @param txn
	 * @param testcase
	 * @param repo
	 * @param actor the content validator to edit, or null to create a new one
	 * @return the dialog
	 */
	@Override
	public ActorCreationDialog<HttpValidator> createDialog (Shell shell,
	                                                   HttpTransaction txn,
	                                                   HTTPTestCase testcase,
	                                                   Repository repo,
	                                                   HttpValidator actor)
	{
		// A null actor creates a new validator. Any other actor must be a ContentValidator or the
		// cast fails; supportsEditing limits editing to that exact class.
		return new ContentValidatorCreationDialog (shell, txn, testcase, repo, (ContentValidator)actor);
	}


	/**
	 * @return description to appear in the menu
	 */
	@Override
	public CharSequence getDescription ()
	{
		return TextFactory.getText ("ContentValidatorCreationOption.menu_description");
	}

	/**
	 * Searches actors and finds the one the matches this editor.
	 * @param actors in this request/response pair
	 * @return null if none is found
	 */
	@Override
	public SourceActorAssignment<HttpValidator> findDefaultEditTarget (Collection<SourceActorAssignment<HttpValidator>> actors,
		                                                               HttpTransaction txn)
	{
		// Content validators have no default edit target
		return null;
	}

	/**
	 * @param saa the assignment to check
	 * @return true if the actor is a content validator on an enabled transaction
	 */
	@Override
	public boolean supportsEditing (SourceActorAssignment<HttpValidator> saa)
	{
		// Exact class comparison, so subclasses of ContentValidator are not offered to this
		// dialog.
		if (isEnabledFor (saa._transaction) && saa._actor.getClass () == ContentValidator.class)
		{
			return true;
		}
		return false;	
	}
}
