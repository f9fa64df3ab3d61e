/*
 * Adapts IColorfulTagLabelProvider to JFace owner drawing: each element shows an optional icon
 * followed by a stack of ColorfulTag rows. measure() enlarges the item to fit the icon beside the
 * stack, and paint() draws the icon at the left, vertically centred, then the stack right after
 * it, also centred. erase() is overridden to do nothing.
 */
package com.dalvinia.plugin.wpicore.jface;

import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;

public class ColorfulTagLabelProvider extends OwnerDrawLabelProvider{

	public ColorfulTagLabelProvider(IColorfulTagLabelProvider provider){
		_provider = provider;
	}

	@Override
	protected void measure(org.eclipse.swt.widgets.Event event, Object object) {
		// The provider is queried separately in measure and paint, so it should return the same
		// tags and icon both times.
		Point colorful_tag_extent = ColorfulTag.calculateStackExtent(event.gc,
				_provider.getColorfulTags(object));

		Image icon = _provider.getIcon(object);
		Rectangle icon_extent = icon == null ? new Rectangle(0,0,0,0) : icon.getBounds();

		Point extent = new Point(0,0);
		// Bounds only grow, e.g. existing 100x18, tags 120x19 and icon 16x16 give 136x19.
		extent.x = Math.max(extent.x, event.getBounds().width);
		extent.x = Math.max(extent.x, colorful_tag_extent.x + icon_extent.width);
		extent.y = Math.max(extent.y, event.getBounds().height);
		extent.y = Math.max(extent.y, colorful_tag_extent.y);
		extent.y = Math.max(extent.y, icon_extent.height);

		event.setBounds(new Rectangle(event.x, event.y, extent.x, extent.y));
	}

	@Override
	protected void erase(Event event, Object element) {
	}

	@Override
	protected void paint(Event event, Object object) {
		Image icon = _provider.getIcon(object);
		Rectangle image_bounds = new Rectangle(0,0,0,0);
		if( icon != null ){
			image_bounds = icon.getBounds();
			// The icon is centred vertically with (item height − icon height)/2.
			event.gc.drawImage(icon, event.getBounds().x, event.getBounds().y + (event.getBounds().height-image_bounds.height)/2);
		}

		java.util.List<java.util.List<ColorfulTag>> stack = _provider.getColorfulTags(object);
		Point stack_extent = ColorfulTag.calculateStackExtent(event.gc, stack);
		// The stack starts right after the icon's width (0 without an icon) and is centred
		// vertically the same way.
		ColorfulTag.drawStack(event.gc, new Point(image_bounds.width + event.getBounds().x, event.getBounds().y + (event.getBounds().height - stack_extent.y)/2),
				stack);
	}

	private IColorfulTagLabelProvider _provider;
}
