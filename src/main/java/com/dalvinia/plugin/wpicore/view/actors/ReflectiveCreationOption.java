/*
 * Supplies actor-creation dialogs of one given class by finding and invoking its constructor
 * through reflection. Dialogs take (Shell, HttpTransaction, Repository) for new actors and add a
 * fourth actor parameter for editing; lookupConstructor picks the matching form and createDialog
 * fills the arguments. supportsEditing reuses the same lookup and caches its answer per actor
 * class.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.repository.Repository;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;

/* package */ class ReflectiveCreationOption<A extends Actor> extends ActorCreationOption<A>
{
  public ReflectiveCreationOption(Class<? extends ActorCreationDialog<A>> cls)
  {
    _dialog_class = cls;
  }
  
  @Override
  public ActorCreationDialog<A> createDialog(
                                             Shell shell,
                                             HttpTransaction txn,
                                             HTTPTestCase testcase,
                                             Repository repo,
                                             A editme)
  {
    try {
      Constructor<?> constructor = lookupConstructor(editme);
      List<Object> args = new ArrayList<Object>(4);    // at most 4 constructor arguments
      args.add(shell);
      args.add(txn);
      args.add(repo);
      // A new actor with only a four-argument constructor still gets a null fourth argument, as
      // with PageRefreshProcessorCreationDialog, whose only constructor takes an existing
      // processor.
      if (editme != null || constructor.getParameterTypes().length == 4)
        args.add(editme);
      @SuppressWarnings("unchecked")
      ActorCreationDialog<A> result = (ActorCreationDialog<A>)constructor.newInstance(args.toArray());
      return result;
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception e) {
      Debug.log.out("ReflectiveCreationOption.createDialog() -", e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public CharSequence getDescription()
  {
    // Key is the dialog's simple class name plus a suffix, e.g.
    // PageRefreshProcessorCreationDialog.menu_description.
    return TextFactory.getText(_dialog_class.getSimpleName()+".menu_description");
  }

  private Constructor<?> lookupConstructor(A actor)
    throws NoSuchMethodException
  {
    if (actor != null) {
      // getConstructor matches parameter types exactly, so the fourth parameter must be declared
      // as the actor's runtime class, not a supertype.
      return _dialog_class.getConstructor(
          Shell.class,
          HttpTransaction.class,
          Repository.class,
          actor.getClass());
    } else try {
      return _dialog_class.getConstructor(
          Shell.class,
          HttpTransaction.class,
          Repository.class);
    } catch (NoSuchMethodException nsme) {
      @SuppressWarnings("unchecked")  // This is incorrect, but the constructor we pick will only be used if it matches A anyway.
      Constructor<?>[] constructors = (Constructor<? extends ActorCreationDialog<A>>[])_dialog_class.getConstructors();
      // Without a three-argument constructor, the first public four-argument one whose last
      // parameter is any Actor type is used, in getConstructors order.
      for (Constructor<?> candidate : constructors) {
        Class<?>[] params = candidate.getParameterTypes();
        if (params.length == 4 &&
            params[0] == Shell.class &&
            params[1] == HttpTransaction.class &&
            params[2] == Repository.class &&
            Actor.class.isAssignableFrom(params[3]))
          return candidate;
      }
      throw nsme;
    }
  }

  @Override
  public SourceActorAssignment<A> findDefaultEditTarget(
                                                        Collection<SourceActorAssignment<A>> editable_actors,
                                                        HttpTransaction txn)
  {
    // This option never proposes a default edit target.
    return null;
  }

  /**
   * Caches per actor runtime class whether an editing constructor exists, so the reflective lookup
   * runs once per class.
   */
  private final Map<Class<?>, Boolean> _editable_types = new HashMap<Class<?>, Boolean>();
   
  @Override
  public boolean supportsEditing(SourceActorAssignment<A> actor)
  {
    if (! isEnabledFor(actor._transaction))
      return false;
    Boolean editable = _editable_types.get(actor._actor.getClass());
    if (editable == null) {
      try {
        lookupConstructor(actor._actor);
        editable = true;
      } catch (NoSuchMethodException nsme) {
        editable = false;
      }
      _editable_types.put(actor._actor.getClass(), editable);
    }
    return editable;
  }

  private final Class<? extends ActorCreationDialog<A>> _dialog_class;
}
