/*
 * Collapses the whole tree, then re-expands it to the viewer's auto-expand level, with redraw held
 * off so both steps show as one.
 */
package com.dalvinia.jface.viewers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.viewers.AbstractTreeViewer;

/**
 * "Collapse All" for a tree viewer: collapses it back to the level its viewer expands to by default.
 */
public class CollapseToDefaultLevelHandler extends AbstractHandler {
	private final AbstractTreeViewer _viewer;

	public CollapseToDefaultLevelHandler(AbstractTreeViewer viewer) {
		_viewer = viewer;
	}

	@Override
	public Object execute(ExecutionEvent event) {
		int level = _viewer.getAutoExpandLevel();
		// The finally block turns redraw back on even if collapsing or expanding fails.
		_viewer.getControl().setRedraw(false);
		try {
			_viewer.collapseAll();
			// A level of 0 or 1 leaves only top items visible, which collapseAll already gives.
			// ALL_LEVELS expands every node again.
			if (level > 1 || level == AbstractTreeViewer.ALL_LEVELS)
				_viewer.expandToLevel(level);
		} finally {
			_viewer.getControl().setRedraw(true);
		}
		return null;
	}
}
