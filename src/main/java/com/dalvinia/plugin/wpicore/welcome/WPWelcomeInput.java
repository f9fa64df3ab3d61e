/*
 * Editor input that WPWelcomeEditor.init insists on, supplying the tab name and tooltip from
 * TextFactory texts. It carries an optional id that saveState writes under MEMENTO_KEY and that
 * the memento constructor reads back; getFactoryId names the factory that does that rebuild.
 */
package com.dalvinia.plugin.wpicore.welcome;

import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

public class WPWelcomeInput implements IEditorInput, IPersistableElement
{
	private String id;
	private IMemento _memento;
	public static final String MEMENTO_KEY = "WPWelcomeInput.MEMENTO";
	public WPWelcomeInput()
	{
		super();
	}
	
	/**
	 * Expects a non-null memento; id stays null when the key is absent.
	 */
	public WPWelcomeInput(IMemento memento)
	{
		_memento = memento;
		id = _memento.getString(MEMENTO_KEY);
	}
	
	@Override
	public ImageDescriptor getImageDescriptor()
	{
		return null;
	}

	@Override
	public String getToolTipText()
	{
		return TextFactory.getText("WPWelcomeInput.tiptext");
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter)
	{
		return null;
	}

	public String getId()
	{
		return id;
	}

	@Override
	public int hashCode()
	{
		// A null id hashes to 0; otherwise the string's hash is shifted left by two, so an id of
		// "a" (hash 97) gives 388.
		return (id == null ? 0 : id.hashCode()<<2);
	}
	
	@Override
	public boolean exists()
	{
		return false;
	}

	@Override
	public String getName()
	{
		return TextFactory.getText("WPWelcomeInput.name");
	}

	@Override
	public IPersistableElement getPersistable()
	{
		return null;
	}

	@Override
	public String getFactoryId()
	{
		return WPWelcomeInputFactory.ID;
	}

	@Override
	public void saveState(IMemento memento)
	{
		memento.putString(MEMENTO_KEY, getId());
	}
}
