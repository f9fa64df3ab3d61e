/*
 * Implements a dialog for editing the data source, required-encoding override and parser
 * preference of fields picked in a field tree. Edits are applied to the fields' HTTP transactions
 * at once, not on OK. Before its first change, each transaction's request data source and parser
 * preferences are backed up so that cancelling can put them back. createDialogAreaControl builds
 * the tree on the left and three tabs on the right. The tree's selection callbacks run
 * processFieldSelection, which sets _actively_selected_fields and refreshes the tabs; every later
 * edit loops over those fields. Replacement conflicts prompt for a conflict handler and retry, and
 * each touched field gets an entry in _field_changes for callers to read.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.novocode.naf.swt.custom.LiveSashForm;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.dialogs.InternalSoftwareErrorDialog;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.plugin.wpicore.editors.testcase.PrettyTestcaseSelectionBorder;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceConflictResolutionPrompt;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntries;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditListener;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditor;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.SelectableDatasourceEditor;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictRegionException;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.management.RecordedValueToUserConfiguredConverter;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.Parser;
import com.dalvinia.trainer.playback.fields.parsers.ParserConfiguration;
import com.dalvinia.trainer.playback.fields.parsers.ParserPreferences;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.SerializationUtils;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.services.IServiceLocator;

/**
 *	An editor dialog for editing one or more fields.
 *
 * <p>All data source and parser changes are reverted when the dialog is cancelled,
 * using the _txn_source_backup and _txn_parsers_backup maps.
 */
public class FieldEditorDialog extends WpiTitleAreaDialog implements DatasourceEditListener, FieldViewerListener
{
    /**
     * Only stores the selections and the read-only flag; no widgets exist until
     * createDialogAreaControl runs.
     */
    public FieldEditorDialog(Shell parent, IStructuredSelection selection,ISingleTestcaseElementSelection testcase_selection,
                                    boolean readonly)
    {
        super(parent);
        _initial_selection = selection;
		_testcase_selection = testcase_selection;
        _readonly = readonly;
    }

    @Override
    protected Control createDialogAreaControl(Composite _parent)
    {
		// create the outer pretty border and composite
		PrettyTestcaseSelectionBorder border=new PrettyTestcaseSelectionBorder(_parent,SelectionAttachment.fixedSelection(_testcase_selection),false);
	    // BorderLayout lets the sash fill the centre while the warning label created below takes
	    // the SOUTH slot.
	    Composite parent=new Composite(border.getComposite(),SWT.NONE);
	    parent.setLayout(new BorderLayout());
	    LiveSashForm sf=new LiveSashForm(parent, SWT.NONE);
	    sf.setLayoutData(BorderLayout.CENTER);

	    // add the field tree on the left side
		Composite lhs=new Composite(sf,SWT.NONE);		
        lhs.setLayout(new GridLayout(1, false));
        lhs.setLayoutData(new GridData(GridData.FILL,GridData.FILL,true,true,1,1));        

        // The edit menu and double-click editing are switched off so that fields are edited only
        // through the tabs on the right.
        FieldViewerContext context=new FieldViewerContext(true, true, false);
        context.setShowEditMenu(false);
        _viewer = new FieldViewer(lhs, context, this._service_locator, "FieldEditor");
        // Registering the dialog as listener routes the tree's onSelection and onOpen calls into
        // processFieldSelection.
        _viewer.addFieldViewerListener(this);
        _viewer.setEditFieldOnDoubleclick(false);
        _viewer.getControl().setLayoutData(new GridData(GridData.FILL,GridData.FILL,true,true,1,1));
        _viewer.setReadOnly(_readonly);

        // now add the datasource editors, encoding and parser info to the RHS
	    TabFolder rhs = new TabFolder(sf, SWT.NONE);
	    rhs.setLayoutData(new GridData(GridData.FILL,GridData.FILL,true,true,2,1));
	    // Tab order is Datasource, Encoding, Parsing. createParsingTab also sets _parsing_form,
	    // which adjustParsingForm needs.
	    createDatasourceTab(rhs);
	    createEncodingTab(rhs);
	    createParsingTab(rhs);

	    // set the initial size for the 2 sides of the sash
	    if(_initial_selection.size() > 0 ||
	    			_initial_selection.getFirstElement() instanceof NameValueFieldFacade)
	        sf.setWeights(new int[] { 1, 2 });
	    else
	    	sf.setWeights(new int[] { 0, 1 });
	    
	    // propagate the selection to datasource editor and preselect it if possible
	    this._viewer.show(this._initial_selection, this._initial_selection);
        
	    // The label is created before updateWarningLabel runs, because that method writes into it.
	    _warning_label=new Label(parent, SWT.NONE);
	    _warning_label.setLayoutData(BorderLayout.SOUTH);
	    _warning_label.setForeground(ColorCache.CRITICAL_TEXT);
	    updateWarningLabel();        
	    
	    // The border's control, not the inner composite, becomes the root of the dialog area.
	    return border.getControl();
    }
    
    /**
     * OK is enabled again only by datasourceChanged with a valid source, by assignParser, or by a
     * successful changeRequiredEncoding.
     */
    @Override 
    protected void setInitialButtonState()
    {
    	super.setInitialButtonState();
    	// initially disable the ok button - no changes are made yet
    	setOkEnabled(false);
    }
    

    /**
     * Fixed initial size in pixels (width 800, height 600).
     */
    @Override
    protected Point getInitialSize()
    {
        return new Point(800,600);
    }
    
    
    /**
     * Runs at creation and after each successful data source change. Editable dialogs show an
     * empty label.
     */
    private void updateWarningLabel()
    {
    	if(_readonly)
    		_warning_label.setText(TextFactory.getText("FieldEditorDialog.readonly.messasge"));
    	else
    		_warning_label.setText("");
    }

    /**
     * Builds the Datasource tab: a read-only recorded-value box above a SelectableDatasourceEditor
     * that offers the assembled list of editor entries.
     */
    private void createDatasourceTab(TabFolder tabfolder)
    {
	    Composite parent=new Composite(tabfolder,SWT.NONE);
        parent.setLayout(new GridLayout(2, false));
        Label label = new Label(parent,SWT.NONE);
        label.setText(TextFactory.getText("Recorded_Value"));
        label.setLayoutData( new GridData(GridData.BEGINNING,GridData.CENTER,false,false) );

        _recorded_value = new Text(parent,SWT.BORDER|SWT.READ_ONLY);
        _recorded_value.setTextLimit(1000);
        _recorded_value.setLayoutData( new GridData(SWT.FILL,GridData.CENTER,true,false) );
        _recorded_value.setEditable(false);

		// Final entry order: the recorded-value entry (editable dialogs only), then the custom
		// entries, then the standard ones. With two custom editors in an editable dialog this
		// gives [recorded, custom1, custom2, standard...], because the recorded entry is inserted
		// at index 0 after the customs.
		DataSourceEditorEntry[] datasourceeditors = DataSourceEditorEntries.byAttributes(DataSourceEditorEntry.Attribute.CONTEXTLESS,
                DataSourceEditorEntry.Attribute.HTTP_REQUEST_FIELD, DataSourceEditorEntry.Attribute.HTTP).createEntries();
		// prepend any custom editors
		if(_custom_editors!=null)
			datasourceeditors = ArrayUtils.insert(datasourceeditors, _custom_editors, 0);
	    // if editing is enabled, put the recorded value editor first
		if (!_readonly)
		{
			datasourceeditors = ArrayUtils.insert(datasourceeditors, RecordedDatasourceEditor.createRecordedEntry(), 0);
		}

        // The initialization context gets its own entry list for the same three attributes,
        // separate from the displayed list, plus the read-only flag.
        _editor = new SelectableDatasourceEditor(
                            new DatasourceEditorInitializationContext(_testcase_selection.getRepository(), 
                                _testcase_selection.getRootOrReplayTestcase(),
                                DataSourceEditorEntries.byAttributes(DataSourceEditorEntry.Attribute.CONTEXTLESS,
                                                                        DataSourceEditorEntry.Attribute.HTTP,
                                                                        DataSourceEditorEntry.Attribute.HTTP_REQUEST_FIELD), 
                                _readonly),
            parent, datasourceeditors, true);
        _editor.getControl().setLayoutData( new GridData(SWT.FILL,SWT.FILL,true,true,2,1) );

        // Read-only dialogs never register, so the editor does not report changes back to this
        // dialog.
        if (!_readonly)
        {
            _editor.addDatasourceEditListener(this);
        }

        // Create tab with data source configuration
        TabItem tab=new TabItem(tabfolder,SWT.NONE);
        tab.setText(TextFactory.getText("Datasource"));
        tab.setControl(parent);
    }

    /**
     * Builds the Encoding tab: the required encoder's name plus an Enabled/Disabled radio pair for
     * the override.
     */
    private void createEncodingTab(TabFolder tabfolder)
    {
        TabItem tab;

	    Composite parent = new Composite(tabfolder,SWT.NONE);
        parent.setLayout(new GridLayout(4, false));

        Label label = new Label(parent,SWT.NONE);
        label.setText(TextFactory.getText("Required_Field_Encoding"));
        label.setLayoutData( new GridData(GridData.BEGINNING,GridData.BEGINNING,false,false,1,1) );

        // Not editable; processFieldSelection fills it with the encoder name or the
        // multiple-values text.
        _required_encoder = new Text(parent,SWT.BORDER);
        _required_encoder.setLayoutData( new GridData(SWT.FILL,SWT.FILL,true,false,3,1) );
        _required_encoder.setEditable(false);

        _required_encoding_enabled = new Button(parent,SWT.RADIO);
        _required_encoding_enabled.setText(TextFactory.getText("Enabled"));
        // Both radios start selected. processFieldSelection overwrites both selections as soon as
        // fields are shown.
        _required_encoding_enabled.setSelection(true);
        _required_encoding_enabled.setLayoutData( new GridData(GridData.BEGINNING,GridData.BEGINNING,false,false,4,1) );
        _required_encoding_enabled.addSelectionListener(new SelectionListener()
        {
            public void widgetDefaultSelected(SelectionEvent e) { }
            public void widgetSelected(SelectionEvent e)
            {
                // SWT sends widgetSelected to the radio losing selection as well as to the one
                // gaining it. The getSelection check makes only the newly chosen button act.
                if (FieldEditorDialog.this._required_encoding_enabled.getSelection())
                {
                	changeRequiredEncoding(true);
                }
            }
        });

        _required_encoding_disabled = new Button(parent,SWT.RADIO);
        _required_encoding_disabled.setText(TextFactory.getText("Disabled"));
        _required_encoding_disabled.setSelection(true);
        _required_encoding_disabled.setLayoutData( new GridData(GridData.BEGINNING,GridData.BEGINNING,false,false,4,1) );
        _required_encoding_disabled.addSelectionListener(new SelectionListener()
        {
            public void widgetDefaultSelected(SelectionEvent e) { }
            public void widgetSelected(SelectionEvent e)
            {
                if (FieldEditorDialog.this._required_encoding_disabled.getSelection())
                {
                    // Disabling asks for confirmation first. If the user declines,
                    // processFieldSelection re-reads the fields' unchanged state, which puts the
                    // radios back as they were.
                    EncodingOverrideWarningDialog dialog = new EncodingOverrideWarningDialog(getShell());
                    int result = dialog.open();
                    if (result != Window.OK) {
                        processFieldSelection(new StructuredSelection(_actively_selected_fields.toArray()));
                        return;
                    }

                    changeRequiredEncoding(false);
                }
            }
        });

        tab = new TabItem(tabfolder,SWT.NONE);
        tab.setText(TextFactory.getText("Encoding"));
        tab.setControl(parent);
    }

    /**
     * Builds the Parsing tab inside a ScrolledComposite. The content's size is not managed by the
     * scroller but set by adjustParsingForm on resize and on section expansion.
     */
    private void createParsingTab(TabFolder _tabfolder)
    {
		
		final ScrolledComposite sc = new ScrolledComposite(_tabfolder, SWT.V_SCROLL | SWT.H_SCROLL);
	    sc.setAlwaysShowScrollBars(true);
	    Composite _parsing_form = new Composite(sc, SWT.NONE);	    
	    _parsing_form.setLayout(new GridLayout(4, false));
	    sc.setContent(_parsing_form);

        Label label = new Label(_parsing_form,SWT.NONE);
	    label.setText(TextFactory.getText("FieldEditorDialog.Parse_Field_As"));
        label.setLayoutData( new GridData(GridData.BEGINNING,GridData.BEGINNING,false,false,1,1) );


	    this._user_selected_parser = new Combo(_parsing_form,SWT.BORDER|SWT.READ_ONLY);
        _user_selected_parser.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,3,1));

	    Set<Parser> parsers = ParserRegistry.userSelectableParsers();

	    // Combo item i and _user_selected_parser_list entry i always describe the same option.
	    // Index 0 is "Default", backed by an option whose parser is null. With registered parsers
	    // A and B, the combo holds [Default, A, B] and the list holds [opt(null), opt(A), opt(B)].
	    _user_selected_parser.add(TextFactory.getText("Default"));
	    _user_selected_parser_list.add(new ParserOption(null));
	    for (Parser p : parsers)
	    {
	        ParserOption option = new ParserOption(p);
	        _user_selected_parser.add(option.getName());
	        _user_selected_parser_list.add(option);
	    }
	    _user_selected_parser.select(0);

        // Sections are stacked in the order configuration, result, status.
        createParserConfigurationSection(_parsing_form);
        createParserResultSection(_parsing_form);
        createParserStatusSection(_parsing_form);
	    
	    TabItem tab = new TabItem(_tabfolder,SWT.NONE);
	    tab.setText(TextFactory.getText("Parsing"));
	    tab.setControl(sc);
	    // Assigned after the sections exist. Their expansion listeners only read this field once
	    // the user toggles a section, so it is set by then.
	    this._parsing_form = _parsing_form;
	    
	    
	    _user_selected_parser.addSelectionListener(new SelectionListener()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // The selection index maps straight into the parallel list. "Default" passes null
                // to assignParser, and a configurable option builds a new parser from its
                // configuration each time.
                assignParser(_user_selected_parser_list.get(_user_selected_parser.getSelectionIndex()).getParser());
            }

            public void widgetDefaultSelected(SelectionEvent e)
            { }

        });			    

	    // Each resize recomputes the content size so the scroll bars match the form.
	    sc.addControlListener(new ControlListener()
        {

            public void controlMoved(ControlEvent e)
            {
            }
            public void controlResized(ControlEvent e)
            {

            	adjustParsingForm();

            }
            
        });
    }

    /**
     * The Result section holds a second FieldViewer, with the recorded column shown, in which
     * generateParsingSummary displays the first active field expanded.
     */
    private void createParserResultSection(Composite parent)
    {
    	
        Section section = new Section(parent,Section.DESCRIPTION|Section.EXPANDED|Section.TWISTIE);
        section.setText(TextFactory.getText("Result"));
	    section.setDescription(TextFactory.getText("FieldEditorDialog.result_explanation"));		
	    
        relayoutSection(section);	    
	    
	    GridData gd=new GridData(SWT.FILL,GridData.BEGINNING,true,false,4,1);	   
	    section.setLayoutData(gd);
        Composite content = new Composite(section,SWT.NONE);
        content.setLayout(new GridLayout(1, false));
        
        FieldViewerContext context=new FieldViewerContext(false, true, false);
        context.setShowEditMenu(false);
        context.setColumnVisible("recorded", true);
        context.setExpandAll(false);
        _result_viewer = new FieldViewer(content, context, this._service_locator, "FieldEditor");
        _result_viewer.setEditFieldOnDoubleclick(false);
        _result_viewer.getControl().setLayoutData(new GridData(GridData.FILL,GridData.BEGINNING,true,false,1,1));
        _result_viewer.setReadOnly(_readonly);        
        section.setClient(content);
    }
    /**
     * The Configuration section's edit pane reports each edited parser, which is applied to the
     * active fields just like a combo choice.
     */
    private void createParserConfigurationSection(Composite parent)
    {
    	
        Section section = new Section(parent,Section.DESCRIPTION|Section.EXPANDED|Section.TWISTIE);
        section.setText(TextFactory.getText("Configuration"));
	    section.setDescription(TextFactory.getText("FieldEditorDialog.configuration_explanation"));		
	    section.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,4,1));
	    
        relayoutSection(section);	    
	    

        Composite content = new Composite(section,SWT.NONE);
        content.setLayout(new GridLayout(1, false));
        _parser_config_edit_pane = new ParserConfigurationEditPane(content, SWT.NONE);
        _parser_config_edit_pane.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,1,1));
        _parser_config_edit_pane.setListener(new ParserConfigurationEditPane.ParserConfigurationEditListener()
        {
            public void parserConfigurationEdited(Parser new_parser)
            {

                assignParser(new_parser);
            }
        });
        
        section.setClient(content);        
    }
    /**
     * The Status section's read-only multi-line text is rewritten by generateParsingSummary.
     */
    private void createParserStatusSection(Composite parent)
    {
    	
        Section section = new Section(parent,Section.DESCRIPTION|Section.EXPANDED|Section.TWISTIE);
        section.setText(TextFactory.getText("Status"));
	    section.setDescription(TextFactory.getText("FieldEditorDialog.status_explanation"));		
	    section.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,4,1));
	    
        relayoutSection(section);	    
	    

        Composite content = new Composite(section,SWT.NONE);
        content.setLayout(new GridLayout(1, false));

	    _parser_status = new Text(content,SWT.MULTI|SWT.BORDER);
        _parser_status.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,1,1));
	    _parser_status.setEditable(false);
        section.setClient(content);
    }
    /**
     * Each section added here triggers a re-layout of the whole parsing form when it is collapsed
     * or expanded.
     */
    private void relayoutSection(final Section section)
    {
        // re-layout the parsing form when a section is collapsed or expanded
        section.addExpansionListener(new IExpansionListener()
		{
			public void expansionStateChanging(ExpansionEvent e) {
			}
			
			public void expansionStateChanged(ExpansionEvent e) {
				adjustParsingForm();
			}
		});
    	
    }
    /**
     * The form is made at least as large as the visible client area and as large as its preferred
     * size, so it fills the viewport and grows past it to bring up scroll bars. Example: a 400x300
     * client area and a 350x700 preferred size give 400x700, scrolling vertically only.
     */
    private void adjustParsingForm()
    {
        _parsing_form.layout();
		Rectangle container_size=_parsing_form.getParent().getClientArea();
		Point pref=_parsing_form.computeSize(container_size.x,SWT.DEFAULT);
		Point size=new Point(Math.max(container_size.width, pref.x),Math.max(container_size.height, pref.y));		
		_parsing_form.setSize(size);
		
    }
    /**
     * Keeps only FieldElement entries, in selection order, and drops anything else. An empty
     * selection yields an empty list.
     */
    private static Collection<FieldFacade> getFields(IStructuredSelection _selection)
    {
        Collection<FieldFacade> list = new ArrayList<FieldFacade>(_selection.size());
        for (Iterator<?> it=_selection.iterator();it.hasNext();)
        {
            Object next = it.next();
            if (next instanceof FieldElement)
            {
                // a name/value pair stands for its value here, as the initial selection maps it
                FieldFacade field = ((FieldElement)next).getField();
                list.add( field instanceof NameValueFieldFacade ? ((NameValueFieldFacade)field).getNaturalValue() : field );
            }
        }
        return list;
    }
    /**
     * Replaces the active field set and refreshes every tab from a FieldSelectionContext
     * summarising those fields.
     */
    private void processFieldSelection(IStructuredSelection selection)
    {
        this._actively_selected_fields = getFields(selection);

        FieldSelectionContext context = new FieldSelectionContext(this._actively_selected_fields);

    	// The data source editor is pointed at the new selection before the other widgets are
    	// updated.
    	this._editor.setSource(context);

        // A null recorded value means the fields disagree. The box is then disabled and shows the
        // multiple-values text, and the encoder name below is handled the same way.
        String recorded_value = context.getRecordedValue();
        this._recorded_value.setEnabled(recorded_value != null);
        if (recorded_value == null)
        {
            recorded_value = TextFactory.getText("(multiple_values)");
        }
        this._recorded_value.setText(recorded_value);

        String encoder_name = context.getRequiredEncoderName();
        this._required_encoder.setEnabled(encoder_name != null);
        if (encoder_name == null)
        {
            encoder_name = TextFactory.getText("(multiple_values)");
        }
        this._required_encoder.setText(encoder_name);

        FieldSelectionContextRequiredEncodingDisabled required_encoding_disabled = context.getRequiredEncodingDisabled();
        
        // Both radios are disabled only for NOT_APPLICABLE. Each is selected only for its own
        // state, so for any other state neither radio is selected.
        this._required_encoding_enabled.setEnabled(required_encoding_disabled != FieldSelectionContextRequiredEncodingDisabled.NOT_APPLICABLE);
        this._required_encoding_enabled.setSelection(required_encoding_disabled == FieldSelectionContextRequiredEncodingDisabled.ENABLED);

        this._required_encoding_disabled.setEnabled(required_encoding_disabled != FieldSelectionContextRequiredEncodingDisabled.NOT_APPLICABLE);
        this._required_encoding_disabled.setSelection(required_encoding_disabled == FieldSelectionContextRequiredEncodingDisabled.DISABLED);

        updateSelectedParserCombo();
    }

    /**
     * Syncs the parser combo, the configuration pane and the status summary to the parsers of the
     * active fields, read from a fresh FieldSelectionContext.
     */
    private void updateSelectedParserCombo()
    {
        FieldSelectionContext context = new FieldSelectionContext(this._actively_selected_fields);
        Collection<Parser> selected_parsers = context.getSelectedParsers();
        this._user_selected_parser.deselectAll();
        // A choice is shown only when all fields share one parser. A null parser means "Default"
        // at index 0. With several parsers the combo stays blank but enabled, and with none it is
        // disabled.
        if (selected_parsers.size() == 1)
        {
            Parser o = selected_parsers.iterator().next();
            this._parser_config_edit_pane.setParser(o);

            if (o != null)
            {
                // The scan starts at 1 to skip "Default". If several options match, the last one
                // stays selected. matches may also store the field's configuration in a
                // configurable option.
                for (int i=1; i < _user_selected_parser_list.size(); i++)
                {
                    ParserOption p = _user_selected_parser_list.get(i);
                    if (p.matches(o))
                        this._user_selected_parser.select(i);
                }
            }
            else
            {
                _user_selected_parser.select(0);
            }
        }
        this._user_selected_parser.setEnabled(selected_parsers.size() > 0);
        generateParsingSummary();
    }

    /**
     * Intentionally empty; the dialog needs no reaction to these viewer events.
     */
    public void onShowInEditor(StructuredSelection selection, Repository repository, HTTPTestCase testcase)
    { }

    public void displayComplete()
    { }

    /**
     * Clicking and opening a field in the tree both just make it the active selection.
     */
    public void onSelection(StructuredSelection selection, Repository repository, HTTPTestCase testcase)
    {
    	processFieldSelection(selection);
    }

    public void onOpen(StructuredSelection selection, Repository repository, HTTPTestCase testcase)
    {
    	processFieldSelection(selection);
    }
    
    /**
     * Applies the data source chosen in the editor to every active field. On a replacement
     * conflict it asks the user for a conflict handler and retries the whole batch.
     */
    public void datasourceChanged(DataSource new_source)
    {
		if(_readonly)
			return;
    	
        boolean validselection;
    	
    	DatasourceEditor active_editor = this._editor.getActiveEditor();
    	
        // The recorded-value editor legitimately supplies null, so null counts as valid only while
        // that editor is active. OK is enabled or disabled to match.
        validselection = (new_source != null) || (active_editor instanceof RecordedDatasourceEditor);
        
    	this.setOkEnabled(validselection);
    	
    	if(!validselection)
    		return;
    	
    	try
    	{
    		// Holds the data source each transaction had before this attempt. The finally block
    		// restores and clears it whenever an attempt does not succeed, so each retry starts
    		// from the original sources.
    		Map<HttpTransaction,RequestDataSource> rollback_backup = new HashMap<HttpTransaction,RequestDataSource>();
    		DataSourceReplacementConflictHandler conflict_handler = DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH;
    		
    		boolean success = false;
    		do
    		{
    			try
    			{
		    		for (FieldFacade ff : _actively_selected_fields)
		            {
		    			HttpTransaction txn = FieldFacades.getRequest(ff).getTransaction();
		    			if (!rollback_backup.containsKey(txn))
		    				rollback_backup.put(txn,txn.getRequestDataSource());
		    
		                // Each field gets its own deep copy, so no two fields share one source
		                // instance. SerializationUtils.clone returns null for a null input, which
		                // leads into the recorded-source fallback.
		                DataSource replacementsource = (DataSource)SerializationUtils.clone((Serializable)new_source);
		                if (replacementsource == null)
		                {
		                	// the "(recorded value)" data source editor supplies no source;
		                	// fall back to the field's recorded source
		                	replacementsource = ff.getRecordedSource();
		                	
		                	// The cast holds because a null source here is only valid while the
		                	// recorded editor is active. When that editor forces user-configured
		                	// values, the recorded source's references are converted through a
		                	// replacement context.
		                	if (((RecordedDatasourceEditor)active_editor).isForceUserConfiguredSet())
		                	{
			                	DataSourceReplacementContext replacement_context = new DataSourceReplacementContext(new RecordedValueToUserConfiguredConverter(),conflict_handler,null);
			                	replacementsource = replacementsource.replaceReferences(replacement_context);
		                	}
		                }
		                // The boolean slot here is fixed to false; changeRequiredEncoding passes
		                // its encoding choice in the same position.
		                ff.setSource(replacementsource,false,conflict_handler);
		            }
		
		    		// things are okay at this point
		    		success = true;
    			}
        		catch (DataSourceReplacementException e)
        		{
        			// The user may pick any handler. A null answer means the prompt was dismissed;
        			// the return still runs the finally block, so the sources are rolled back.
        			conflict_handler = DataSourceConflictResolutionPrompt.promptForHandler(this.getShell(),
        					e,EnumSet.allOf(DataSourceReplacementConflictHandler.class),null);
        			if (conflict_handler == null)
        				return;
        		}
    			finally
    			{
    				// something is wrong, rollback
    				if (!success)
    					restoreDatasources(rollback_backup);
    			}
    		} while (!success);
    		
      		// Transactions already backed up are dropped here, so the master backup keeps the
      		// source from before the dialog's first change. Example: T first saved as S0; a later
      		// edit captures S1, which is discarded, so cancelling still returns T to S0.
      		rollback_backup.keySet().removeAll(_txn_source_backup.keySet());
    		this._txn_source_backup.putAll(rollback_backup);
            // keep track of the changes per field
            for (FieldFacade field : _actively_selected_fields)
            {
                // Each field is recorded once; an existing entry, for example a structural one
                // from assignParser, is kept unchanged.
                FieldChange change = this._field_changes.get(field);
                if (change == null)
                    this._field_changes.put(field, new FieldChange(field));
            }
            
            updateWarningLabel();
        }
        catch (Exception e)
        {
            // Any failure other than a replacement conflict has already been rolled back by the
            // finally block. It is logged and then shown in an error dialog.
            Debug.log.out("FieldEditorDialog.datasourceChanged()", e);
            InternalSoftwareErrorDialog dialog = new InternalSoftwareErrorDialog(this.getShell(),TextFactory.getText("FieldEditorDialog.error"), _testcase_selection.getRootOrReplayTestcase());
            dialog.open();
        }
    }

    /**
     * Sets the preferred parser, or null for the default, on every active field's transaction. The
     * change is marked structural, and the summary and tree are refreshed.
     */
    private void assignParser(Parser p)
    {
        for (FieldFacade field : this._actively_selected_fields)
        {
            HttpTransaction txn = FieldFacades.getRequest(field).getTransaction();
            ParserPreferences prefs = txn.getParserPreferences();
            // The copy is taken before the first change to a transaction because prefs is modified
            // in place below. A stored reference would otherwise change along with it.
            if (!this._txn_parsers_backup.containsKey(txn))
                this._txn_parsers_backup.put(txn, new ParserPreferences(prefs));
            prefs.setPreferredParser(field, p);

            FieldChange change = this._field_changes.get(field);
            // A parser change always marks the field's change structural, whether the entry is new
            // or already existed.
            if (change == null)
                this._field_changes.put(field, new FieldChange(field,true));
            else
                change.setStructural(true);
        }
        this.generateParsingSummary();
        this.setOkEnabled(true);
        this.scanAndCorrectUnreachableNodes();
    }

    // goal: to deselect fields that were hidden as a result of changes made within this dialog and trigger a full-tree refresh
    private void scanAndCorrectUnreachableNodes()
    {
        // Works on a copy so that _actively_selected_fields itself is not shortened here.
        // Unreachable fields are only left out of the selection passed to the viewer.
        ArrayList<FieldFacade> ffs = new ArrayList<FieldFacade>(this._actively_selected_fields);
        for (Iterator<FieldFacade> i = ffs.iterator(); i.hasNext(); )
        {
            FieldFacade ff = i.next();
            if (!FieldFacades.isReachable(ff))
            {
                i.remove();
            }
        }
        this._viewer.show(this._initial_selection, new StructuredSelection(ffs));
    }

    /**
     * Rebuilds the status text from counts over the active fields. Fields that respect parser
     * preferences are sorted into failed, empty and successful parses. Example: 3 selected, 2
     * respecting, one throwing and one with 4 children gives 1 successful, 0 empty and 1 failed.
     */
    private void generateParsingSummary()
    {
        this._parser_status.setText("");
        this._parser_status.append(TextFactory.getText("FieldEditorDialog.fields_selected", new Object[] { this._actively_selected_fields.size() })+"\n");
        // The LinkedHashSets count each distinct field once, while the first line counts the
        // active collection's size.
        Set<FieldFacade> respectful_fields = new LinkedHashSet<FieldFacade>();
        for (FieldFacade ff : this._actively_selected_fields)
        {
            if (ff.respectsParserPreferences())
                respectful_fields.add(ff);
        }
        this._parser_status.append(TextFactory.getText("FieldEditorDialog.fields_respect_parser_selection", new Object[] { respectful_fields.size() }) + "\n");

        Set<FieldFacade> failed_parses = new LinkedHashSet<FieldFacade>();
        Set<FieldFacade> zero_child_parses = new LinkedHashSet<FieldFacade>();
        Set<FieldFacade> good_parses = new LinkedHashSet<FieldFacade>();
        for (FieldFacade ff : respectful_fields)
        {
            Collection<? extends FieldFacade> children = null;
            try
            {
                // A RuntimeException from getChildren is logged and leaves children null, so that
                // field counts as a failed parse.
                children = ff.getChildren();
            }
            catch (RuntimeException ex)
            {
                Debug.log.out("FieldEditorDialog.generateParsingSummary - ", ex);
            }

            if (children == null)
            {
                failed_parses.add(ff);
            }
            else if (children.size() == 0)
            {
                zero_child_parses.add(ff);
            }
            else
            {
                good_parses.add(ff);
            }
        }
        _parser_status.append("\n");
        _parser_status.append(TextFactory.getText("FieldEditorDialog.fields_parsed_successfully", new Object[] { good_parses.size() }) + "\n");
        _parser_status.append(TextFactory.getText("FieldEditorDialog.fields_parsed_with_an_empty_result", new Object[] { zero_child_parses.size() }) + "\n");
        _parser_status.append(TextFactory.getText("FieldEditorDialog.fields_failed_to_parse", new Object[] { failed_parses.size() }) + "\n");


        // When no field respects parser preferences, all counts are replaced by a single message.
        if (respectful_fields.size() == 0)
            this._parser_status.setText(TextFactory.getText("FieldEditorDialog.no_fields_respect_parser_selection"));
        
        if(_actively_selected_fields.size()>0)
        {
        	// Only the first active field, in collection order, appears in the Result viewer,
        	// fully expanded.
        	_result_viewer.show(new StructuredSelection(Collections.singletonList(_actively_selected_fields.iterator().next())), null);
        	_result_viewer.expandAll();
        }
        
        this.adjustParsingForm();
    }

    /**
     * Re-applies each active field's current source with the encoding override turned on or off.
     * It uses the same backup, prompt and retry scheme as datasourceChanged.
     */
    public void changeRequiredEncoding(boolean enabled)
    {
		Map<HttpTransaction,RequestDataSource> rollback_backup = new HashMap<HttpTransaction,RequestDataSource>();
		DataSourceReplacementConflictHandler conflict_handler = DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH;
    	
		boolean success = false;
		do
		{
			try
			{
	            for (FieldFacade field : _actively_selected_fields)
	            {
	    			HttpTransaction txn = FieldFacades.getRequest(field).getTransaction();
	    			if (!rollback_backup.containsKey(txn))
	    				rollback_backup.put(txn, txn.getRequestDataSource());
					
	            	// re-apply the current source with the requested encoding override
	                field.setSource(field.getCurrentSource(true),!enabled, conflict_handler);
	            }
	            success = true;
			}
			catch (DataSourceReplacementConflictRegionException e)
			{
				// Only region conflicts are caught here. Any other exception propagates after the
				// finally block has restored the sources.
				conflict_handler = DataSourceConflictResolutionPrompt.promptForHandler(this.getShell(),
						e,EnumSet.allOf(DataSourceReplacementConflictHandler.class),null);
				if (conflict_handler == null)
					return;
			}
			finally
			{
				// OK is enabled only after the whole batch applies; a failed attempt rolls back
				// instead.
				if (success)
				{
		            this.setOkEnabled(true);					
				}
				else
				{
					restoreDatasources(rollback_backup);
				}
			}
		} while (!success);
		// Keeps the earliest backup per transaction, exactly as in datasourceChanged.
		rollback_backup.keySet().removeAll(this._txn_source_backup.keySet());
		this._txn_source_backup.putAll(rollback_backup);
        // keep track of the changes per field
        for (FieldFacade field : _actively_selected_fields)
        {
            FieldChange change = this._field_changes.get(field);
            if (change == null)
                this._field_changes.put(field, new FieldChange(field));
        }
    }
	/**
	 * Writes each saved source back to its transaction and clears the map, so it can be refilled
	 * by a retry or is left empty after a cancel.
	 */
	private static void restoreDatasources(Map<HttpTransaction, RequestDataSource> dsbackup)
	{
		for (Map.Entry<HttpTransaction, RequestDataSource> me : dsbackup.entrySet())
			me.getKey().setRequestDataSource(me.getValue());
		dsbackup.clear();
	}
	
	/**
	 * Installs a fresh copy of each saved preference set, so the transaction never shares the
	 * backup object.
	 */
	private static void restoreParserPreferences(Map<HttpTransaction, ParserPreferences> parser_backup)
	{
		for (Map.Entry<HttpTransaction, ParserPreferences> me : parser_backup.entrySet())
			me.getKey().setParserPreferences(new ParserPreferences(me.getValue()));
		parser_backup.clear();
	}

	/**
	 * Rolls back every data source and parser change the dialog has made, since edits were applied
	 * as they happened.
	 */
	@Override 
	protected void handleDialogCancelled()
	{
		restoreDatasources(this._txn_source_backup);
		restoreParserPreferences(this._txn_parsers_backup);
	}
	
	/**
	 * Changes are already applied, so OK only logs usage and schedules a refresh.
	 */
	@Override
	protected void okPressed()
	{
		boolean field_edited = false;
		// Usage is counted only if some transaction's current source differs from its pre-dialog
		// value by equals. Parser-only changes are not counted.
		for (Map.Entry<HttpTransaction, RequestDataSource> me : this._txn_source_backup.entrySet())
		{
			if (!me.getKey().getRequestDataSource().equals(me.getValue()))
			{
				field_edited = true;
				break;
			}
		}
		if (field_edited)
			UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_CONFIGURE_FIELD);

		RefreshManager.getInstance().refreshSoon();
		super.okPressed();
	}

    /**
     * Returns the live map, not a copy. Each field touched by a data source, encoding or parser
     * change has one entry.
     */
    public HashMap<FieldFacade, FieldChange> getFieldChanges()
    {
        return this._field_changes;
    }
	/**
	 * Must be called before the dialog area is created, because both FieldViewers read the locator
	 * when they are built.
	 */
	public void setServiceLocator(IServiceLocator servicelocator)
	{
	    _service_locator = servicelocator;
	}
	/**
	 * Replaces any earlier entries and takes effect only if called before createDatasourceTab
	 * runs. The entries appear after the recorded-value entry.
	 */
	public void addCustomDatasourceEditors(DataSourceEditorEntry... entries)
	{
		_custom_editors=entries;
	}
    /**
     * One combo entry. It holds a fixed parser when the parser has no configuration, holds the
     * configuration when it has one, and holds neither for "Default".
     */
    private static final class ParserOption
    {
        private final Parser _fixed_parser;
        private ParserConfiguration _flexible_parser;

        public ParserOption(Parser p)
        {
            if (p == null)
            {
                this._flexible_parser = null;
                this._fixed_parser = null;
            }
            else if (p.getConfiguration() == null)
            {
                this._flexible_parser = null;
                this._fixed_parser = p;
            }
            else
            {
                this._fixed_parser = null;
                this._flexible_parser = p.getConfiguration();
            }
        }

        /**
         * "null" is returned only for the default option, whose combo text is set separately.
         */
        public String getName()
        {
            if (this._fixed_parser != null)
                return this._fixed_parser.getName();
            if (this._flexible_parser != null)
                return this._flexible_parser.getName();
            return "null";
        }

        /**
         * A configurable option builds a new parser from its configuration on every call.
         */
        public Parser getParser()
        {
            if (this._fixed_parser != null)
                return this._fixed_parser;
            if (this._flexible_parser != null)
                return this._flexible_parser.construct();
            return null;
        }

        /**
         * Fixed options match by identity or equals. Configurable options match any parser whose
         * configuration has the same class, and then adopt that configuration so a later getParser
         * rebuilds it with the field's settings.
         */
        public boolean matches(Parser p)
        {
            if (p == this._fixed_parser)
                return true;
            if (this._fixed_parser != null && this._fixed_parser.equals(p))
                return true;
            if (this._flexible_parser != null && p.getConfiguration() != null &&
                this._flexible_parser.getClass().equals(p.getConfiguration().getClass()))
            {
                this._flexible_parser = p.getConfiguration();
                return true;
            }
            return false;
        }
    }

    private final boolean _readonly;
    private IStructuredSelection _initial_selection;
    private ISingleTestcaseElementSelection _testcase_selection;
    /**
     * Starts as an empty immutable set and is only ever replaced, by processFieldSelection, never
     * modified in place.
     */
    private Collection<FieldFacade> _actively_selected_fields = Collections.emptySet();
    /**
     * Per transaction, the request data source from before the dialog's first change. Used by
     * cancel and by okPressed.
     */
    private final HashMap<HttpTransaction, RequestDataSource> _txn_source_backup = new HashMap<HttpTransaction, RequestDataSource>();
    /**
     * Per transaction, a copy of the parser preferences taken before the first parser change.
     * Restored on cancel.
     */
    private final HashMap<HttpTransaction, ParserPreferences> _txn_parsers_backup = new HashMap<HttpTransaction, ParserPreferences>();
    private final HashMap<FieldFacade, FieldChange> _field_changes = new HashMap<FieldFacade, FieldChange>();

    private SelectableDatasourceEditor _editor;
    private Text _recorded_value;
    private Text _required_encoder;
    private Button _required_encoding_enabled;
    private Button _required_encoding_disabled;
    
    
    private Combo _user_selected_parser;
    /**
     * Parallel to the combo's items; see createParsingTab.
     */
    private ArrayList<ParserOption> _user_selected_parser_list = new ArrayList<ParserOption>();
    private Text _parser_status;
    private FieldViewer _viewer; 
    
    private FieldViewer _result_viewer;
    private ParserConfigurationEditPane _parser_config_edit_pane;
    private Composite _parsing_form;
	private Label _warning_label;
	/**
	 * Defaults to the workbench unless setServiceLocator replaces it.
	 */
	private IServiceLocator _service_locator = PlatformUI.getWorkbench();
	
	/**
	 * Null unless addCustomDatasourceEditors has been called.
	 */
	private DataSourceEditorEntry[] _custom_editors;
}
