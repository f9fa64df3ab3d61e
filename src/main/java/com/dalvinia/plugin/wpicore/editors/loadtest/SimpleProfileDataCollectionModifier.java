/*
 * Builds an SWT group of three spinners for the error-description, error-page and
 * warning-description recording limits on top of the base data-collection editor, and keeps them
 * in step with a DataCollectionConfiguration. The constructor lays out label/spinner pairs in a
 * two-column grid inside the base class's _control. refresh copies the configuration's limits into
 * the spinners and commitChanges copies them back. setConfiguration adds write-through listeners
 * when the base class says commit listeners should be attached. The error-pages spinner's maximum
 * always follows the error-descriptions value.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.settings.DataCollectionConfiguration;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class SimpleProfileDataCollectionModifier<M extends DataCollectionConfiguration> extends SimpleDataCollectionModifier<M>
{
	/**
	 * Final spinners created in the constructor, so they exist before any setConfiguration,
	 * refresh or commitChanges call reaches them.
	 */
	protected final Spinner _error_descriptions;
	protected final Spinner _warning_descriptions;
	protected final Spinner _error_pages;

	public SimpleProfileDataCollectionModifier(Composite parent, boolean autocommit, String title)
	{
		super(parent, autocommit, title);
		Group errors = new Group(_control, SWT.NONE);
		errors.setText(TextFactory.getText("SimpleDataCollectionModifier.error_title")); //$NON-NLS-1$
		errors.setLayout(new GridLayout(2, false));
		GridDataFactory gdf = GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER);
		createLabel(errors, "SimpleDataCollectionModifier.error_descriptions", gdf); //$NON-NLS-1$
		_error_descriptions = new Spinner(errors, SWT.BORDER);
		// SWT spinners default to a maximum of 100; raising it lets any non-negative int limit be
		// entered.
		_error_descriptions.setMaximum(Integer.MAX_VALUE);
		_error_descriptions.setLayoutData(gdf.create());
		
		createLabel(errors, "SimpleDataCollectionModifier.error_pages", gdf); //$NON-NLS-1$
		_error_pages = new Spinner(errors, SWT.BORDER);
		// No maximum is set here; the listener below sets it from the descriptions value, and
		// until that fires SWT's default of 100 applies.
		_error_pages.setLayoutData(gdf.create());
		
		// the error pages spinner gets clamped to the number of error descriptions...
		_error_descriptions.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				// Lowering the maximum makes SWT clamp the pages selection: descriptions cut from
				// 20 to 5 with pages at 8 leaves pages at 5.
				_error_pages.setMaximum(_error_descriptions.getSelection());
			}
		});
		
		createLabel(errors, "SimpleDataCollectionModifier.warning_descriptions", gdf); //$NON-NLS-1$
		_warning_descriptions = new Spinner(errors, SWT.BORDER);
		_warning_descriptions.setMaximum(Integer.MAX_VALUE);
		_warning_descriptions.setLayoutData(gdf.create());
	}
	
	private static void createLabel(Composite parent, String key, GridDataFactory gdf)
	{
		Label lbl = new Label(parent, SWT.NONE);
		lbl.setText(TextFactory.getText(key));
		lbl.setLayoutData(gdf.create());
	}

	@Override
	public void setConfiguration(M configuration)
	{
		// Asked before the base call, so the answer reflects the state before the new
		// configuration is set.
		boolean attachlisteners = shouldAttachCommitListeners();
		super.setConfiguration(configuration);
		if(attachlisteners)
		{
			// Each listener writes to whatever _configuration holds when the event fires, so edits
			// reach the model without waiting for commitChanges.
			_error_descriptions.addModifyListener(new ModifyListener()
			{
				@Override
				public void modifyText(ModifyEvent e)
				{
					_configuration.setErrorDescriptionRecordingLimit(_error_descriptions.getSelection());
				}
			});
			_warning_descriptions.addModifyListener(new ModifyListener()
			{
				@Override
				public void modifyText(ModifyEvent e)
				{
					_configuration.setWarningDescriptionRecordingLimit(_warning_descriptions.getSelection());
				}
			});
			_error_pages.addModifyListener(new ModifyListener()
			{
				@Override
				public void modifyText(ModifyEvent e)
				{
					_configuration.setErrorPageRecordingLimit(_error_pages.getSelection());
				}
			});
		}
	}

	@Override
	public void commitChanges()
	{
		// Base fields are committed first, then the three limits are read from the spinners.
		super.commitChanges();
		_configuration.setErrorDescriptionRecordingLimit(_error_descriptions.getSelection());
		_configuration.setErrorPageRecordingLimit(_error_pages.getSelection());
		_configuration.setWarningDescriptionRecordingLimit(_warning_descriptions.getSelection());
	}

	@Override
	public void refresh()
	{
		super.refresh();
		// Descriptions is set before pages so its modify listener raises the pages maximum before
		// the pages value is applied; the reverse order could clamp pages to the old maximum.
		_error_descriptions.setSelection(_configuration.getErrorDescriptionRecordingLimit());
		_error_pages.setSelection(_configuration.getErrorPageRecordingLimit());
		_warning_descriptions.setSelection(_configuration.getWarningDescriptionRecordingLimit());
	}
}
