package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.processor.CookieProcessor;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.repository.Repository;

import java.util.Collection;

import org.eclipse.swt.widgets.Shell;

/**
 * Menu option that opens the cookie processor dialog.
 */
public class CookieProcessorCreationOption extends ActorCreationOption<TransactionProcessor>
{
	public CookieProcessorCreationOption ()
	{
	}

	/**
	 * Factory as part of the template desgin pattern.  The subclass implements this method
	 * if it can handle the given type of actor.
	 * @param shell
	 * @param txn
	 * @param testcase
	 * @param repo
	 * @param actor
	 * @return the dialog
	 */
	@Override
	public ActorCreationDialog<TransactionProcessor> createDialog (Shell shell,
	                                                               HttpTransaction txn,
	                                                               HTTPTestCase testcase,
	                                                               Repository repo,
	                                                               TransactionProcessor actor)
	{
		// A null actor creates a new processor. Any other actor must be a CookieProcessor or the
		// cast fails; supportsEditing limits editing to that exact class.
		return new CookieProcessorCreationDialog (shell, txn, testcase, repo, (CookieProcessor)actor);
	}


	/**
	 * @return description to appear in the menu
	 */
	@Override
	public CharSequence getDescription ()
	{
		return TextFactory.getText ("CookieProcessorCreationOption.menu_description");
	}

	/**
	 * Searches actors and finds the one the matches this editor.
	 * @param actors in this request/response pair
	 * @return null if none is found
	 */
	@Override
	public SourceActorAssignment<TransactionProcessor> findDefaultEditTarget (Collection<SourceActorAssignment<TransactionProcessor>> actors,
		                                                                      HttpTransaction txn)
	{
		// Cookie processors have no default edit target
		return null;
	}

	/**
	 * @param saa the assignment to check
	 * @return true if the actor is a cookie processor on an enabled transaction
	 */
	@Override
	public boolean supportsEditing (SourceActorAssignment<TransactionProcessor> saa)
	{
		// Exact class comparison, so subclasses of CookieProcessor are not offered to this dialog.
		if (isEnabledFor (saa._transaction) && saa._actor.getClass () == CookieProcessor.class)
		{
			return true;
		}
		return false;	
	}
}
