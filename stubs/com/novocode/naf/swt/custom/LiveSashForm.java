// Stand-in for NAF's LiveSashForm (com.novocode.naf, not served by a registry): only the members this plug-in calls.
package com.novocode.naf.swt.custom;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A sash form whose children resize live while a sash is dragged, and that can draw a shadow
 * frame around each child.
 */
public class LiveSashForm extends SashForm {

	private static final int FRAME_WIDTH = 2;

	public LiveSashForm(Composite parent, int style) {
		super(parent, style | SWT.SMOOTH);
		addListener(SWT.Paint, new Listener() {
			public void handleEvent(Event event) {
				for (Map.Entry<Control, Integer> entry : _borders.entrySet()) {
					Control child = entry.getKey();
					if (!child.isDisposed() && child.isVisible() && entry.getValue().intValue() != SWT.NONE) {
						Rectangle bounds = child.getBounds();
						FramedComposite.drawShadow(event.gc, getDisplay(), bounds.x - FRAME_WIDTH, bounds.y - FRAME_WIDTH,
								bounds.width + 2 * FRAME_WIDTH, bounds.height + 2 * FRAME_WIDTH, entry.getValue().intValue());
					}
				}
			}
		});
	}

	/**
	 * Draws a frame of the given shadow style (SWT.SHADOW_IN, SHADOW_OUT, SHADOW_ETCHED_IN,
	 * SHADOW_ETCHED_OUT) around the child; 0 draws none.
	 */
	public void setChildBorder(Control child, int shadow_style) {
		_borders.put(child, Integer.valueOf(shadow_style));
		if (getSashWidth() < 2 * FRAME_WIDTH + 1) {
			setSashWidth(2 * FRAME_WIDTH + 1);
		}
		layout(true);
		redraw();
	}

	/**
	 * The children's area, inset to leave room for their frames.
	 */
	@Override
	public Rectangle getClientArea() {
		Rectangle area = super.getClientArea();
		if (_borders == null || _borders.isEmpty()) {
			return area;
		}
		return new Rectangle(area.x + FRAME_WIDTH, area.y + FRAME_WIDTH, Math.max(0, area.width - 2 * FRAME_WIDTH), Math.max(0, area.height - 2 * FRAME_WIDTH));
	}

	private final Map<Control, Integer> _borders = new HashMap<Control, Integer>();
}
