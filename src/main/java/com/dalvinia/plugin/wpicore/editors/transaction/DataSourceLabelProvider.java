/*
 * Labels data sources in a tree viewer. The text comes from the parent in the tree path when that
 * parent is a LabeledDataSource, and otherwise from toString. The icon depends on whether the
 * element is a compound source with references.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.LabeledDataSource;

import org.eclipse.jface.viewers.ITreePathLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.ViewerLabel;
import org.eclipse.swt.graphics.Image;

class DataSourceLabelProvider extends LabelProvider implements ITreePathLabelProvider
{
	@Override
	public void updateLabel(ViewerLabel label, TreePath elementPath)
	{
		final Object obj = elementPath.getLastSegment();

		label.setImage(getImage(obj));

		final int pathlength = elementPath.getSegmentCount();
		String textlabel = null;

		// Needs at least two segments, so a root element always falls back to toString. The parent
		// may also return null to request the same fallback.
		if (pathlength >= 2 && obj instanceof DataSource)
		{
			final Object parent = elementPath.getSegment(pathlength-2);
			if (parent instanceof LabeledDataSource)
			{
				LabeledDataSource labeledparent = (LabeledDataSource) parent;
				textlabel = labeledparent.getLabelForChild((DataSource)obj);
			}
		}

		if (textlabel == null)
		{
			textlabel = obj.toString();
		}

		label.setText(textlabel);
	}

	@Override
	public Image getImage(Object element)
	{
		String image;

		// Tested before the general DataSource branch. A CompoundDataSource with no references
		// gets no folder icon and falls through to the next check.
		if (element instanceof CompoundDataSource && !((CompoundDataSource) element).getReferences().isEmpty())
		{
			image = "16x16/folder.png";
		}
		else if (element instanceof DataSource)
		{
			image = "html.png";
		}
		else return super.getImage(element);

		return WPImageCache.getInstance().getImage(image);
	}
}
