/*
 * Ties a replacement region to a text position in the editor and to a JFace annotation, and
 * exposes that position's offset, length and end so it can act as a Region.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RegionReplacerDataSource.Replacement;
import com.dalvinia.util.Region;

import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;

public class AnnotationAssignment implements Region {
	public AnnotationAssignment(Replacement binrep, int offset, int length) {
		_binary_region = binrep;
		_position = new Position(offset, length);
		final String type;
		// A zero-length position marks an insertion point rather than a replaced span, so it gets
		// its own annotation type; for example, offset 10 with length 0 is an insertion.
		if (length == 0) {
			type = "com.dalvinia.plugin.wpicore.datasource.insertion";
		} else {
			type = "com.dalvinia.plugin.wpicore.datasource.region";
		}
		_annotation = new Annotation(type, true, getSource().toString());
	}

	public Annotation getAnnotation() {
		return _annotation;
	}

	public DataSource getSource() {
		return _binary_region.getDataSource();
	}

	public Position getPosition() {
		return _position;
	}

	public Replacement getReplacementRegion() {
		return _binary_region;
	}

	public int getOffset() {
		return _position.offset;
	}

	public int getLength() {
		return _position.length;
	}

	public int getEnd() {
		// The end is one past the last character: offset 4 and length 3 give 7.
		return getOffset() + getLength();
	}


	private final Replacement _binary_region;
	private final Annotation _annotation;
	private final Position _position;
}
