/*
 * Implements annotation access with a flat type model: each type is its own only supertype, so
 * isSubtype is plain equality. Layer and painting are handed to annotations that implement
 * IAnnotationPresentation. Any other annotation sits on the default layer and is never painted.
 */
package com.dalvinia.jface;

import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IAnnotationAccessExtension;
import org.eclipse.jface.text.source.IAnnotationPresentation;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

/**
 * Annotation access used where the workbench's marker annotation access can't be loaded: an
 * annotation's type is its own type (no type hierarchy), and an annotation that presents itself
 * (IAnnotationPresentation) paints itself on its own layer.
 */
public class SimpleAnnotationAccess implements IAnnotationAccess, IAnnotationAccessExtension
{
	@Override
	@Deprecated
	public Object getType(Annotation annotation)
	{
		return annotation.getType();
	}

	@Override
	@Deprecated
	public boolean isMultiLine(Annotation annotation)
	{
		// Every annotation is treated as spanning several lines.
		return true;
	}

	@Override
	@Deprecated
	public boolean isTemporary(Annotation annotation)
	{
		// Temporary is the opposite of persistent.
		return !annotation.isPersistent();
	}

	@Override
	public String getTypeLabel(Annotation annotation)
	{
		// The label is the annotation's own text, not a name of its type.
		return annotation.getText();
	}

	@Override
	public int getLayer(Annotation annotation)
	{
		if (annotation instanceof IAnnotationPresentation)
			return ((IAnnotationPresentation)annotation).getLayer();
		return IAnnotationAccessExtension.DEFAULT_LAYER;
	}

	@Override
	public void paint(Annotation annotation, GC gc, Canvas canvas, Rectangle bounds)
	{
		if (annotation instanceof IAnnotationPresentation)
			((IAnnotationPresentation)annotation).paint(gc, canvas, bounds);
	}

	@Override
	public boolean isPaintable(Annotation annotation)
	{
		return annotation instanceof IAnnotationPresentation;
	}

	@Override
	public boolean isSubtype(Object annotationType, Object potentialSupertype)
	{
		// A null type is never a subtype, not even of null.
		return annotationType != null && annotationType.equals(potentialSupertype);
	}

	@Override
	public Object[] getSupertypes(Object annotationType)
	{
		// The only supertype listed is the type itself.
		return new Object[] { annotationType };
	}
}
