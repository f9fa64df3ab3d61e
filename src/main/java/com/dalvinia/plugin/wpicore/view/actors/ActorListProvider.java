/*
 * Presents the actors of one type on a transaction to the actors view. It wraps each displayable
 * actor in a SourceActorAssignment, supplies icons, descriptions and localized names, and runs the
 * create or edit dialog. The ActorListAccessor picks which list of a transaction is used. The
 * creation options keep their given order, and lookups return the first option that matches.
 * Methods taking an Object expect a SourceActorAssignment.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.actors.ActorListAccessor;
import com.dalvinia.net.http.processor.UserVariableClearanceProcessor;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public class ActorListProvider<A extends Actor> {

	protected final String _base_img_name;

	private final List<ActorCreationOption<A>> _create_options;

	private final ActorListAccessor<A> _list_accessor;

	/**
	 * The options list is kept as passed; getCreationOptions exposes it only through a read-only
	 * view.
	 */
	protected ActorListProvider(String img_name, ActorListAccessor<A> accessor, List<ActorCreationOption<A>> options) {
		_create_options = options;
		_list_accessor = accessor;
		_base_img_name = img_name;
	}

	@SuppressWarnings("unchecked")
	protected ActorListProvider(String img_name, ActorListAccessor<A> accessor, ActorCreationOption<A>... options) {
		this(img_name, accessor, Arrays.asList(options));
	}

	/**
	 * Keeps list order, skips actors isDisplayable rejects, and ties each assignment to the list,
	 * the actor and the transaction.
	 */
	public Collection<SourceActorAssignment<A>> getAssignments(HttpTransaction txn) {
		ActorList<A> actors = _list_accessor.getListFrom(txn);
		List<SourceActorAssignment<A>> assignments = new ArrayList(actors.size());
		for (int i = 0; i < actors.size(); i++) {
			A actor = actors.get(i);
			if (isDisplayable(actor)) {
				assignments.add(new SourceActorAssignment(actors, actor, txn));
			}
		}
		return assignments;
	}

	/**
	 * The show-all setting overrides every filter; otherwise actors tagged CookieApplicator and
	 * UserVariableClearanceProcessor instances are hidden.
	 */
	protected boolean isDisplayable(A actor) {
		if (SystemProperties.getInstance().getShowAllActors()) {
			return true;
		}
		if ("CookieApplicator".equals(actor.getTag())) {
			return false;
		}
		if (actor instanceof UserVariableClearanceProcessor) {
			return false;
		}
		if ((actor != null)) {
			return true;
		}
		return false;
	}

	protected Image getIconImageFor(SourceActorAssignment<A> actor) {
		return getBaseIconImage();
	}

	public Image getIconImageForData(Object item) {
		return getIconImageFor((SourceActorAssignment) item);
	}

	public Image getBaseIconImage() {
		return WPImageCache.getInstance().getImage(_base_img_name);
	}

	public ImageDescriptor getBaseIconImageDescriptor() {
		return WPImageCache.getInstance().getImageDescriptor(_base_img_name);
	}

	@SuppressWarnings("unchecked")
	public A getActorFromData(Object o) {
		return ((SourceActorAssignment<A>) o)._actor;
	}

	/**
	 * A null editing argument means create. The dialog blocks until closed, and a cancelled dialog
	 * returns null with no change. Unless EditedActor reports the same actor, the old assignment
	 * is deleted first and the new one is then added to the target transaction's list.
	 */
	public EditedActor<A> openEditDialog(Shell s, HttpTransaction target, HTTPTestCase testcase, Repository repo,
			ActorCreationOption<A> opt, SourceActorAssignment<A> editing) {
		A old_actor = null;
		if (editing != null) {
			old_actor = editing._actor;
		}

		// create the dialog
		ActorCreationDialog<? extends A> dialog = opt.createDialog(s, target, testcase, repo, old_actor);
		dialog.setBlockOnOpen(true);
		dialog.open();

		A prepped = dialog.getActor();
		if (prepped == null) {
			return null;
		}
		// Clearing the tag means an edited actor no longer matches the CookieApplicator filter in
		// isDisplayable.
		prepped.setTag(null);

		// create an actor assignment for the created actor on the target transaction
		SourceActorAssignment<A> created_actor = new SourceActorAssignment(_list_accessor.getListFrom(target),
				prepped, target);
		// determine the edit type for determining how the actor list should be
		// updated
		EditedActor<A> edited = new EditedActor(editing, created_actor);
		if (!edited.isSameActor()) {
			if (editing != null) {
				editing.delete();
			}
			created_actor.create();
		}

		return edited;
	}

	/**
	 * Returns the first assignment the option can edit that belongs to txn, or null.
	 */
	static <A extends Actor> SourceActorAssignment<A> findFirstEditableTarget(Collection<SourceActorAssignment<A>> actors,
			HttpTransaction txn, ActorCreationOption<A> opt) {
		for (SourceActorAssignment<A> aa : actors) {
			if (opt.supportsEditing(aa)) {
				if (aa._transaction.equals(txn)) {
					return aa;
				}
			}
		}
		return null;
	}

	public ActorCreationOption<A> getEditOptionFor(SourceActorAssignment<A> saa) {
		for (ActorCreationOption<A> opt : _create_options) {
			if (opt.supportsEditing(saa)) {
				return opt;
			}
		}
		return null;
	}

	public List<ActorCreationOption<A>> getCreationOptions() {
		return Collections.unmodifiableList(_create_options);
	}

	/**
	 * Returns null for a null transaction or when no option is enabled for it.
	 */
	public ActorCreationOption<A> getFirstCreationOption(HttpTransaction txn) {
		if (txn != null) {
			for (ActorCreationOption<A> opt : _create_options) {
				if (opt.isEnabledFor(txn)) {
					return opt;
				}
			}
		}
		return null;
	}

	public CharSequence getDescription(A actor) {
		return actor.getDescription();
	}

	protected CharSequence getDescription(SourceActorAssignment<A> actor) {
		return getDescription(actor._actor);
	}

	public CharSequence getDescriptionForData(Object item) {
		return getDescription((SourceActorAssignment) item);
	}

	public String getName() {
		return getNameAttribute("_title");
	}

	public String getActorName() {
		return getNameAttribute("_type");
	}

	public String getActionText() {
		return getNameAttribute("_action");
	}

	/**
	 * Builds the key from the actor type's simple class name: for a type named Foo and "_title"
	 * the key is "ActorsView.Foo_title".
	 */
	private String getNameAttribute(CharSequence suffix) {
		return TextFactory.getText(new StringBuilder("ActorsView.").append(_list_accessor.getActorType().getSimpleName())
				.append(suffix).toString());
	}

	public ActorListAccessor<A> getListAccessor() {
		return _list_accessor;
	}

}
