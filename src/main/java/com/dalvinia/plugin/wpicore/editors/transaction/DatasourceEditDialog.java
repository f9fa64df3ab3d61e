/*
 * A title-area dialog that hosts a selection editor for picking or changing a data source. A
 * listener stores each edited source and decides whether OK is enabled. getDataSource returns the
 * initial source until the first change, and the latest one after that. Hints given before the
 * editor exists are kept and passed on when the dialog area is built.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.plugin.wpicore.editors.abstracted.Hintable;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DatasourceEditDialog extends WpiTitleAreaDialog implements Hintable
{
	public DatasourceEditDialog(Shell s,
			 					DatasourceEditorInitializationContext initcontext,
			 					DataSource source)
	{
		super(s);
		_init_context = initcontext;
		_current_source = source;
	}

	@Override
	protected Control createDialogAreaControl(Composite parent)
	{
		_editor = new DatasourceSelectionEditor(_init_context,parent);
		_editor.setSource(new DatasourceSelectionContext(_current_source));
		_editor.hint(_hints);
		_editor.addDatasourceEditListener(new DatasourceEditListener()
		{
			
			@Override
			public void datasourceChanged(DataSource new_source)
			{
				_current_source = new_source;
				// _null_source_ok is read at each change, so setNullSourceOk takes effect from the
				// next change onward.
				setOkEnabled(_null_source_ok || new_source != null);
			}
		});

		return _editor.getControl();
	}

	@Override
	protected void setInitialButtonState()
	{
		// OK starts disabled even when a non-null source was supplied, so it becomes enabled only
		// after the editor reports a change.
		setOkEnabled(false);
	}

	public DataSource getDataSource()
	{
		return _current_source;
	}

	/**
	 * Sets whether the user may click on "OK" when there is no valid user input/selection.
	 * 
	 * @param ok
	 */
	public void setNullSourceOk(boolean ok)
	{
		_null_source_ok = ok;
	}

	@Override
	public void hint(Map<String,Object> hints)
	{
		_hints = hints;

		// Before the dialog area exists there is no editor yet. The stored map is forwarded when
		// createDialogAreaControl runs.
		if (_editor != null)
		{
			_editor.hint(hints);
		}
	}

	private Map<String,Object> _hints = new HashMap<String,Object>();

	private boolean _null_source_ok = false;

	private DataSource _current_source = null;

	private final DatasourceEditorInitializationContext _init_context;
	private DatasourceSelectionEditor _editor;
}
