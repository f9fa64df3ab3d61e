package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.dalvinia.plugin.wpicore.jface.ColorfulTag;
import com.dalvinia.plugin.wpicore.jface.IColorfulTagLabelProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/** Tags and icon of each node of the compact step list. */
public class CompactStepListDisplayLabelProvider implements IColorfulTagLabelProvider
{
	@Override public List<List<ColorfulTag>> getColorfulTags(Object element)
	{
		return new ArrayList<List<ColorfulTag>>();
	}
	@Override public Image getIcon(Object element)
	{
		return null;
	}
}
