/*
 * Edits a transformed source as two parts: a read-only combo of UrlEncoding values picks the
 * transformation, and an inner source, shown as its text, is chosen through a separate dialog or
 * editor. setSource splits an incoming TransformedDataSource into these two parts, and getSource
 * builds a new TransformedDataSource from them on each call. Picking an encoding or accepting a
 * changed inner source fires a change event, but loading through setSource does not. The combo
 * items follow UrlEncoding.values() order, so an item index and an enum ordinal are used
 * interchangeably.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.UrlEncoding;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Editor for a transformed source: the transformation (an encoding) and the source whose value
 * it transforms, which is edited in its own dialog.
 */
public class TransformDatasourceEditor extends DatasourceEditor
{
	public TransformDatasourceEditor(DatasourceEditorInitializationContext context, Composite parent)
	{
		super(context, parent);
		_body = new Composite(parent, SWT.NONE);
		_body.setLayout(new GridLayout(3, false));

		createLabel("TransformDatasourceEditor.transform");
		_transform = new Combo(_body, SWT.READ_ONLY);
		_transform.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Items are added in enum order so that item i is UrlEncoding.values()[i]; both setSource
		// and getSource depend on this.
		for (UrlEncoding transform : UrlEncoding.values())
			_transform.add(transform.toString());
		// Starts on the first encoding, so a source built before any pick uses that one.
		_transform.select(0);
		_transform.setEnabled(!context._read_only);
		_transform.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) { fireChangeEvent(); }
		});

		createLabel("TransformDatasourceEditor.source");
		_source_text = new Text(_body, SWT.BORDER | SWT.READ_ONLY);
		_source_text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button edit = new Button(_body, SWT.PUSH);
		edit.setImage(WPImageCache.getInstance().getImage("edit.gif"));
		edit.setToolTipText(TextFactory.getText("Edit"));
		edit.setEnabled(!context._read_only);
		edit.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) { editSource(); }
		});
	}

	private void createLabel(String key)
	{
		Label label = new Label(_body, SWT.NONE);
		label.setText(TextFactory.getText(key));
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
	}

	private void editSource()
	{
		DataSource edited;
		// With no inner source yet, a blank edit dialog creates one; cancelling it leaves the
		// editor unchanged and fires nothing.
		if (_source == null)
		{
			DatasourceEditDialog dialog = new DatasourceEditDialog(getControl().getShell(), _init_context, null);
			if (dialog.open() != Window.OK)
				return;
			edited = dialog.getDataSource();
		}
		else
			edited = showEditor(_source);
		// A null result or the very same instance is treated as no change, so no event is fired;
		// any other instance replaces the shown source.
		if (edited == null || edited == _source)
			return;
		showSource(edited);
		fireChangeEvent();
	}

	private void showSource(DataSource source)
	{
		_source = source;
		// A null source clears the text field.
		_source_text.setText(source == null ? "" : source.toString());
	}

	@Override public void setSource(DatasourceEditorSelectionContext selection_context)
	{
		DataSource source = selection_context.getSource();
		// Any other source type, null included, clears the inner source, so getSource returns null
		// until one is chosen.
		if (source instanceof TransformedDataSource)
		{
			TransformedDataSource<?> transformed = (TransformedDataSource<?>)source;
			showSource(transformed.getSource());
			// A transformation that is not a UrlEncoding leaves the combo on its current item, and
			// getSource then pairs the inner source with that encoding.
			if (transformed.getTransformation() instanceof UrlEncoding)
				_transform.select(((UrlEncoding)transformed.getTransformation()).ordinal());
		}
		else
			showSource(null);
	}

	/** The transformed source, or null while no source to transform is chosen. */
	@Override public DataSource getSource()
	{
		if (_source == null)
			return null;
		// A new object with a fresh user-initiated context is built on each call; Math.max turns
		// the -1 a combo reports with no selection into the first encoding.
		return new TransformedDataSource<Object>(DataSourceInitializer.createUserInitiatedContext(), _source,
			UrlEncoding.values()[Math.max(0, _transform.getSelectionIndex())]);
	}

	@Override public Control getControl()
	{
		return _body;
	}

	private final Composite _body;
	private final Combo _transform;
	private final Text _source_text;
	/**
	 * The inner source; null while none is chosen, replaced whole by editSource and setSource.
	 */
	private DataSource _source;
}
