/*
 * Draws a text label inside a coloured badge on an SWT GC. A Style picks the badge shape and its
 * outline, fill, text, left-extension and overline colours from a TagColor; a null colour skips
 * that element. extent() measures a tag and draw() paints it at the box extent() reports. The
 * static helpers lay tags left to right in rows and stack rows top to bottom, placing each item
 * after the measured size of the items already drawn.
 */
package com.dalvinia.plugin.wpicore.jface;

import com.dalvinia.plugin.wpicore.ColorCache;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class ColorfulTag {

	public enum Shape{
		ROUNDED_RECTANGLE,
		PARALLELOGRAM,
	}

	public enum TagColor{
		RED,
		YELLOW,
		GREEN,
		BLUE,
		BLACK,
		GREY;

		/**
		 * The strong shade, used for outlines, fills, the left extension, overlines and plain
		 * text.
		 */
		public Color bold(){
			switch(this){
			case BLACK: return ColorCache.BLACK;
			case BLUE:return ColorCache.GOUCH_BLUE;
			case GREEN: return ColorCache.GREEN_DARK;
			case RED:return ColorCache.RECORDING_LIGHT_RED;
			case YELLOW:return ColorCache.PALE_BROWN;
			case GREY:return ColorCache.MED_GREY_BG;
			default:return ColorCache.BLACK;
			}
		}

		/**
		 * The light shade, used only as the interior in outlineStyle.
		 */
		public Color faint(){
			switch(this){
			case BLACK: return ColorCache.MED_GREY_BG;
			case BLUE:return ColorCache.BLUE_BG;
			case GREEN: return ColorCache.GREEN_BG;
			case RED:return ColorCache.RED_BG;
			case YELLOW:return ColorCache.YELLOW;
			case GREY:return ColorCache.GREY_BG;
			default:return ColorCache.BLACK;
			}
		}

		/**
		 * The text colour that reads on a bold fill; only YELLOW gets black.
		 */
		public Color contrast(){
			switch(this){
			case BLACK: return ColorCache.WHITE;
			case BLUE:return ColorCache.WHITE;
			case GREEN: return ColorCache.WHITE;
			case YELLOW:return ColorCache.BLACK;
			case RED:return ColorCache.WHITE;
			case GREY:return ColorCache.WHITE;
			default:return ColorCache.WHITE;
			}
		}
	}

	/**
	 * The colours and shape are fixed once a factory builds the Style; only the horizontal indent
	 * can change, and it both shifts the text and widens the extent.
	 */
	public static class Style{

		private Style(Shape shape, Color outline, Color interior, Color text, Color left_extension, Color overline){
			this.rectangle_shape = shape;
			this.outline_color = outline;
			this.interior_color = interior;
			this.text_color = text;
			this.left_extension_color = left_extension;
			this.overline_color = overline;
		}

		public int getHorizIndent(){
			return _horiz_indent;
		}

		public void setHorizIndent(int x_indent_px){
			_horiz_indent = x_indent_px;
		}
		private int _horiz_indent = 0;
		private final Shape rectangle_shape;
		private final Color outline_color;
		private final Color interior_color;
		private final Color left_extension_color;
		private final Color text_color;
		private final Color overline_color;
	}

	public static Style filledStyle(TagColor color){
		return new Style(Shape.ROUNDED_RECTANGLE, color.bold(), color.bold(), color.contrast(),
				null, null);
	}

	/**
	 * Light interior with bold outline and black text.
	 */
	public static Style outlineStyle(TagColor color){
		return new Style(Shape.ROUNDED_RECTANGLE, color.bold(), color.faint(), ColorCache.BLACK,
				null, null);
	}

	/**
	 * Like filledStyle but also draws a bold square sticking out from the left edge.
	 */
	public static Style extensionStyle(TagColor color){
		return new Style(Shape.ROUNDED_RECTANGLE, color.bold(), color.bold(), color.contrast(),
				color.bold(), null);
	}

	/**
	 * No box at all, just a bold line across the top with black text.
	 */
	public static Style overlineStyle(TagColor color){
		return new Style(Shape.ROUNDED_RECTANGLE, null, null, ColorCache.BLACK,
				null, color.bold());
	}

	public static Style plaintextStyle(TagColor color){
		return new Style(Shape.ROUNDED_RECTANGLE, null, null, color.bold(),
				null, null);
	}

	public static Style parallelogramStyle(TagColor color){
		return new Style(Shape.PARALLELOGRAM, color.bold(), color.bold(), color.contrast(),
				null, null);
	}

	public ColorfulTag(String string, Style style){
		_string = string;
		_style = style;
	}

	private final int LINE_WIDTH = 2;
	private final int HALF_LINE_WIDTH = 1;
	private final int MARGIN = 2;
	private final int DOUBLE_MARGIN = 4;
	private String _string;
	private Style _style;

	public Point extent(GC gc){
		Point result = gc.textExtent(_string);
		// force the box to be as tall as a "large" letter
		result.y = Math.max(result.y, gc.textExtent("The quick brown fox jumped over the lazy dog.").y);
		// Example: text 40x14 with a 15-pixel tall reference line gives y 15; x becomes
		// 40+4+indent 0 = 44, y becomes 19, then x gains 19/2 = 9 to 53, and a parallelogram gains
		// another 9 to 62.
		result.x += MARGIN*2 + _style.getHorizIndent();
		result.y += MARGIN*2;
		result.x += result.y/2;
		if( _style.rectangle_shape == Shape.PARALLELOGRAM ){
			result.x += result.y/2;
		}
		return result;
	}

	public void draw(GC gc, Point where){
		// Advanced mode and antialiasing stay on after return; only foreground, background and
		// line width are restored in the finally block.
		gc.setAdvanced(true);
		gc.setAntialias(SWT.ON);

		Color save_fg = gc.getForeground();
		Color save_bg = gc.getBackground();
		int save_lw = gc.getLineWidth();

		Point extent = extent(gc);
		Rectangle bounds = new Rectangle(where.x, where.y, extent.x, extent.y);
		try{
			if( _style.outline_color != null )
				gc.setForeground(_style.outline_color);
			if( _style.interior_color != null )
				gc.setBackground(_style.interior_color);

			gc.setLineWidth(LINE_WIDTH);
			// The box is drawn only when both interior and outline are set, inset 2 pixels at top
			// and left, with arcs of half the height for fully rounded ends.
			if( _style.interior_color != null && _style.outline_color != null ){
				gc.setBackground(_style.interior_color);
				gc.setForeground(_style.outline_color);
				drawFilledRectangle(gc,
						bounds.x + DOUBLE_MARGIN/2, bounds.y+DOUBLE_MARGIN/2,
						bounds.width - DOUBLE_MARGIN/2, bounds.height - DOUBLE_MARGIN,
						bounds.height/2, bounds.height/2);
			}

			// A square as wide as the tag is tall, starting a third of the height left of the tag,
			// e.g. height 19 starts 19*3/9 = 6 pixels left; it is drawn after the box, so it
			// covers the box's left end.
			if( _style.left_extension_color != null ){
				gc.setBackground(_style.left_extension_color);
				gc.setForeground(_style.left_extension_color);
				drawFilledRectangle(gc,
						bounds.x - bounds.height * 3 / 9, bounds.y+DOUBLE_MARGIN/2,
						bounds.height, bounds.height - DOUBLE_MARGIN,
						1, 1);
			}

			if( _style.overline_color != null ){
				gc.setForeground(_style.overline_color);
				gc.setLineWidth(LINE_WIDTH);
				// The overline spans the tag's full width at the same 2-pixel inset as the box's
				// top.
				gc.drawLine(bounds.x + DOUBLE_MARGIN/2, bounds.y + DOUBLE_MARGIN/2,
						bounds.x + DOUBLE_MARGIN/2 + bounds.width,
						bounds.y + DOUBLE_MARGIN/2);
				gc.setLineWidth(LINE_WIDTH);
			}
			gc.setForeground(_style.text_color);
			// Text starts two fifths of the height in, past the rounded or slanted end, e.g.
			// height 19 gives 7 pixels; true draws it with a transparent background.
			gc.drawText(_string,
						_style.getHorizIndent() + bounds.x + bounds.height * 2/5, bounds.y+1, true);
		}finally{
			gc.setForeground(save_fg);
			gc.setBackground(save_bg);
			gc.setLineWidth(save_lw);
		}
	}

	private void drawFilledRectangle(GC gc, int x, int y, int width, int height, int arc1, int arc2){
		// The top edge is shifted left by two thirds of the height, so the parallelogram leans
		// right, e.g. height 15 gives skew 10; rounded shapes ignore skew.
		int skew = (height * 2) / 3;
		if( _style.rectangle_shape == Shape.ROUNDED_RECTANGLE ){
			gc.fillRoundRectangle(x, y, width, height, arc1, arc2);
			gc.drawRoundRectangle(x, y, width, height, arc1, arc2);
		}else{
			int[] poly = new int[]{
				x-skew, y,
				x+width-skew, y,
				x+width, y+height,
				x,y+height
			};
			gc.fillPolygon(poly);
			gc.drawPolygon(poly);
		}
	}

	/**
	 * Gap added after every tag in a row, including the last.
	 */
	private static int SEPARATION = 2;

	/**
	 * The width is the widest row and the height is the sum of row heights; an empty list gives
	 * 0,0.
	 */
	public static Point calculateStackExtent(GC gc, java.util.List<java.util.List<ColorfulTag>> rows){
		Point result = new Point(0, 0);
		for( java.util.List<ColorfulTag> row : rows ){
			Point extent = calculateRowExtent(gc, row);
			result.x = Math.max(result.x, extent.x);
			result.y += extent.y;
		}
		return result;
	}

	public static void drawStack(GC gc, Point where, java.util.List<java.util.List<ColorfulTag>> rows){
		java.util.List<java.util.List<ColorfulTag>> drawn_so_far = new ArrayList<java.util.List<ColorfulTag>>();

		for( java.util.List<ColorfulTag> row : rows ){
			Point here = new Point(where.x, where.y);
			// Each row's y is the summed height of the rows already drawn, recomputed from the
			// start each time.
			here.y += calculateStackExtent(gc, drawn_so_far).y;
			drawRow(gc, here, row);
			drawn_so_far.add(row);
		}
	}

	public static Point calculateRowExtent(GC gc, java.util.List<ColorfulTag> tags){
		Point result = new Point(0, 0);
		for( ColorfulTag tag : tags ){
			Point extent = tag.extent(gc);
			result.x += extent.x;
			result.y = Math.max(result.y, extent.y);
		}

		// Example: tags 50 and 60 wide give 110 + 2*2 = 114.
		result.x += SEPARATION * tags.size();
		return result;
	}

	public static void drawRow(GC gc, Point where, java.util.List<ColorfulTag> tags){
		java.util.List<ColorfulTag> drawn_so_far = new ArrayList<ColorfulTag>();

		for( ColorfulTag tag : tags ){
			Point here = new Point(where.x, where.y);
			// Each tag's x is the width of the tags before it plus their gaps, so it matches
			// calculateRowExtent.
			here.x += calculateRowExtent(gc, drawn_so_far).x;
			tag.draw(gc, here);
			drawn_so_far.add(tag);
		}
	}
}
