/*
 * Shows checkboxes that switch JSON and XML parsing on or off, both in general and inside form
 * fields, plus parsing during content compare. Each checkbox is initialised from the
 * SystemProperties singleton when the page is built. performOk copies every checkbox state back to
 * the singleton and always returns true. The page sets a preference store, but the checkboxes are
 * neither read from it nor written to it.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for miscellaneous parsing types.
 */
public class ParsingPreferencePage
	extends org.eclipse.jface.preference.PreferencePage
	implements IWorkbenchPreferencePage
{
	/**
	 * Instantiates a new parsing preference page.
	 */
	public ParsingPreferencePage()
	{
		setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png")); //$NON-NLS-1$
		// Hides the Restore Defaults and Apply buttons, so settings change only through OK.
		noDefaultAndApplyButton();
	}
	
	/**
	 * Nothing to initialise; the page does not use the workbench.
	 */
	public void init(IWorkbench o_workbench)
	{
		
	}

	@Override
	protected Control createContents(Composite parent)
    {
		Composite body = new Composite(parent, SWT.NONE);
		
		GridLayoutFactory layoutfactory = GridLayoutFactory.fillDefaults();
		// Rows are placed 2 pixels apart vertically, and the same factory later lays out the
		// group, so the group gets identical spacing.
		layoutfactory.spacing(0, 2);
		layoutfactory.applyTo(body);

		GridDataFactory spacingfactory = GridDataFactory.swtDefaults();
		// A 5-pixel top indent, applied to the heading label, the XML checkbox and the
		// content-compare checkbox, separates them from the row above.
		spacingfactory.indent(0, 5);
		
		Label label = new Label(body, SWT.NONE);
		label.setText(TextFactory.getText("http_browser_only_feature")); //$NON-NLS-1$
		spacingfactory.applyTo(label);
		
		Group parsing_types = new Group(body, SWT.NONE);
		parsing_types.setText(TextFactory.getText("ParsingPreferencePage.heading_types")); //$NON-NLS-1$
		layoutfactory.applyTo(parsing_types);

		_json = new Button(parsing_types, SWT.CHECK);
		_json.setText(TextFactory.getText("ParsingPreferencePage.JSON")); //$NON-NLS-1$
		_json.setSelection(SystemProperties.getInstance().getShouldParseJSON());
		
		_json_in_form_fields = new Button(parsing_types, SWT.CHECK);
		_json_in_form_fields.setText(TextFactory.getText("ParsingPreferencePage.JSON_in_form_fields")); //$NON-NLS-1$
		_json_in_form_fields.setSelection(SystemProperties.getInstance().getShouldParseJSONInFormFields());
		
		_xml = new Button(parsing_types, SWT.CHECK);
		_xml.setText(TextFactory.getText("ParsingPreferencePage.XML")); //$NON-NLS-1$
		_xml.setSelection(SystemProperties.getInstance().getShouldParseXML());
		spacingfactory.applyTo(_xml);
		
		_xml_in_form_fields = new Button(parsing_types, SWT.CHECK);
		_xml_in_form_fields.setText(TextFactory.getText("ParsingPreferencePage.XML_in_form_fields")); //$NON-NLS-1$
		_xml_in_form_fields.setSelection(SystemProperties.getInstance().getShouldParseXMLInFormFields());
		
		// Parented to the body rather than the group, so this option appears below the
		// parsing-types group.
		_parse_in_content_compare = new Button(body, SWT.CHECK);
		_parse_in_content_compare.setText(TextFactory.getText("ParsingPreferencePage.in_content_compare")); //$NON-NLS-1$
		_parse_in_content_compare.setSelection(SystemProperties.getInstance().getParseFieldsInContentCompare());
		spacingfactory.applyTo(_parse_in_content_compare);

		return body;
    }
	
	@Override
	public boolean performOk()
	{
		SystemProperties sysprops = SystemProperties.getInstance();
		sysprops.setShouldParseJSON(_json.getSelection());
		sysprops.setShouldParseJSONInFormFields(_json_in_form_fields.getSelection());
		sysprops.setShouldParseXML(_xml.getSelection());
		sysprops.setShouldParseXMLInFormFields(_xml_in_form_fields.getSelection());
		sysprops.setParseFieldsInContentCompare(_parse_in_content_compare.getSelection());
		// There is no validation, so OK always closes the dialog.
		return true;
	}
	
	private Button _json;
	private Button _json_in_form_fields;
	private Button _xml;
	private Button _xml_in_form_fields;
	private Button _parse_in_content_compare;
}
