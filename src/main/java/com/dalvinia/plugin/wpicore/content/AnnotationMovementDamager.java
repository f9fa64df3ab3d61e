package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.Coordinates1D;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModelEvent;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelListener;
import org.eclipse.jface.text.source.IAnnotationModelListenerExtension;
import org.eclipse.swt.widgets.Control;

// re-paints damaged areas of a TextViewer when annotations move
// listens to annotation model changes and repaints dirty regions as necessary
// the last known position of each annotation is kept, so regions can be damaged based on the old annotation
//   positions (i.e. IAnnotationModel is already updated by the time the listener call is made)
class AnnotationMovementDamager implements IAnnotationModelListener, IAnnotationModelListenerExtension
{
	/**
	 * the viewer whose text is repainted; every method here touches its widget, so they run from
	 * scheduleUpdate on the control's thread
	 */
	final TextViewer _text_viewer;
	AnnotationMovementDamager(TextViewer viewer)
	{
		_text_viewer = viewer;
	}
	
	void foundDirtyRegion(int offset, int length)
	{
		// only repaints the region; false leaves redraw control to the caller, who wraps each
		// batch in setRedraw(false)/setRedraw(true)
		_text_viewer.changeTextPresentation(new TextPresentation(new Region(offset, length), 1), false);
	}
	
	/**
	 * copies the position so the stored value keeps the old coordinates; storing the model's own
	 * object would make previous always equal updated
	 */
	static Position clone(Position p)
	{
		return new Position(p.offset, p.length);
	}
	
	private void scheduleUpdate(Runnable r)
	{
		Control ctrl = _text_viewer.getControl();
		// with no control there is nothing to repaint, so the update is dropped
		if(ctrl != null)
			AsyncUpdater.asyncIfNotDisposed(ctrl, r);
	}
	
	// expects to be called with the viewer set to no-redraw
	void processChangedAnnotation(Position previous, Position updated)
	{
		if(updated.equals(previous))
			return;
		
		// e.g. old 10+10 moved to 14+10: 10..14 is damaged (len 4), then 20..24 (24-20=4)
		if(Coordinates1D.doRangesOverlap(previous.offset, previous.length, updated.offset, updated.length))
		{
			// annotation moved but still overlaps its old position
			// only some sections (or none) need to be damaged
			int len = updated.offset-previous.offset;
			if(len != 0)
				foundDirtyRegion(Math.min(previous.offset, updated.offset), Math.abs(len));
			len = (updated.offset+updated.length) - (previous.offset+previous.length);
			if(len != 0)
				foundDirtyRegion(Math.min(previous.offset+previous.length, updated.offset+updated.length), Math.abs(len));
		}
		else
		{
			// annotation doesn't overlap its old position
			// the entire old position has to be damaged
			foundDirtyRegion(previous.offset, previous.length);
		}
	}
	
	@Override public void modelChanged(final AnnotationModelEvent event)
	{
		if(event.isWorldChange())
		{
			// rebuild from the whole model
			modelChanged(event.getAnnotationModel());
			return;
		}
		// an empty event has nothing to repaint
		if(event.isEmpty())
			return;
		// the event is only read when this runs later, so the model may have changed in between
		scheduleUpdate(new Runnable() {
			@Override public void run()
			{
				IAnnotationModel model = event.getAnnotationModel();
				// the model changed after this event was made, so its deltas are stale; compare
				// the whole model against the stored positions instead
				if(!event.isValid())
				{
					refreshFromModel(model);
					return;
				}
				// redraw is off for the whole batch so all damage is painted once at the end
				_text_viewer.setRedraw(false);
				for(Annotation added : event.getAddedAnnotations())
				{
					_annotations.put(added, AnnotationMovementDamager.clone(model.getPosition(added)));
				}
				for(Annotation changed : event.getChangedAnnotations())
				{
					Position updated = model.getPosition(changed);
					// the map is updated first; put returns the position stored before this change
					Position previous = _annotations.put(changed, AnnotationMovementDamager.clone(updated));
					if(previous != null)  // no previous position known, nothing to compare against
						processChangedAnnotation(previous, updated);
				}
				for(Annotation removed : event.getRemovedAnnotations())
				{
					Position pos = event.getPositionOfRemovedAnnotation(removed);
					// event pos might be null, but map might have the saved position - use the saved position as a fallback
					Position del = _annotations.remove(removed);
					if(pos == null)
						pos = del;
					if(pos != null)
						foundDirtyRegion(pos.offset, pos.length);
				}
				_text_viewer.setRedraw(true);
			}
		});
	}
	
	void refreshFromModel(IAnnotationModel model)
	{
		_text_viewer.setRedraw(false);
		
		for(Iterator<Map.Entry<Annotation, Position>> positions = _annotations.entrySet().iterator(); positions.hasNext(); )
		{
			Map.Entry<Annotation, Position> me = positions.next();
			Position previous = me.getValue();
			Position updated = model.getPosition(me.getKey());
			if(updated == null)
			{
				// annotation is no longer in the model - damage its old position and forget it
				foundDirtyRegion(previous.offset, previous.length);
				positions.remove();
				continue;
			}
			processChangedAnnotation(previous, updated);
		}
		
		// redraw is turned back on before the resync below, which only records positions and
		// damages nothing
		_text_viewer.setRedraw(true);
		
		// this should update the map in the event the map and the model got out of sync
		for(Iterator<Annotation> annotations = model.getAnnotationIterator(); annotations.hasNext(); )
		{
			Annotation a = annotations.next();
			_annotations.put(a, clone(model.getPosition(a)));
		}
	}
	
	@Override public void modelChanged(final IAnnotationModel model)
	{
		scheduleUpdate(new Runnable() {
			@Override public void run()
			{
				refreshFromModel(model);
			}
		});
	}
	
	/**
	 * last known position of each annotation, always held as copies
	 */
	final Map<Annotation, Position> _annotations = new HashMap<Annotation, Position>();
}
