/*
 * Builds a vertical stack of groups, one per identity field, where each field's value comes either
 * from a field of an advised dataset or from an inline datasource editor. setIdentity splits an
 * Identity into per-field datasources and shows them. getIdentity merges that base mapping with
 * the current choices into a SimpleIdentity. The dataset option stays hidden until
 * setAdvisedDataset supplies a dataset. The inner field class reads the outer dataset, repository,
 * test case and required fields directly. Edit listeners go on every field's widgets, and
 * setIdentity also calls them with a null event.
 */
package com.dalvinia.plugin.wpicore.editors.identity;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.ParamID;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentityField;
import com.dalvinia.net.http.auth.SimpleIdentity;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntries;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.InlineDatasourceEditor;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.ToggleLayout;
import com.dalvinia.swt.events.ToggleControlSynchronizer;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;

public class IdentityEditor
{
   final Composite _body;
   final HTTPTestCase _testcase;
   final Repository _repository;
   /**
    * Must be a subset of the shown fields; it decides which attributes each field's datasource
    * editor is created with.
    */
   final Set<IdentityField> _required_fields;
   /**
    * Null until setAdvisedDataset supplies one; while null, no field offers the dataset choice.
    */
   DataSet _dataset;
   private final Collection<SelectableDatasourceField> _entry_fields;
   
   public IdentityEditor( Composite parent, Repository repo, HTTPTestCase testcase )
   {
      // Shows every IdentityField and requires username and password.
      this( parent, repo, testcase, EnumSet.allOf( IdentityField.class ), EnumSet.of( IdentityField.USERNAME, IdentityField.PASSWORD ) );
   }

   public IdentityEditor( Composite parent, Repository repo, HTTPTestCase testcase, Set<IdentityField> fields, Set<IdentityField> required_fields )
   {
      _repository = repo;
      _testcase = testcase;
      // A null fields set fails on the containsAll call just below instead.
      if( required_fields == null )
         throw new NullPointerException();
      _required_fields = required_fields;
      Assert.isLegal( fields.containsAll( required_fields ) );
      
      _body = new Composite( parent, SWT.NONE );
      _body.setLayout( new FillLayout( SWT.VERTICAL ) );
      
      // One group is created per field, in the iteration order of fields; for an EnumSet that is
      // declaration order.
      _entry_fields = new ArrayList<SelectableDatasourceField>( fields.size() );
      for( IdentityField field: fields )
         _entry_fields.add( new SelectableDatasourceField( field ) );
   }
   
   public Control getControl()
   {
      return _body;
   }
   
   public void setIdentity( Identity id )
   {
      // A null identity becomes an empty map, so getIdentity and the per-field lookups need no
      // null checks.
      if( id == null )
         _base_identity = Collections.emptyMap();
      else
         _base_identity = IdentityField.mapFields( id );
      
      for( SelectableDatasourceField sdf: _entry_fields )
         sdf.setDatasource( _base_identity.get( sdf._field ) );
      
      // Listeners get a null event here, so they cannot rely on event contents.
      for( Listener l: _listeners )
         l.handleEvent( null );
   }
   
   public Identity getIdentity()
   {
      EnumMap<IdentityField,DataSource> selections = new EnumMap<IdentityField,DataSource>( IdentityField.class );
      // Starting from the base identity keeps entries for fields this editor does not show, and
      // each shown field's current choice then replaces its entry.
      selections.putAll( _base_identity );
      
      for( SelectableDatasourceField sdf: _entry_fields )
         selections.put( sdf._field, sdf.getDatasource() );
      
      // Fields without a choice are dropped, and if none remain the result is null rather than an
      // empty identity.
      selections.values().removeAll( Collections.singleton( null ) );
      if( selections.isEmpty() )
         return null;
      
      return new SimpleIdentity( selections );
   }
   
   public void setAdvisedDataset( DataSet dataset )
   {
      // Passing the same dataset object again returns early, so the combos keep their items and
      // selections.
      if( dataset == _dataset )
         return;
      _dataset = dataset;
      
      for( SelectableDatasourceField field: _entry_fields )
         field.refreshDataset();
         
      // Layout is redone because each field may have shown or hidden its toggle column.
      _body.layout( false, true );
   }
   
   public void addEditListener( Listener listener )
   {
      for( SelectableDatasourceField field: _entry_fields )
         field.addEditListener( listener );
      // The listener is also kept here so setIdentity can call it directly.
      _listeners.add( listener );
   }
   
   /**
    * Java initializes these fields before any constructor body runs, even though they are declared
    * after their first use.
    */
   private Map<IdentityField,DataSource> _base_identity = Collections.emptyMap();
   private Collection<Listener> _listeners = new ArrayList<Listener>();
   
   class SelectableDatasourceField
   {
      private Group _control;
      
      final IdentityField _field;
      private final Composite _toggle_container;
      private final Composite _viewer_selection;
      private final ToggleLayout _viewer_layout;
      final Combo _dataset_fields;
      final Button _use_dataset;
      final Button _use_other;
      final InlineDatasourceEditor _ds_viewer;
      
      SelectableDatasourceField( IdentityField field )
      {
         Assert.isNotNull( field );
         _field = field;
         
         // Uses the outer _body as parent, so the outer constructor must create _body before
         // building these fields.
         _control = new Group( _body, SWT.NONE );
         _control.setText( TextFactory.getText( field.toTextFactoryKey( "" ) ) );
         _control.setLayout( new GridLayout( 2, false ) );
         
         _toggle_container = new Composite( _control, SWT.NONE );
         _toggle_container.setLayout( new RowLayout( SWT.VERTICAL ) );
         _toggle_container.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false, false ) );
         
         _use_dataset = new Button( _toggle_container, SWT.RADIO );
         _use_dataset.setText( TextFactory.getText( "Dataset_Field:" ) );
         
         _use_other = new Button( _toggle_container, SWT.RADIO );
         _use_other.setText( TextFactory.getText( "Datasource:" ) );
         
         _viewer_selection = new Composite( _control, SWT.NONE );
         _viewer_selection.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, false ) );
         _viewer_layout = new ToggleLayout();
         _viewer_selection.setLayout( _viewer_layout );
         
         // The combo and the inline editor share one ToggleLayout, which shows whichever is set as
         // its top control.
         _dataset_fields = new Combo( _viewer_selection, SWT.READ_ONLY | SWT.DROP_DOWN );
         _ds_viewer = new InlineDatasourceEditor( _viewer_selection, createDatasourceEditorContext() );
         
         // Each radio button is bound to one of the two stacked controls in the toggle layout.
         ToggleControlSynchronizer.bind( _use_dataset, _viewer_layout, _dataset_fields, SWT.VERTICAL );
         ToggleControlSynchronizer.bind( _use_other, _viewer_layout, _ds_viewer.getControl(), SWT.VERTICAL );
         
         // Starts with the dataset option hidden, since no dataset is known at construction.
         setDatasetOptionVisible( false );
      }
      
      private DatasourceEditorInitializationContext createDatasourceEditorContext()
      {
         // A required field passes only SIMPLE, because the second attribute is null; an optional
         // field also passes UNCONFIGURED.
         return new DatasourceEditorInitializationContext( _repository, _testcase,
                                                           DataSourceEditorEntries.byAttributes( DataSourceEditorEntry.Attribute.SIMPLE,
                                                                                                 _required_fields.contains( _field )? null: DataSourceEditorEntry.Attribute.UNCONFIGURED ),
                                                           false );
      }
         
      
      public void setDatasource( DataSource source )
      {
         // The inline editor always gets the source. The combo is shown instead only when a
         // dataset is set and the source is either null or a dataset parameter on that dataset. A
         // DatasetParameterSource naming another dataset therefore stays in the inline editor.
         _ds_viewer.setDataSource( source );
         
         Control topcontrol = _ds_viewer.getControl();
         _dataset_fields.deselectAll();
         if( _dataset != null )
         {
            if( source instanceof DatasetParameterSource )
            {
               DatasetParameterSource dssrc = (DatasetParameterSource)source;
               ParamID pid = dssrc.getParamID();
               
               if( pid.usesDataSet( _dataset ) )
               {
                  _dataset_fields.setText( pid.getField() );
                  topcontrol = _dataset_fields;
               }
            }
            else if ( source == null )
            {
               topcontrol = _dataset_fields;
            }
         }
         
         
         _viewer_layout.setTopControl( topcontrol );
         // The radio states follow the chosen top control, so exactly one of them is selected.
         _use_dataset.setSelection( topcontrol == _dataset_fields );
         _use_other.setSelection( topcontrol != _dataset_fields );
      }
      
      public void addEditListener( Listener listener )
      {
         _use_dataset.addListener( SWT.Selection, listener );
         _use_other.addListener( SWT.Selection, listener );
         _ds_viewer.addEditListener( listener );
         _dataset_fields.addListener( SWT.Selection, listener );
      }
      
      public void refreshDataset()
      {
         if( _dataset == null )
            _dataset_fields.removeAll();
         else
            _dataset_fields.setItems( _dataset.getFieldNames() );
         // The dataset choice is shown only while a dataset exists; hiding it also switches the
         // field back to the inline editor.
         setDatasetOptionVisible( _dataset != null );
      }
      
      public DataSource getDatasource()
      {
         // With the dataset option selected, an empty combo yields null, which getIdentity then
         // drops.
         if( _use_dataset.getSelection() )
         {
            String field = _dataset_fields.getText();
            if( field == null || field.length() == 0 )
               return null;
            // The reference is built from the dataset's name and the chosen field name.
            return (DataSource)new DatasetParameterSource( new ParamID( _dataset.getName(), field ) );
         }
         else
         {
            return _ds_viewer.getDataSource();
         }
      }
      
      private void setDatasetOptionVisible( boolean dsvisible )
      {
         ( (GridData)_toggle_container.getLayoutData() ).exclude = !dsvisible;
         _toggle_container.setVisible( dsvisible );
         ( (GridData)_viewer_selection.getLayoutData() ).horizontalSpan = dsvisible? 1: 2;
         
         // When hidden, forces the inline editor and the datasource radio, so getDatasource never
         // reads the combo without a dataset.
         if( !dsvisible )
         {
            _viewer_layout.setTopControl( _ds_viewer.getControl() );
            _use_dataset.setSelection( false );
            _use_other.setSelection( true );
         }
      }
   }
}
