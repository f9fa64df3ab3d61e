package com.dalvinia.swt;

import com.webperfcenter.util.Debug;

import java.lang.reflect.Field;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

/**
 * The combo of the table cell editors (TableListener): a CCombo that lets the editor open its
 * drop-down and see its drop-down list, which the editor checks before it reads the selection.
 */
public class WPCCombo extends CCombo
{
	public WPCCombo(Composite parent, int style)
	{
		super(parent, style);
		list = readList();
	}

	/**
	 * CCombo refuses subclasses outside SWT; this one only reads the drop-down list.
	 */
	@Override
	protected void checkSubclass()
	{
	}

	/**
	 * Opens or closes the drop-down list.
	 */
	void dropDown(boolean drop)
	{
		setListVisible(drop);
		// CCombo makes a new list when it moves its popup to another shell.
		list = readList();
	}

	/**
	 * The drop-down list that CCombo keeps to itself.
	 */
	private List readList()
	{
		try
		{
			Field field = CCombo.class.getDeclaredField("list");
			field.setAccessible(true);
			return (List)field.get(this);
		}
		catch (ReflectiveOperationException | RuntimeException e)
		{
			Debug.log.out("WPCCombo - the drop-down list of the combo can't be read", e);
			return null;
		}
	}

	/**
	 * The drop-down list, or null when it can't be had.
	 */
	List list;
}
