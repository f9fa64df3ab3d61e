/*
 * Label provider used for fonts and colours. The test case element is drawn in a bold copy of the
 * control's font over the parent-row background. Other elements get the background colour of their
 * error severity from the facade, or the default when there is none. The bold font is created in
 * the constructor and owned here, so dispose must be called to release it.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

class TestcaseElementEmphasizer extends BaseLabelProvider implements IFontProvider, ILabelProvider, IColorProvider
{

	/**
	 * getFontData returns copies, so setting every entry to bold and building a new Font on the
	 * same display leaves the control's own font unchanged.
	 */
	TestcaseElementEmphasizer(Control ctrl, TestcaseElementFacade facade)
	{
		Font basefont = ctrl.getFont();
		FontData[] data = basefont.getFontData();
		for(FontData fd : data)
		{
			fd.setStyle(SWT.BOLD);
		}
		Display display = ctrl.getDisplay();
		this._emphasis = new Font(display, data);
		_element_facade = facade;
	}

	@Override
	public Font getFont(Object element)
	{
		if(element instanceof HTTPTestCase)
		{
			return this._emphasis;
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
	 */
	@Override
	public Image getImage(Object element)
	{
		Debug.log.out("AAAH!",new UnsupportedOperationException());
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
	 */
	@Override
	public String getText(Object element)
	{
		Debug.log.out("AAAH!",new UnsupportedOperationException());
		return String.valueOf(element);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.viewers.IColorProvider#getForeground(java.lang.Object)
	 */
	@Override
	public Color getForeground(Object element)
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.viewers.IColorProvider#getBackground(java.lang.Object)
	 */
	@Override
	public Color getBackground(Object element)
	{
		if(element instanceof HTTPTestCase)
		{
			// Display.getCurrent is non-null only on the UI thread, so this branch must run there.
			return ModernTableColors.getInstance(Display.getCurrent()).parentRowBg;
		}

		TestcaseElementFacade.ErrorSeverity severity = this._element_facade.getErrorSeverity(element);
		// A null colour tells the viewer to use its default background.
		if(severity == null)
		{
			return null;
		}

		return severity.getBackgroundColor();
	}

	@Override
	public void dispose()
	{
		// The bold font was created by this provider, so it is disposed here before the base class
		// cleans up.
		this._emphasis.dispose();
		super.dispose();
	}

	private final Font _emphasis;
	private final TestcaseElementFacade _element_facade;

}
