package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * A PopupShell is a non-modal window.
 * It is useful for providing a menu, a colour selection shell,
 * or any other hidden tool.
 *
 */

public abstract class PopupShell extends Shell {
	/**
	 * Create a new popup shell. The size and contents of the shell is managed by the
	 * child Control created by <code>createContents</code>.
	 * 
	 * @param parent
	 *            parent shell
	 * @see #createContents(Shell)
	 */
	public PopupShell(Shell parent) {
		super(parent, SWT.BORDER | SWT.RESIZE);

		setLayout(new FillLayout());

		// Hide the popup as soon as it loses focus
		addListener(SWT.Deactivate, new Listener() {
			public void handleEvent(Event e) {
				// Hiding ends the event loop in open(Rectangle), which then disposes the shell.
				setVisible(false);
			}
		});

		// createContents runs inside this constructor, before subclass field initializers, so
		// subclass fields still hold their defaults there.
		_child = createContents(this);

	}

	/**
	 * SWT rejects subclasses of Shell unless checkSubclass is overridden.
	 */
	protected void checkSubclass() {
		// Allow subclassing
	}

	/**
	 * Create the contents of the shell. You should return the Control that you
	 * wish to be the actual contents of the Shell, not the shell itself.
	 * 
	 * @param shell
	 *            parent shell
	 * @return the main control of the shell
	 */
	protected abstract Control createContents(Shell shell);

	public Font getFont() {
		return _child.getFont();
	}

	/**
	 * Open the shell such that it is below the given control, and centred
	 * horizontally.
	 * 
	 * @param control
	 *            The control above which the popup will be positioned.
	 */
	public void openBelow(final Control control) {
		// The rectangle is the control's own size, shifted down by its height and mapped to
		// display coordinates, i.e. the area just below the control.
		open(control.getShell().getDisplay().map(control, null,
				new Rectangle(0, control.getBounds().height,
						control.getBounds().width, control.getBounds().height)));
	}

	/**
	 * Open the shell within the rectangle, within the current monitor.
	 */
	public void open(Rectangle rect) {
		setBounds(calculatePosition(rect));
		open();
		_child.setFocus();
		Display display = getDisplay();
		// This runs a nested event loop and blocks the caller until the popup is hidden or
		// disposed.
		while (!isDisposed() && isVisible()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// A PopupShell is single use: once open returns, the shell is disposed.
		if (!isDisposed())
			dispose();
	}

	protected Rectangle calculatePosition(Rectangle position) {
		// The popup is centred on the anchor, e.g. anchor x=100, width 50, child width 150 gives x
		// = 100 - (150-50)/2 = 50, at the anchor's top.
		Display display = getDisplay();

		// Work out the screen size.
		Rectangle screen_size = display.getBounds();

		// Work out the size of the child.
		Point size = getChildSize(position);

		// Create a bounds for the child, centred horizontally below the
		// control.
		Rectangle bounds = new Rectangle(position.x
				- (size.x - position.width) / 2, position.y, size.x, size.y);

		// Find the monitor in which this control lies, if any.
		Monitor[] monitors = display.getMonitors();
		for (Monitor monitor : monitors) {
			Rectangle monitorbounds = monitor.getBounds();
			// A monitor is used only if both anchor corners lie on it; otherwise the whole display
			// bounds apply.
			if (monitorbounds.contains(position.x, position.y)
					&& monitorbounds.contains(position.x + position.width,
							position.y + position.height)) {
				screen_size = monitorbounds;
				break;
			}
		}

		// Constrain the bounds to within the current monitor

		// If too big, set to the same size as the monitor.
		if (bounds.width > screen_size.width)
			bounds.width = screen_size.width;

		if (bounds.height > screen_size.height)
			bounds.height = screen_size.height;

		// Move to be within the screen boundary.
		bounds.x = Math.max(bounds.x, screen_size.x);
		bounds.y = Math.max(bounds.y, screen_size.y);
		// The width is capped first, so pulling the right edge back inside cannot push the left
		// edge off screen, e.g. screen 0-1920, x=1850, width 150: min(1850, 1770) = 1770.
		bounds.x = Math.min(bounds.x, screen_size.x + screen_size.width
				- bounds.width);
		bounds.y = Math.min(bounds.y, screen_size.y + screen_size.height
				- bounds.height);

		return bounds;
	}

	protected Point getChildSize(Rectangle rect) {
		// The child's preferred size is used; rect is ignored here, but subclasses can override.
		return _child.computeSize(SWT.DEFAULT, SWT.DEFAULT, false);
	}

	public void setFont(Font font) {
		_child.setFont(font);
	}

	public int getMinWidth() {
		return _min_width;
	}

	public void setMinWidth(int min_width) {
		_min_width = min_width;
	}

	private Control _child;

	private int _min_width;
}
