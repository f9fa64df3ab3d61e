/*
 * Builds a collapsible forms Section with a colored title bar, an optional description and a
 * client viewer supplied by a factory. Title, description, expansion and visibility are held in
 * fields, so they can be set before createControl. The description and style bits are read only at
 * creation, so setDescription must come first to take effect. Later setExpanded and setVisible
 * calls also update the existing widget and its GridData. The two static factories differ only in
 * title, description and viewer factory.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.swt.events.SectionLayoutCollapser;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Section;

public class EngineSelectionSection
{

 public EngineSelectionSection(String title, EngineAssignmentViewerFactory factory)
 {
  _title = title;
  _factory = factory;
 }

 public static EngineSelectionSection availableLoadEngines()
 {
  EngineSelectionSection section = new EngineSelectionSection(TextFactory.getText("Available_Load_Engines"), new EngineAssignmentViewerFactory() //$NON-NLS-1$
  {

   @Override
   public EngineSelectionViewer createViewer(Composite parent)
   {
    // Each created viewer gets its own model, and that model is disposed together with the
    // viewer's control.
    final ManualEngineSelectionModel2 model = ManualEngineSelectionModel2.createForActiveEngines();
    EngineSelectionViewer viewer = new ManualEngineSelectionTable(parent, model);
    viewer.getControl().addDisposeListener(new DisposeListener()
    {

     @Override
     public void widgetDisposed(DisposeEvent e)
     {
      model.dispose();
     }
    });
    return viewer;
   }
  });
  section.setDescription(TextFactory.getText("EngineSelectionSection.SavedEngines.description")); //$NON-NLS-1$
  return section;
 }

 public static EngineSelectionSection cloudEngines(final CloudAccountModel model)
 {
  final EngineSelectionSection section = new EngineSelectionSection(TextFactory.getText("Cloud_Engines"), CloudAccountTable.factory(model)); //$NON-NLS-1$
  section.setDescription(TextFactory.getText("EngineSelectionSection.CloudEngines.description")); //$NON-NLS-1$
  return section;
 }

 public Control createControl(Composite parent, GridData layoutdata)
 {
  // Style is fixed at construction time, so changing the description afterwards cannot add or
  // remove the description area.
  int sectionstyle = _base_control_style;
  if(_description!=null)
  {
   // The Section only reserves a description area when this bit is present at construction.
   sectionstyle |= Section.DESCRIPTION;
  }
  _control = new Section(parent, sectionstyle);
  _control.setText(_title);
  if(_description!=null)
   _control.setDescription(_description);
  _control.setTitleBarBackground(ColorCache.BRAND_GREEN);
  _control.setTitleBarGradientBackground(ColorCache.BRAND_GREEN);
  _control.setTitleBarBorderColor(ColorCache.BRAND_GREEN_DARK);
  final Color bg = parent.getBackground();
  _control.setBackground(bg);

  // The viewer's control is parented on the Section, which setClient requires.
  _viewer = _factory.createViewer(_control);

  final Control client = _viewer.getControl();
  _control.setClient(client);
  client.setBackground(bg);

  layoutdata.grabExcessVerticalSpace = isExpanded(); // TODO: This is incomplete. It needs to update after construction when isExpanded starts returning true
  // setExpanded and updateControlVisibility later cast this back to GridData, so callers must pass
  // GridData here.
  _control.setLayoutData(layoutdata);
  _control.addExpansionListener(SectionLayoutCollapser.INSTANCE);

  return _control;
 }

 public void setDescription(String description)
 {
  _description = description;
 }

 public EngineSelectionViewer getViewer()
 {
  return _viewer;
 }

 /**
  * Reads the requested style bits, not the widget; isCurrentlyExpanded reports the live state.
  */
 private boolean isExpanded()
 {
  if((_base_control_style&ExpandableComposite.EXPANDED)==ExpandableComposite.EXPANDED)
   return true;
  else
   return false;
 }

 /**
  * Before createControl this only changes the style used at creation; afterwards it also updates
  * the widget and its layout data.
  */
 public void setExpanded(boolean expanded)
 {
  if(expanded)
   _base_control_style |= ExpandableComposite.EXPANDED;
  else
   _base_control_style &= ~ExpandableComposite.EXPANDED;
  if(_control!=null)
  {
   ((GridData)_control.getLayoutData()).grabExcessVerticalSpace = expanded; // TODO: This is incomplete. When it's set to false, need to FORCE the box to collapse.
   _control.setExpanded(expanded);
  }
 }

 /**
  * Reports false whenever the section is hidden or not yet created, even if its style asks for
  * expansion.
  */
 public boolean isCurrentlyExpanded()
 {
  if(_visible && _control!=null && _control.isExpanded())
   return true;
  else
   return false;
 }

 /**
  * The widget is updated only if it already exists; otherwise the value is just stored.
  */
 public void setVisible(boolean visible)
 {
  _visible = visible;
  if(_control!=null)
   updateControlVisibility();
 }

 public void setPreference(EngineSectionPreference pref)
 {
  Assert.isNotNull(pref);
  _preference = pref;
 }

 public EngineSectionPreference getPreference()
 {
  return _preference;
 }

 /**
  * Setting exclude as well as hiding makes GridLayout give the hidden section no space.
  */
 private void updateControlVisibility()
 {
  _control.setVisible(_visible);
  ((GridData)_control.getLayoutData()).exclude = !_visible;
 }

 public Section getControl()
 {
  return _control;
 }

 private Section _control = null;
 private boolean _visible = true;
 private final String _title;
 private String _description;
 /**
  * Default style: title bar, twistie toggle, and initially expanded.
  */
 private int _base_control_style = Section.TITLE_BAR | Section.TWISTIE | Section.EXPANDED;
 private final EngineAssignmentViewerFactory _factory;
 private EngineSelectionViewer _viewer;
 private EngineSectionPreference _preference = EngineSectionPreference.AVAILABLE;

}
