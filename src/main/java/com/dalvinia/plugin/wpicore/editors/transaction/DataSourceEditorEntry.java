/*
 * Describes one choice of data source in an editor. It records the source type it accepts, the
 * editor class to build reflectively, a label and a set of attributes. The editor is built at most
 * once and cached until clearEditor disposes it. canEdit decides whether this entry applies to a
 * selection. Subclasses can change how the editor is constructed and how a selection is matched,
 * as forEnum does for single enum constants.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;

public class DataSourceEditorEntry
{
	public static interface Factory
	{
		public DataSourceEditorEntry[] createEntries();
	}
	
	public static enum Attribute
	{
		CONTEXTLESS,
		HTTP_REQUEST_FIELD,
		REAL_BROWSER,
		HTTP,
		SIMPLE,
		USER_STATE,
		UNCONFIGURED;
	}
	
	public DataSourceEditorEntry(Class<? extends DataSource> srctype,
			 					 Class<? extends DatasourceEditor> editortype,
			 					 String name,
			 					 Attribute... attributes)
	{
		_source_type = srctype;
		_editor_type = editortype;
		
		// A null name falls back to the editor class's simple name.
		if (name != null)
			_label = name;
		else
			_label = editortype.getSimpleName();
		
		// The attributes are copied into the entry's own EnumSet, so duplicates collapse and later
		// changes to the caller's array have no effect.
		java.util.Collections.addAll(_attributes, attributes);
	}
	
	@SuppressWarnings("unchecked")
	public static <E extends java.lang.Enum<E> & DataSource<?>> DataSourceEditorEntry forEnum(final E e,
	 						 																  Class<? extends DatasourceEditor> editortype,
																							  String txtkey,
																							  Attribute... attributes)
	{
		// The editor class needs a public constructor taking exactly (initialization context,
		// Composite, the constant's class), because getConstructor matches public constructors by
		// exact parameter types. canEdit matches only when the selected source is this very
		// constant, not any instance of its type.
		return new DataSourceEditorEntry((Class<? extends DataSource>) e.getClass(),editortype,txtkey,attributes)
		{
			@Override
			protected DatasourceEditor constructEditor(DatasourceEditorInitializationContext initcontext,
													   Composite parent)
				throws Exception
			{
				return _editor_type.
						getConstructor(DatasourceEditorInitializationContext.class,Composite.class,e.getClass()).
						newInstance(initcontext,parent,e);
			}
			
			public boolean canEdit(DatasourceEditorSelectionContext ds)
			{
				if (ds.getSource() == e)
				{
					return true;
				}
				return false;
			}
		};
	}
	
	/**
	 * Later calls return the cached editor and ignore their arguments, even a different parent.
	 * Call clearEditor first to get an editor under a new parent.
	 */
	public final DatasourceEditor createEditor(DatasourceEditorInitializationContext initcontext,
											   Composite parent)
		throws Exception
	{
		if (_editor == null)
		{
			_editor = constructEditor(initcontext,parent);
		}
		return _editor;
	}

	/**
	 * Constructs an editor with the given creation arguments and returns it.
	 * 
	 * @param initcontext
	 * 
	 * @param parent
	 * 
	 * @return the newly-constructed {@link DatasourceEditor} 
	 * 
	 * @throws Exception
	 */
	protected DatasourceEditor constructEditor(DatasourceEditorInitializationContext initcontext,
											   Composite parent)
		throws Exception
	{
		// Needs a public constructor taking exactly (DatasourceEditorInitializationContext,
		// Composite). Any reflection failure propagates as the declared Exception.
		return _editor_type.
					getConstructor(DatasourceEditorInitializationContext.class,Composite.class).
					newInstance(initcontext,parent);
	}
		
	/**
	 * @return the already-created editor as last returned by
	 * {@link #createEditor(DatasourceEditorInitializationContext, Composite)} or 
	 * <code>null</code>, if none yet has been created.
	 */
	public DatasourceEditor peekEditor()
	{
		return _editor;
	}
	
	/**
	 * Disposes the editor's control before dropping the reference, so the next createEditor builds
	 * a new editor and control.
	 */
	public void clearEditor()
	{
		if (_editor != null)
		{
			_editor.getControl().dispose();
			_editor = null;
		}
	}
				
	public boolean canEdit(DatasourceEditorSelectionContext selection)
	{
		final Class<? extends DataSource> selectiontype = selection.getSourceType();
		// A selection with no source type never matches. Subtypes of the entry's source type do
		// match.
		if (selectiontype != null && _source_type.isAssignableFrom(selectiontype))
		{
			return true;
		}
		
		return false;
	}
	
	public boolean isEnabled()
	{
		return true;
	}
	
	public Set<Attribute> getAttributes()
	{
		// A read-only view of the live set, not a copy.
		return Collections.unmodifiableSet(_attributes);
	}
	
	final Class<? extends DataSource> _source_type;

	final Class<? extends DatasourceEditor> _editor_type;
	
	final String _label;
	
	private DatasourceEditor _editor;
	
	private final Set<Attribute> _attributes = EnumSet.noneOf(Attribute.class);
}
