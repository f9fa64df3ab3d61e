/*
 * Adds nothing to TreeViewer; it gives the tree editors one class to extend.
 */
package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * The tree viewer that the plug-in's tree editors extend; it keeps JFace's behaviour.
 */
public class TreeViewerPatched extends TreeViewer {
	public TreeViewerPatched(Composite parent, int style) {
		super(parent, style);
	}
}
