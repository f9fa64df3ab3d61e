/*
 * Draws a small caret, two strokes meeting at an apex, at the text offset where content would be
 * inserted. A null GC asks for the marker to be erased, which is done by redrawing the area it
 * covers.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

/**
 * Draws an insertion marker at the offset where content is presented for insertion into a data source editor.
 */
public class DataSourceInsertionPainter implements AnnotationPainter.IDrawingStrategy
{
	public static final String INSERTION_DRAWING_STRATEGY_ID = "TextInsertion";
	
	private static final int LINE_WIDTH = 4;
	
	@Override
	public void draw(Annotation annotation,
					 GC gc,
					 StyledText textWidget,
					 int offset,
					 int length,
					 Color color)
	{
		final Point insertpoint = textWidget.getLocationAtOffset(offset);
		int drop = textWidget.getLineHeight(offset);
		
		if (gc == null)
		{
			// Repaints a strip 2*LINE_WIDTH wide centred on the offset and one line tall, which
			// covers both strokes.
			textWidget.redraw(insertpoint.x-LINE_WIDTH,insertpoint.y,2*LINE_WIDTH,drop,true);
		}
		else
		{
			FontMetrics metrics = gc.getFontMetrics();
			final int descent = metrics.getDescent();
			// For example, with descent 3, ascent 10 and line height 16, elevation is 1 and the
			// raise is 2. The legs then start at y+15 and meet at y+11.
			final int elevation = Math.min(1,descent);
			final int baseline_raise = Math.min(2,metrics.getAscent());
			
			gc.setForeground(color);
			
			gc.drawLine(insertpoint.x-LINE_WIDTH,
					    insertpoint.y+drop-elevation,
					    insertpoint.x,
					    insertpoint.y+drop-(descent+baseline_raise));
			
			gc.drawLine(insertpoint.x+LINE_WIDTH,
				    	insertpoint.y+drop-elevation,
				    	insertpoint.x,
				    	insertpoint.y+drop-(descent+baseline_raise));
		}
	}
}
