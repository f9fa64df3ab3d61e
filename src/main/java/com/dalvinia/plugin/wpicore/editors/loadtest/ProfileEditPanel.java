/*
 * Builds a bordered card whose header bar holds a testcases title, a status message area with an
 * optional help link, a testcase dropdown, and add and remove icon buttons, above a
 * ProfileEditTable listing the profile's steps. setProfile hands the profile and repository to the
 * table and refills the dropdown from the repository's testcase and browser testcase lists. Add
 * looks up the chosen name and inserts that testcase into the table, remove deletes the table's
 * selected entry, and both then notify the EditPanelUser. The panel creates its own colors and
 * frees them when it is disposed.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.editors.loadtest.modern.ModernPanelColors;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * This composite shows widgets that represent the steps in a load profile
 *  
 *
 */
public class ProfileEditPanel extends Composite implements SelectionListener {

	public static final String ID="ProfileEditPanel";
	
	//Column keys
	public static final int WEIGHT=0;
	/**
	 * Each key is the previous one plus one, giving WEIGHT 0 through REPEATS 7.
	 */
	public static final int SPEED=WEIGHT+1;
	public static final int THINK_TIME=SPEED+1;
	public static final int VU_START=THINK_TIME+1;
	public static final int DELAY=VU_START+1;
	public static final int REDIRECT=DELAY+1;
	public static final int TESTCASE=REDIRECT+1;
	public static final int REPEATS=TESTCASE+1;
	
	/**
	 * Null until setProfile; while it is null fillFields returns early, so the dropdown holds only
	 * its prompt entry.
	 */
	private Repository _repository;	
	private CCombo _testcase_selector;
	private Label _warningImage;
	private Label _warningLabel;
	private ProfileEditTable _table;
	private Composite _addButton;
	private Composite _removeButton;
	private Composite _cardContainer;
	private EditPanelUser _user;
	private LoadProfile _profile;
	private ImageHyperlink _warning_help_button;
	/**
	 * Null hides the help link and makes activating it do nothing.
	 */
	private String _warning_help_file;
	
	// Modern design colors
	private Color _cardBgColor;
	private Color _headerBgColor;
	private Color _borderColor;
	private Color _titleColor;
	/**
	 * Each normal and hover pair is swapped in by the matching button's mouse-track listener.
	 */
	private Color _addNormalBg, _addHoverBg;
	private Color _removeNormalBg, _removeHoverBg;
	
	public ProfileEditPanel(Composite parent, EditPanelUser user) {
		super(parent, SWT.NONE);
		_user = user;
		
		// Main layout with no margins
		GridLayout mainLayout = new GridLayout(1, false);
		mainLayout.marginWidth = 0;
		mainLayout.marginHeight = 0;
		setLayout(mainLayout);
		
		// Card container with modern styling
		_cardContainer = new Composite(this, SWT.NONE);
		GridData cardData = new GridData(SWT.FILL, SWT.FILL, true, true);
		_cardContainer.setLayoutData(cardData);
		GridLayout cardLayout = new GridLayout(1, false);
		cardLayout.marginWidth = 0;
		cardLayout.marginHeight = 0;
		cardLayout.verticalSpacing = 0;
		_cardContainer.setLayout(cardLayout);
		
		// Initialize modern colors
		Display display = getDisplay();
		// These colors belong to this panel and are freed by disposeColors through the dispose
		// listener registered at the end of the constructor.
		_cardBgColor = new Color(display, ModernPanelColors.WHITE);
		_headerBgColor = new Color(display, ModernPanelColors.SECTION_HEADER_BG);
		_borderColor = new Color(display, ModernPanelColors.SECTION_BORDER);
		_titleColor = new Color(display, ModernPanelColors.SECTION_TITLE_COLOR);
		_addNormalBg = new Color(display, ModernPanelColors.BUTTON_ADD_BG);
		_addHoverBg = new Color(display, ModernPanelColors.BUTTON_ADD_HOVER);
		_removeNormalBg = new Color(display, ModernPanelColors.BUTTON_REMOVE_BG);
		_removeHoverBg = new Color(display, ModernPanelColors.BUTTON_REMOVE_HOVER);
		
		// Apply card background and border
		_cardContainer.setBackground(_cardBgColor);
		_cardContainer.addPaintListener(e -> {
			Rectangle bounds = _cardContainer.getClientArea();
			e.gc.setForeground(_borderColor);
			// Subtracting one from the width and height keeps the one-pixel outline inside the
			// client area.
			e.gc.drawRectangle(0, 0, bounds.width - 1, bounds.height - 1);
		});
		
		// Header bar with uppercase title and controls
		createHeaderBar();
		
		// Created after the header, so the single-column card layout places it below the header
		// bar.
		_table = new ProfileEditTable(_cardContainer, _user);
		GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableData.minimumHeight = 120;
		_table.setLayoutData(tableData);
		
		// _repository is still null here, so this returns at once; the dropdown is filled by
		// setProfile.
		fillFields();
		
		// Register disposal for colors
		addDisposeListener(e -> disposeColors());
	}
	
	/**
	 * Create modern header bar with uppercase "TESTCASES" title and controls
	 */
	private void createHeaderBar() {
		Composite header = new Composite(_cardContainer, SWT.NONE);
		GridData headerData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		header.setLayoutData(headerData);
		header.setBackground(_headerBgColor);
		
		GridLayout headerLayout = new GridLayout(2, false);
		headerLayout.marginWidth = 16;
		headerLayout.marginHeight = 6;
		header.setLayout(headerLayout);
		
		// Paint header background and bottom border
		header.addPaintListener(e -> {
			Rectangle bounds = header.getClientArea();
			e.gc.setBackground(_headerBgColor);
			e.gc.fillRectangle(bounds);
			e.gc.setForeground(_borderColor);
			e.gc.drawLine(0, bounds.height - 1, bounds.width, bounds.height - 1);
		});
		// INHERIT_FORCE makes the header's children take its background instead of drawing their
		// own.
		header.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// Uppercase title
		Label title = new Label(header, SWT.NONE);
		title.setText("TESTCASES");
		title.setForeground(_titleColor);
		GridData titleData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		title.setLayoutData(titleData);
		
		// Right side: controls group
		Composite actions = new Composite(header, SWT.NONE);
		GridData actionsData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		actions.setLayoutData(actionsData);
		RowLayout actionsLayout = new RowLayout(SWT.HORIZONTAL);
		actionsLayout.spacing = 8;
		actionsLayout.marginWidth = 0;
		actionsLayout.marginHeight = 0;
		actionsLayout.center = true;
		actions.setLayout(actionsLayout);
		actions.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// Warning indicator (initially empty)
		_warningImage = new Label(actions, SWT.NONE);
		_warningLabel = new Label(actions, SWT.NONE);
		_warningLabel.setText("");
		_warningLabel.setForeground(ColorCache.CRITICAL_TEXT);
		
		// Warning help button
		_warning_help_button = new ImageHyperlink(actions, SWT.NONE);
		_warning_help_button.setImage(WPImageCache.getInstance().getImage("help.gif") );
		_warning_help_button.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				if (_warning_help_file == null) {
					return;
				}
				PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(WpiCore.getHelpHref(_warning_help_file));
			}
		});
		// Hides the help link until setWarning supplies a help file.
		setWarningHelpFile(null);
		
		// Testcase selector dropdown
		_testcase_selector = new CCombo(actions, SWT.READ_ONLY|SWT.BORDER);
		_testcase_selector.addSelectionListener(this);
		// Index 0 is always this prompt entry, which isButtonEnabled treats as no testcase chosen.
		_testcase_selector.add(TextFactory.getText("ProfileEditPanel.select_testcase"));
		_testcase_selector.setToolTipText(TextFactory.getText("ProfileEditPanel.select_tooltip"));
		_testcase_selector.setBackground(_cardBgColor);
		RowData selectorData = new RowData();
		selectorData.width = 220;
		selectorData.height = 28;
		_testcase_selector.setLayoutData(selectorData);
		
		// Add button
		_addButton = createSemanticButton(actions, "16x16/plus.png", _addNormalBg, _addHoverBg, true);
		_addButton.setToolTipText(TextFactory.getText("ProfileEditPanel.add_tooltip"));
		
		// Remove button
		_removeButton = createSemanticButton(actions, "16x16/minus.png", _removeNormalBg, _removeHoverBg, false);
		_removeButton.setToolTipText(TextFactory.getText("ProfileEditPanel.del_tooltip"));
	}
	
	/**
	 * Create a semantic icon button with colored background
	 */
	private Composite createSemanticButton(Composite parent, String iconKey, Color normalBg, Color hoverBg, boolean isAdd) {
		// Builds a 28 by 28 composite with a centered icon in place of a native button, so its
		// background and hover color can be painted; isAdd picks both the click action and the
		// enablement check.
		Composite button = new Composite(parent, SWT.NONE);
		RowData buttonData = new RowData(28, 28);
		button.setLayoutData(buttonData);
		
		GridLayout btnLayout = new GridLayout(1, false);
		btnLayout.marginWidth = 0;
		btnLayout.marginHeight = 0;
		button.setLayout(btnLayout);
		button.setBackground(normalBg);
		button.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		
		// Icon
		Label icon = new Label(button, SWT.NONE);
		icon.setImage(WPImageCache.getInstance().getImage(iconKey));
		icon.setBackground(normalBg);
		GridData iconData = new GridData(SWT.CENTER, SWT.CENTER, true, true);
		icon.setLayoutData(iconData);
		
		// Rounded corners
		Color normalBackground = normalBg;
		Color hoverBackground = hoverBg;
		
		button.addPaintListener(e -> {
			Rectangle bounds = button.getClientArea();
			e.gc.setBackground(button.getBackground());
			// Fills a rounded rectangle with whatever background the hover listeners last set,
			// using corner arcs of 6.
			e.gc.fillRoundRectangle(0, 0, bounds.width, bounds.height, 6, 6);
		});
		
		// Hover effect
		MouseTrackAdapter hoverAdapter = new MouseTrackAdapter() {
			public void mouseEnter(MouseEvent e) {
				// Highlights only when the action is allowed, while mouseExit always restores the
				// normal color so a highlight cannot stay after the pointer leaves.
				if (isButtonEnabled(isAdd)) {
					button.setBackground(hoverBackground);
					icon.setBackground(hoverBackground);
					button.redraw();
				}
			}
			
			public void mouseExit(MouseEvent e) {
				button.setBackground(normalBackground);
				icon.setBackground(normalBackground);
				button.redraw();
			}
		};
		
		// Registered on the icon as well, because the icon covers most of the button and receives
		// its own mouse events.
		button.addMouseTrackListener(hoverAdapter);
		icon.addMouseTrackListener(hoverAdapter);
		
		// Click handler
		MouseAdapter clickAdapter = new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// Only the left mouse button acts, and enablement is checked again at click time
				// because enableButtons changes no widget state.
				if (e.button == 1 && isButtonEnabled(isAdd)) {
					if (isAdd) {
						handleAddClick();
					} else {
						handleRemoveClick();
					}
				}
			}
		};
		
		button.addMouseListener(clickAdapter);
		icon.addMouseListener(clickAdapter);
		
		return button;
	}
	
	/**
	 * Check if button should be enabled based on current state
	 */
	private boolean isButtonEnabled(boolean isAdd) {
		if (isAdd) {
			// An index above 0 means a real testcase, not the prompt, is chosen; both cases also
			// require the user to allow modification.
			return _testcase_selector.getSelectionIndex() > 0 && _user.isModifiable();
		} else {
			return _table.getSelection() != null && _user.isModifiable();
		}
	}
	
	/**
	 * Handle add button click
	 */
	private void handleAddClick() {
		// Resolves the chosen name as a regular testcase first and falls back to a browser
		// testcase, the same order in which fillFields lists them.
		ITestcase testcase = _repository.getTestCase(_testcase_selector.getItem(
				_testcase_selector.getSelectionIndex()));
		if(testcase==null) {
			testcase = _repository.getBrowserTestcase(_testcase_selector.getItem(
				_testcase_selector.getSelectionIndex()));
		}
		_table.addItem(testcase);
		_user.handleEvent(EditPanelUser.EventSource.PROFILE_TESTCASE);
		enableButtons();
	}
	
	/**
	 * Handle remove button click
	 */
	private void handleRemoveClick() {
		_table.removeSelectedItem();
		_user.handleEvent(EditPanelUser.EventSource.PROFILE_TESTCASE);
		enableButtons();
	}
	
	/**
	 * Dispose of colors when panel is disposed
	 */
	private void disposeColors() {
		if (_cardBgColor != null && !_cardBgColor.isDisposed()) _cardBgColor.dispose();
		if (_headerBgColor != null && !_headerBgColor.isDisposed()) _headerBgColor.dispose();
		if (_borderColor != null && !_borderColor.isDisposed()) _borderColor.dispose();
		if (_titleColor != null && !_titleColor.isDisposed()) _titleColor.dispose();
		if (_addNormalBg != null && !_addNormalBg.isDisposed()) _addNormalBg.dispose();
		if (_addHoverBg != null && !_addHoverBg.isDisposed()) _addHoverBg.dispose();
		if (_removeNormalBg != null && !_removeNormalBg.isDisposed()) _removeNormalBg.dispose();
		if (_removeHoverBg != null && !_removeHoverBg.isDisposed()) _removeHoverBg.dispose();
	}
	
	public void setProfile(LoadProfile profile, Repository repo) {
		_profile = profile;
		_repository = repo;
		// The table gets the profile before the dropdown is rebuilt.
		_table.setProfile(profile, _repository);
		fillFields();
		
		// Pack columns later on the UI thread to be a bit less jumpy
		getDisplay().asyncExec(()->{
			if(!isDisposed() && !_table.isDisposed())
				_table.packColumns();
		});
		
	}
	
	private void fillFields() {
		if(_repository==null)
			return;
		// Keeps the current text so that the same testcase stays selected after the list is
		// rebuilt. For example, if "Login" was selected and is now at index 3, index 3 is
		// selected; if it is gone, the prompt at index 0 is selected.
		String item = _testcase_selector.getText();
		_testcase_selector.removeAll();
		_testcase_selector.add(TextFactory.getText("ProfileEditPanel.select_testcase"));
		
		for(ITestcase testcase: _repository.getTestcaseList()) {
			_testcase_selector.add(testcase.getName());
		}
		for(ITestcase testcase: _repository.getBrowserTestcaseList()) {
			_testcase_selector.add(testcase.getName());
		}
		
		if(item!=null && !item.equals("") && _testcase_selector.indexOf(item)>=0)
			_testcase_selector.select(_testcase_selector.indexOf(item));
		else 
			_testcase_selector.select(0);
		// With changed true, this drops cached size data for the new items; the returned size is
		// not used.
		_testcase_selector.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		enableButtons();
		layout();
	}
	
	private void enableButtons() {
		// The buttons are always clickable but check state internally before acting
	}
	
	public void handleTableSelection(){
		enableButtons();
	}

	public void widgetSelected(SelectionEvent e) {
		enableButtons();		
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	public void setWarning(StatusMessage message) {
		// A null message clears the text, image and help link but keeps the previous foreground
		// color.
		String text="";
		if(message!=null)
			text=message.getText();
		String tooltip = text;
		Image image = null;
		if(message!=null) {
			image=message.getImage();
			if(image!=null)
				text="  "+text;
		}
		_warningLabel.setText(text);
		_warningLabel.setToolTipText(tooltip);
		_warningImage.setImage(image);
		if(message!=null) {
			if(message.isWarning()) {
				_warningLabel.setForeground(ColorCache.CRITICAL_TEXT);
			}
			else {
				_warningLabel.setForeground(ColorCache.BLACK);
			}
		}
		String help = null;
		if(message!=null)
			help= message.getHelpFile();
		setWarningHelpFile(help);
		// Lays out all descendants because the label's width changes with its text.
		layout(true, true);
	}
	
	public String getWarning() {
		// Trimming removes the padding added for an image, so "  Low memory" is returned as "Low
		// memory".
		return _warningLabel.getText().trim();
	}
	

	/**
	 * Called when the test case list has changed in some way.
	 */
	public void rebuildTestcases() {
		fillFields();
		_table.refreshTable();
	}
	
	public void refreshTable() {
		_table.refreshTable();
	}
	
	public void updateModifyItems(boolean modifiable) {
		// Only the dropdown is disabled; the add and remove buttons check isModifiable themselves
		// when clicked.
		_testcase_selector.setEnabled(modifiable);
		enableButtons();
	}

	private void setWarningHelpFile(String helpfile) {
		_warning_help_file = helpfile;
		final boolean visible = helpfile!=null;
		_warning_help_button.setVisible(visible);
	}

	public boolean hasSelection() {
		// Also answers false before the table exists.
		if(_table!=null && _table.getSelectedEntries().length>0)
			return true;
		return false;
	}

	public boolean hasEntriesOnClipboard() {
		if(_table!=null && _table.hasEntriesOnClipboard())
			return true;
		return false;
	}

	public void cutSelectedEntries() {
		if(_table!=null)
			_table.cutSelectedEntries();
			
	}

	public void copySelectedEntries() {
		if(_table!=null)
			_table.copySelectedEntries();
	}

	public void pasteEntries() {
		if(_table!=null)
			_table.pasteEntries();
		
	}

	public void deleteSelectedEntries() {
		if(_table!=null)
			_table.deleteSelectedEntries();
	}
	

	
}
