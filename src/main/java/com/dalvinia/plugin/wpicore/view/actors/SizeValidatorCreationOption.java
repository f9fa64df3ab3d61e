package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.net.http.validator.SizeValidator;
import com.dalvinia.repository.Repository;

import java.util.Collection;

import org.eclipse.swt.widgets.Shell;

/**
 * Creation option that offers size validation only for responses carrying a Content-Length header.
 */
class SizeValidatorCreationOption extends ActorCreationOption<HttpValidator>
{
	/**
	 * Create a new {@link SizeValidatorCreationDialog}.
	 * @see ActorCreationOption#createDialog(Shell, HttpTransaction, HTTPTestCase, Repository, HttpValidator) 
	 */
	@Override
	public ActorCreationDialog<HttpValidator> createDialog(Shell s, HttpTransaction txn, HTTPTestCase testcase, Repository repo,
			HttpValidator actor)
	{
		// A null actor opens the dialog for a new validator. Any non-null actor must be a
		// SizeValidator, or the cast throws.
		return new SizeValidatorCreationDialog( s, txn.getResponse(), repo, ( SizeValidator )actor );
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.view.actors.ActorCreationOption#getDescription()
	 */
	@Override
	public CharSequence getDescription()
	{
		return TextFactory.getText( "SizeValidatorCreation.menu_description" );
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return true if the response provides content-length and the base option is enabled, false otherwise
	 */
	@Override
	public boolean isEnabledFor( HttpTransaction txn )
	{
		// Only responses carrying a Content-Length header are supported; a transaction not yet answered has none
		if( txn.getResponse() != null && txn.getResponse().getHeaders().findHeaderByID( HeaderID.CONTENT_LENGTH ) >= 0 && super.isEnabledFor( txn ) )
		{
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ActorListProvider#findFirstEditableTarget(Collection, HttpTransaction, ActorCreationOption)
	 * @return the first editable actor assignment found by {@link ActorListProvider}
	 */
	@Override
	public SourceActorAssignment<HttpValidator> findDefaultEditTarget( Collection<SourceActorAssignment<HttpValidator>> actors, HttpTransaction txn )
	{
		return ActorListProvider.findFirstEditableTarget( actors, txn, this );
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ActorListProvider#findFirstEditableTarget(Collection, HttpTransaction, ActorCreationOption)
	 * @return true iff this option is enabled for the assignment's transaction and
	 *          the assigned actor is exactly a {@link SizeValidator}
	 */
	@Override
	public boolean supportsEditing( SourceActorAssignment<HttpValidator> saa )
	{
		// Exact class match, so subclasses of SizeValidator are not edited through this option.
		if( isEnabledFor( saa._transaction ) && saa._actor.getClass() == SizeValidator.class )
		{
			return true;
		}
		return false;
	}
}
