/*
 * Pairs the assignment an actor had before editing with the one produced after it; isSameActor is
 * true only when both exist and hold the identical actor object, compared by reference.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.dalvinia.net.http.actors.Actor;

public class EditedActor<A extends Actor>
{
	public final SourceActorAssignment<A> _edited;
	public final SourceActorAssignment<A> _created;

	public EditedActor (SourceActorAssignment<A> old, SourceActorAssignment<A> cur)
	{
		_edited =old;
		_created =cur;
	}

	public boolean isSameActor ()
	{
		if (_edited != null && _created != null && _edited._actor == _created._actor)
		{
			return true;
		}
		return false;
	}
	
}
