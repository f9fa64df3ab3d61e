/*
 * Shows a pass or fail image in a label, depending on whether the viewer's selected engine count
 * reaches the recommended count. The constructor registers this object with the recommendation for
 * the label's lifetime and with the viewer as a selection listener. Each selection change re-reads
 * both counts through updateIcon. No image is set until the first notification or an explicit
 * updateIcon call. getRecommendedSize lets a layout reserve a fixed size, so swapping images does
 * not resize the label.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.dalvinia.swt.SwtUtils;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class EngineRecommendationPassFailIcon implements EngineSelectionListener
{
 public EngineRecommendationPassFailIcon(Composite parent, final EngineCountRecommendation rec, EngineSelectionViewer viewer)
 {
  _control = new Label(parent, SWT.NONE);
  _recommendation = rec;
  _selection_count = viewer;
  // Registration is tied to the label, so it ends when the label is disposed.
  SwtUtils.registerListenerUntilDisposed(_control, rec, this);
  viewer.addAssignmentListener(this);
 }

 public void updateIcon()
 {
  final int engines_selected = _selection_count.countSelectedEngines();
  final int engines_recommended = _recommendation.getRecommendedLoadEngines();
  final String iconfile;
  // Equal counts pass: with 3 selected and 3 recommended the pass image shows, and with 2 selected
  // the other image shows.
  if(engines_selected>=engines_recommended)
   iconfile = SELECTION_MEETS_RECOMMENDATIONS;
  else
   iconfile = SELECTION_NOT_RECOMMENDED;
  _control.setImage(WPImageCache.getInstance().getImage(iconfile));
 }

 @Override
 public void engineSelectionChanged()
 {
  updateIcon();
 }

 public Control getControl()
 {
  return _control;
 }

 /**
  * Takes the larger width and the larger height of two cached images, so either image fits in the
  * reserved area.
  */
 public Point getRecommendedSize()
 {
  final WPImageCache imagecache = WPImageCache.getInstance();
  final Rectangle passBounds = imagecache.getImage(SELECTION_MEETS_RECOMMENDATIONS).getBounds();
  final Rectangle failBounds = imagecache.getImage("fail.gif").getBounds(); //$NON-NLS-1$
  return new Point(Math.max(passBounds.width,failBounds.width), Math.max(passBounds.height,failBounds.height));
 }

 private final EngineCountRecommendation _recommendation;
 private final EngineSelectionViewer _selection_count;
 private final Label _control;
 public static final String SELECTION_MEETS_RECOMMENDATIONS = "pass.gif"; //$NON-NLS-1$
 public static final String SELECTION_NOT_RECOMMENDED = "goalfail.gif"; //$NON-NLS-1$


}
