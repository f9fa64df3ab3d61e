/*
 * Edits a locator whose only parameter is one data source. A two-column composite holds the
 * locator-type switcher on the left and an inline data source editor on the right. Every edit in
 * the source editor rebuilds a locator through the descriptor, queues it for live highlighting,
 * and reports it to the listener as a constant modification. Values and hints are pushed down into
 * the child editors.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.locators;

import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.editors.abstracted.ControlFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.HasControl;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntries;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.InlineDatasourceEditor;
import com.dalvinia.realbrowsers.model.actions.ElementHiliterLiveEditQueue;
import com.dalvinia.realbrowsers.model.locators.ElementLocatorDescriptor;
import com.dalvinia.realbrowsers.model.locators.ElementLocatorWithSingleDatasource;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Modifications;

import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class SimpleElementLocatorEditor implements Editor<ElementLocatorWithSingleDatasource> {
	private final Composite                  _body;
	/**
	 * Created by the ControlFactory that the multiplexer passes in; it only receives hints here.
	 */
	private       HasControl                 _locator_chooser;
	protected     InlineDatasourceEditor     _source_editor;
	private       ElementLocatorDescriptor   _descriptor;
	
	@Override	public Control getControl()		{ return _body; } 
	
	SimpleElementLocatorEditor(Composite parent, Repository repo, SteppedTestcase testcase, ElementLocatorDescriptor descriptor, ControlFactory chooser, final ChangeListener<Modification<ElementLocatorWithSingleDatasource>> listener)
	{
		_body = new Composite(parent, SWT.NONE);
		// Two columns with zero margins, so the editor sits flush inside the parent row.
		_body.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).margins(0, 0).create());
		_descriptor = descriptor;
		
		_locator_chooser = chooser.createControl(_body);
		// The chooser keeps its preferred width and is centred vertically, while the source editor
		// takes the spare space.
		_locator_chooser.getControl().setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
		// Offers only data source entries that carry both the CONTEXTLESS and the REAL_BROWSER
		// attributes.
		_source_editor = new InlineDatasourceEditor(_body, new DatasourceEditorInitializationContext(repo, testcase, DataSourceEditorEntries.byAttributes(DataSourceEditorEntry.Attribute.CONTEXTLESS, DataSourceEditorEntry.Attribute.REAL_BROWSER), false));
		_source_editor.getControl().setLayoutData(GridDataFactory.fillDefaults().grab(true, true).align(SWT.FILL, 2).create());
		_source_editor.addEditListener(new Listener()
		{
			@Override
			public void handleEvent(Event event) 
			{
				// A new locator is built on every edit. If building fails, the
				// IllegalArgumentException from createLocator propagates out of this listener.
				listener.changed(Modifications.constant(createLocator()));
			}
		});
	}
	/**
	 * Every successful call also sends the locator to the live highlighter, so the element is
	 * highlighted while the user types. Any failure is logged and rethrown as an
	 * IllegalArgumentException whose message names the descriptor description.
	 */
	public ElementLocatorWithSingleDatasource createLocator() 	
	{ 	
		try
		{
			ElementLocatorWithSingleDatasource locator = _descriptor.create(_source_editor.getDataSource()); 
			ElementHiliterLiveEditQueue.getInstance().hiliteLocator(locator);
			return locator;
		}
		catch(Exception e)
		{
			Debug.log.out("SimpleLocatorEditor.createLocator()" , e);
			throw new IllegalArgumentException("Unable to create locator of "+_descriptor.getDescription()+".");
		}
	}
	public void setEnabled(boolean enabled)							{ _source_editor.getControl().setEnabled(enabled); }
	/**
	 * Only the data source is applied; the descriptor fixed at construction decides the locator
	 * type. The locator must be non-null.
	 */
	public void setValue(ElementLocatorWithSingleDatasource locator){ _source_editor.setValue(locator.getDatasource()); }
	public void hint(Map<String, Object> hints) 
	{ 
		// Hints go to both children, so the chooser and the source editor see the same context.
		_locator_chooser.hint(hints); 
		_source_editor.hint(hints);
	}


	
}
