package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.FixedDurationConfiguration;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.VUProfile;
import com.webperfcenter.trainer.model.VUProfileStep;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.Duration;

import java.text.NumberFormat;
import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * This composite widget allows the user to edit the stepped virtual user settings of a load profile
 * and shows the resulting estimated number of users.
 * 
 */
public class VirtualUsersEditPanel extends Group 
implements ModifyListener, SelectionListener
{
	private static final int MAX_USERS = 999999999;
	public static final int 	NUM_USERS = 0;
	public static final int 	INCREMENT = 1;
	public static final int 	INCREMENT_USERS = 2;
	public static final int 	INCREMENT_TIME = 3;
	
	public static final int 	LIMIT = 4;
	public static final int 	LIMIT_USERS = 5;

	private EditPanelUser _user;

	/**
	 * Unique identifier for this panel
	 */
	public static final String ID = "VirtualUsersEditPanel";
    private Button _increase_button;
    private Button _limit_button;
    private Label _est_users_label;
    private LoadProfile _loadProfile;
    private Spinner _increase_amount;
    private Spinner _limit_users;
    private Spinner _num_users;
    private DurationWidget _increase_period;
    private DurationWidget _increase_duration;
    private Text _est_users;
    private VUProfile _vuProfile;
    
    /**
     * 
     * @param parent
     * @param user the editor that is notified of changes made in this panel
     */
    public VirtualUsersEditPanel(final Composite parent, EditPanelUser user)
    {
    	super(parent, SWT.NONE);
    	this._user = user;
        this.setText(TextFactory.getText("VirtualUsersEditPanel.title"));
        final GridLayout layout_parent = new GridLayout(1, false);
        layout_parent.horizontalSpacing = 0;
        layout_parent.verticalSpacing = 0;
        layout_parent.marginHeight = 0;
        layout_parent.marginWidth = 0;
        this.setLayout(layout_parent);
        
        //Start with row
        final Composite start_with_comp = new Composite(this, SWT.NONE);
        start_with_comp.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        start_with_comp.setLayout(new GridLayout(3,false));
        final Label start_with_label = new Label(start_with_comp, SWT.NONE);
        start_with_label.setText(TextFactory.getText("VirtualUsersEditPanel.start_with") + " ");
        start_with_label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        this._num_users = createUserCountSpinner(start_with_comp, SWT.BORDER);
        this._num_users.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        this._num_users.setToolTipText(TextFactory.getText("VirtualUsersEditPanel.num_users_tooltip"));
        final Label users_label = new Label(start_with_comp, SWT.NONE);
        users_label.setText(" " + TextFactory.getText("users"));
        users_label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
        
        //Increase row
        final Composite icrease_comp = new Composite(this, SWT.NONE);
        icrease_comp.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        icrease_comp.setLayout(new GridLayout(5,false));
        this._increase_button = new Button(icrease_comp, SWT.CHECK);
        this._increase_button.setText(TextFactory.getText("VirtualUsersEditPanel.increase_by") + " ");
        this._increase_button.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        this._increase_button.setToolTipText(TextFactory.getText("VirtualUsersEditPanel.increase_tooltip"));
        this._increase_amount = createUserCountSpinner(icrease_comp, SWT.BORDER);
        this._increase_amount.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        this._increase_amount.setToolTipText(TextFactory.getText("VirtualUsersEditPanel.increase_amount_tooltip"));
        Label increase_users_label = new Label(icrease_comp, SWT.NONE);
        increase_users_label.setText(" " + TextFactory.getText("users_over") + " ");
        increase_users_label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        // Only seconds and minutes can be chosen for the increase duration.
        this._increase_duration = new DurationWidget(icrease_comp, SWT.NONE, EnumSet.range(Duration.Unit.SECONDS, Duration.Unit.MINUTES));
        this._increase_duration.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        this._increase_duration.setToolTipText(TextFactory.getText("VirtualUsersEditPanel.increase_duration_tooltip"));
        
        //Every row
        final Composite every_comp = new Composite(this, SWT.NONE);
        every_comp.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        every_comp.setLayout(new GridLayout(2,false));
        final Label every_label = new Label(every_comp, SWT.NONE);
        every_label.setText(" " + TextFactory.getText("every") + " ");
        every_label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        this._increase_period = new DurationWidget(every_comp, SWT.NONE, EnumSet.range(Duration.Unit.SECONDS, Duration.Unit.MINUTES));
        // The increase period is at least 1, so a step can never repeat with zero delay.
        this._increase_period.setMinimumScalarValue(1);
        this._increase_period.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        this._increase_period.setToolTipText(TextFactory.getText("VirtualUsersEditPanel.increase_period_tooltip"));
        
        //Limit row
        final Composite limit_comp = new Composite(this, SWT.NONE);
        limit_comp.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        limit_comp.setLayout(new GridLayout(3,false));
        this._limit_button = new Button(limit_comp, SWT.CHECK);
        this._limit_button.setText(TextFactory.getText("VirtualUsersEditPanel.limit_to") + " ");
        this._limit_button.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        this._limit_button.setToolTipText(TextFactory.getText("VirtualUsersEditPanel.limit_tooltip"));
        this._limit_users = createUserCountSpinner(limit_comp, SWT.BORDER);
        this._limit_users.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        this._limit_users.setToolTipText(TextFactory.getText("VirtualUsersEditPanel.limit_users_tooltip"));
        final Label limit_users_label = new Label(limit_comp, SWT.NONE);
        limit_users_label.setText(" " + TextFactory.getText("VirtualUsersEditPanel.users_max"));
        limit_users_label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));

        //Est Users Row
        final Composite est_comp = new Composite(this, SWT.NONE);
        est_comp.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        est_comp.setLayout(new GridLayout(2,false));
        this._est_users = new Text(est_comp, SWT.READ_ONLY|SWT.RIGHT|SWT.BORDER);
        // The field is sized to hold the largest possible estimate. The width is the formatted
        // length of MAX_USERS plus one spare character. With a locale that groups by thousands
        // with commas, "999,999,999" is 11 characters, so the limit becomes 12. The width
        // therefore varies with the default locale.
        final int est_user_chars = _est_user_format.format((long) MAX_USERS).length()+1;
        this._est_users.setTextLimit(est_user_chars);
        this._est_users.setEditable(false);
        final GridData layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
        final GC gc = new GC(this._est_users);
        try
        {
        	// The width hint is the average character width of the field's font times that
        	// character count. The GC is only needed for measuring, and it is disposed in the
        	// finally block so it does not leak if measuring throws.
        	layoutData.widthHint = gc.getFontMetrics().getAverageCharWidth() * est_user_chars;
        }
        finally
        {
        	gc.dispose();
        }
        this._est_users.setLayoutData(layoutData);
        this._est_users.setToolTipText(TextFactory.getText("VirtualUsersEditPanel.est_users_tooltip"));
        this._est_users_label = new Label(est_comp, SWT.NONE);
        this._est_users_label.setText(" " + TextFactory.getText("VirtualUsersEditPanel.est_users"));
        this._est_users_label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
    }
    
    /**
     * Create a new spinner configured to support total number of users range.
     * @param parent
     * @param style
     * @return the new spinner
     */
	private static Spinner createUserCountSpinner(final Composite parent, final int style)
	{
		final Spinner spinner = new Spinner(parent, style);
		// Arguments in order: selection 1, minimum 1, maximum MAX_USERS, 0 decimal digits, step 1,
		// page step 100.
		spinner.setValues(1, 1, MAX_USERS, 0, 1, 100);
		return spinner;
	}

	/**
	 * SWT rejects subclasses of its widgets unless checkSubclass is overridden. The empty body
	 * allows this Group subclass.
	 */
	@Override
	protected void checkSubclass() 
	{
	    //Allow subclassing of this class
	}
	
	/**
	 * Update the state of all fields/buttons.
	 */
	private void updateFieldStates()
	{
		updateIncreaseFieldsState();
		updateLimitFieldsState();
	}
	
	/**
	 * Update the fields/buttons ability to be modified based on User permissions and "Increase" activation.
	 */
	private void updateIncreaseFieldsState()
	{
		// Increase fields are editable only when the checkbox is on and the editor allows
		// modification. Turning either off disables all three fields.
		boolean enabled = _increase_button.getSelection() && this._user.isModifiable();
		this._increase_amount.setEnabled(enabled);
		this._increase_period.setEnabled(enabled);
		this._increase_duration.setEnabled(enabled);
	}

	/**
	 * Update the fields/buttons ability to be modified based on User permissions and "Limit" activation.
	 */
	private void updateLimitFieldsState()
	{
		boolean enabled = _limit_button.getSelection() && this._user.isModifiable();
		this._limit_users.setEnabled(enabled);
	}
	
	public void setProfile(final LoadProfile lp, Repository repo)
	{
		this._loadProfile = lp;
	    this._vuProfile = this._loadProfile.getVUProfile();
	    if (this._vuProfile == null)
	    {
	    	// A load profile with no VU profile gets a new step profile, which is attached to the
	    	// load profile so later edits are stored there.
	    	this._vuProfile = new VUProfileStep();
	    	this._loadProfile.setVUProfile(this._vuProfile);
	    }
	    else if (!(this._vuProfile instanceof VUProfileStep))
	    {
	            Debug.log.out("VirtualUsersEditPanel.setConfig() - invalid VU configuration");
	            return;
	    }
	    
	    fillFields();
	}
	
	/**
	 * Using the VU profile as config, fill in all of the field values
	 */
	private void fillFields()
	{
		if (this._vuProfile == null)
		{
			// This fallback profile is not attached to the load profile, so edits made to it go
			// nowhere unless setProfile has already attached one.
			this._vuProfile = new VUProfileStep();
		}
		VUProfileStep profile = ((VUProfileStep) this._vuProfile);
		this._num_users.setSelection(profile.getStartUsers());

		this._increase_button.setSelection(profile.getIncreaseActive());
		
		// Amounts are filled from the saved values even when their checkbox is off, so an entry
		// reappears when the box is ticked again.
		this._increase_amount.setSelection(profile.getSavedIncreaseUsers());
		this._increase_period.setSelection(profile.getIncreasePeriod());
		this._increase_duration.setSelection(profile.getIncreaseDuration());

		this._limit_users.setSelection(profile.getSavedLimitUsers());
		this._limit_button.setSelection(profile.getLimitActive());
		// Enabled states are refreshed only after both checkboxes have been set, so each state
		// reflects its checkbox.
		updateFieldStates();
		
		// The initialized flag must be set before calculateFinalNumUsers, because that method
		// returns 0 without updating the display while it is false.
		boolean initRun = !initialized;
		initialized = true;
		calculateFinalNumUsers();
		// Listeners are registered only on the first fill, so calling setProfile again does not
		// add duplicates. They are added after the fields are set, so filling the fields does not
		// fire modifyText and write values straight back into the profile.
		if (initRun)
		{
			this._increase_amount.addModifyListener(this);
			this._limit_users.addModifyListener(this);
			this._increase_button.addSelectionListener(this);
			this._num_users.addModifyListener(this);
			this._increase_period.addSelectionListener(this);
			this._increase_duration.addSelectionListener(this);
			this._limit_button.addSelectionListener(this);
		}
	}
	
	/**
	 * Increase and limit amounts are checked only while their checkbox is on. A value below 1 in
	 * an active field makes the data invalid.
	 */
	public boolean validateData()
    {
	    if(this._num_users.getSelection() < 0)
	    {
	        return false;
	    }

		if(_increase_button.getSelection() == true)
		{
		    if(this._increase_amount.getSelection() <1)
		    {
		        return false;
            }
		}
		
		if(_limit_button.getSelection() == true)
		{
			if(this._limit_users.getSelection() <1)
			{
				return false; 
			}
		}
		
        return true;
    }
	/**
	 * Asks the plugin business logic to calculate the final number of users for the test and
	 * then shows it on the screen.  
	 */
	private long calculateFinalNumUsers()
	{
		// When the data is invalid, there is no profile yet, or the panel is not initialized, this
		// returns 0 and leaves the shown estimate and label as they were.
		if (! validateData() || this._loadProfile == null)
		{
			return 0L;
		}
		long num = this.getIncrementPeriod();
		if (!initialized || (num == -1L))
		{
			return 0L;
		}
		else
		{
			final long numUsers = this._loadProfile.getEstimatedMaxUsers();
			this._est_users.setText(_est_user_format.format(numUsers));
			//Update the label to match
			long licensedUsers = PrivilegeManager.getInstance().getLoadTestPrivileges().getMaxUsers();
			// If the estimate equals the licensed maximum, the label says the count is limited.
			// That check takes precedence over the fixed-duration wording.
			if(numUsers == licensedUsers)
			{
				this._est_users_label.setText(TextFactory.getText("VirtualUsersEditPanel.est_users_limited"));
			}
			else if (this._loadProfile.getTestDurationConfiguration() instanceof FixedDurationConfiguration)
			{
				this._est_users_label.setText(TextFactory.getText("VirtualUsersEditPanel.max_users"));
			}
			else
			{
				this._est_users_label.setText(TextFactory.getText("VirtualUsersEditPanel.est_users"));
			}
			layout();
			return numUsers;
		}
	}
	
	/**
	 * @return number of users the test will start with
	 */
	public int getNumUsers()
	{
		return this._num_users.getSelection();
	}

	/**
	 * 
	 * @return the number of users the test will start with as a string.
	 */
	public String getNumUsersText()
	{
		return this._num_users.getText();
	}

	/**
	 * @return the number of users to increase by, or zero if the increase is not active
	 * 		or no positive amount is entered
	 */
	public long getNumIncrementUsers()
	{
		if(!this._increase_button.getSelection())
		{
			return 0;
		}
		
		String incAmt = this._increase_amount.getText();
		// Empty text and "0" return before parsing. The Long constructor throws
		// NumberFormatException on text it cannot parse.
		if(incAmt.equals("") || incAmt.equals("0"))
		{
			return 0;
		}

		final Long iNumUsers = new Long(this._increase_amount.getText());
		if(iNumUsers < 1)
		{
			return 0;
		}
		return iNumUsers.longValue();
	}

	/**
	 * 
	 * @return the number of users the test will increases by as a string.
	 */
	public String getNumIncUsersText()
	{
		return this._increase_amount.getText();
	}

	/**
	 * Not supported by this panel.
	 * @throws UnsupportedOperationException always
	 */
	public long getTotalDuration()
	{
		// This panel has no total duration, so every call throws.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @return the period the user has specified (as a long of milliseconds) for the next 
	 * 		increment of traffic 
	 */
	public long getIncrementPeriod()
	{
		// The period is returned in milliseconds, for example 1 minute gives 60000.
		return this._increase_period.getSelection().toMilliSeconds();
	}
	
	/**
	 * @return The total duration of the traffic increase as a long
	 * 		representing the number of milliseconds
	 */
	public long getIncrementDuration()
	{
		return this._increase_duration.getSelection().toMilliSeconds();
	}
	
	/**
	 * @return The maximum number of users if the limit is active OR -1 if tests have 
	 * 		no user limit
	 */
	public int getUserLimit()
	{
		// A value of -1 means there is no user limit. The spinner value is ignored while the
		// checkbox is off.
		if(!this._limit_button.getSelection())
		{
			return -1;
		}
		else
		{
			return this._limit_users.getSelection();
		}
	}
	
	/**
	 * @return The maximum number of users as a string, as shown in the limit field
	 */
	public String getUserLimitText()
	{
		return this._limit_users.getText();
	}

	public boolean getIncreaseActive()
	{
		return this._increase_button.getSelection();
	}
	
	public boolean getLimitActive()
	{
		return this._limit_button.getSelection();
	}
	
	/**
	 * Asks the plugin business logic to calculate the final number of users for the test and
	 * then shows it on the screen.  
	 */
	public void recalculate()
	{
		calculateFinalNumUsers();
		// Layout runs here even when the calculation returned early without relaying out itself.
		layout();
	}
	
	/**
	 * This method is called when the user modifies any values in the panel.  It
	 * writes the change to the VU profile and notifies the editor.
	 */
	@Override
	public void modifyText(ModifyEvent e)
	{
		// Every edit is written to the step profile immediately, and then the editor is notified.
		if (e.widget == this._num_users)
		{
			((VUProfileStep)this._vuProfile).setStartUsers(this._num_users.getSelection());
			this._user.handleEvent(EditPanelUser.EventSource.LEGACY_VU_PROFILE);
		}
		else if (e.widget == this._increase_amount)
		{
			((VUProfileStep)this._vuProfile).setIncreaseUsers(this._increase_amount.getSelection());
			this._user.handleEvent(EditPanelUser.EventSource.LEGACY_VU_PROFILE);
		}
		else if(((Control)e.widget).getParent() == this._increase_period)
		{
			((VUProfileStep)this._vuProfile).setIncreasePeriod(this._increase_period.getSelection());
			this._user.handleEvent(EditPanelUser.EventSource.LEGACY_VU_PROFILE);
		}
		else if(((Control)e.widget).getParent() == this._increase_duration)
		{
			((VUProfileStep)this._vuProfile).setIncreaseDuration(this._increase_duration.getSelection());
			this._user.handleEvent(EditPanelUser.EventSource.LEGACY_VU_PROFILE);
		}
		else if (e.widget == this._limit_users)
		{
			((VUProfileStep)this._vuProfile).setLimitUsers(this._limit_users.getSelection());
			this._user.handleEvent(EditPanelUser.EventSource.LEGACY_VU_PROFILE);
		}
	} // **** END modifyText METHOD ****

	/**
	 * Update modification ability of this panels items.
	 * 
	 * Enables/disables the checkboxes and the start users field, then updates the
	 * dependent increase and limit fields.
	 */
	public void updateModifyItems(boolean modifiable)
	{
		// The checkboxes and the start-users field follow the modifiable flag directly. The
		// dependent fields also depend on their checkbox.
		this._increase_button.setEnabled(modifiable);
		this._limit_button.setEnabled(modifiable);
		this._num_users.setEnabled(modifiable);
		updateIncreaseFieldsState();
		updateLimitFieldsState();
	} // **** END updateModifyItems METHOD ****

	/**
	 * Set once the fields have been filled and the listeners registered.
	 */
	private boolean initialized = false;
	
    /**
     * Cache in the number formatter
     */
    private final NumberFormat     	_est_user_format = NumberFormat.getIntegerInstance();

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		// We don't care about this event
		
	}

	/**
	 * Check to see if the activation or limit checkboxes have been changed
	 * If so, save their values to the VUProfileStep object
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		// A checkbox toggle is saved and reported first. Then the dependent fields are enabled or
		// disabled, and the estimate is recomputed.
		if (e.getSource() == this._increase_button)
		{
			((VUProfileStep)this._vuProfile).setIncreaseActive(this._increase_button.getSelection());
			this._user.handleEvent(EditPanelUser.EventSource.LEGACY_VU_PROFILE);
			updateIncreaseFieldsState();
			calculateFinalNumUsers();
		}
		else if (e.getSource() == this._limit_button)
		{
			((VUProfileStep)this._vuProfile).setLimitActive(this._limit_button.getSelection());
			this._user.handleEvent(EditPanelUser.EventSource.LEGACY_VU_PROFILE);
			updateLimitFieldsState();
			calculateFinalNumUsers();
		}
		else if (e.widget == this._increase_period || ((Control)e.widget).getParent() == this._increase_period)
		{
			((VUProfileStep)this._vuProfile).setIncreasePeriod(this._increase_period.getSelection());
			this._user.handleEvent(EditPanelUser.EventSource.LEGACY_VU_PROFILE);
			calculateFinalNumUsers();
		}
		else if (e.widget == this._increase_duration || ((Control)e.widget).getParent() == this._increase_duration)
		{
			((VUProfileStep)this._vuProfile).setIncreaseDuration(this._increase_duration.getSelection());
			this._user.handleEvent(EditPanelUser.EventSource.LEGACY_VU_PROFILE);
			calculateFinalNumUsers();
		}}
	
}
