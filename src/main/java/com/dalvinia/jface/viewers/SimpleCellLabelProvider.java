package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * A column label provider whose subclasses give only a text and an image per element.
 */
public class SimpleCellLabelProvider extends ColumnLabelProvider {
}
