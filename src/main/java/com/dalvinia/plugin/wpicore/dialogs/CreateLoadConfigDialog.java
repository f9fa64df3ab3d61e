/*
 * Lets the user turn one HTTP test case into a new load profile by choosing a name, a maximum user
 * count and a network speed. The constructor seeds the user count from an estimate made on a
 * throwaway profile, and recalculate derives a ramp step of one tenth of that count, rounded up.
 * Edits to the name or user fields run revalidate, which stores the values, shows a warning and
 * disables the OK button while input is bad. Once the dialog returns OK, getLoadProfile builds the
 * profile from the stored strings, the chosen speed and the shared duration configuration.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.FixedDurationConfiguration;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.trainer.model.VUProfileStep;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.viewers.NetworkSpeedCombo;
import com.dalvinia.plugin.wpicore.viewers.NetworkSpeedSelectionListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.Duration;
import com.dalvinia.util.NameUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog class for creating a new Load Configuration
 */
public class CreateLoadConfigDialog extends TitleAreaDialog implements ModifyListener, NetworkSpeedSelectionListener
{
    /**
     * Constructs a new instance of the create Load configuration dialog
     * @param parentShell the parent shell 
     * @param repo the repository
     * @param tc the test case to create the load profile for
     */
    public CreateLoadConfigDialog(Shell parentShell, Repository repo, HTTPTestCase tc)
    { 
        super(parentShell);
        _repository = repo;
        _testcase = tc;
        // The temporary profile exists only so getEstimatedMaxUsers has a VU profile, a duration
        // configuration and one entry for the test case to estimate from.
        VUProfileStep vuProfile = new VUProfileStep();
        vuProfile.setIncreaseDuration(new Duration(1,Duration.Unit.MINUTES));
        vuProfile.setIncreasePeriod(new Duration(1,Duration.Unit.MINUTES));
        _durationConfig = new FixedDurationConfiguration();
        LoadProfile lp = new LoadProfile("createtemplp");
        lp.setVUProfile(vuProfile);
        lp.setTestDurationConfiguration(_durationConfig);
        LoadProfileEntry lpe = new LoadProfileEntry(tc);
        lp.add(lpe);
        // The estimate is held as a string because the same field later receives the raw text of
        // the users box.
        _maxUsers = Long.valueOf(lp.getEstimatedMaxUsers()).toString();
        // These values are set on the same configuration object that getLoadProfile attaches to
        // the returned profile, so they carry over to the result.
        _durationConfig.setRunUnits(0);
        _durationConfig.setRunDuration(10);
        // Fills _numIncrUsers before any widget exists, so getLoadProfile has a step value even if
        // no edit ever triggers revalidate.
        recalculate();
    }

    @Override
    protected Control createContents(Composite parent) 
    {
        Control contents = super.createContents(parent);
        // Title and message are set after super.createContents because the title area is built
        // there.
        setTitle(TextFactory.getText("CreateLoadConfigDialog.title"));
        setMessage(TextFactory.getText("CreateLoadConfigDialog.message", new Object[]{_testcase.getName(), _repository.getShortName()}), IMessageProvider.INFORMATION);
        return contents;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Control createDialogArea(Composite parent) 
    {
        Composite composite =  (Composite)super.createDialogArea(parent);
        Composite body_wrapper = new Composite(composite, SWT.NONE);
        body_wrapper.setLayout(new BorderLayout());
        _body = new Composite(body_wrapper, SWT.NONE);
        GridLayout layout = new GridLayout(1,false);
        layout.marginHeight = 20;
        layout.marginWidth = 20;
        _body.setLayout(layout);

        Composite top = new Composite(_body, SWT.NONE);
        top.setLayout(new GridLayout(1, false));
        top.setLayoutData(new GridData(SWT.FILL, GridData.VERTICAL_ALIGN_BEGINNING, true, false));
        Label label = new Label(top,SWT.NONE);
        label.setText(TextFactory.getText("CreateLoadConfigDialog.line1",new Object[]{_testcase.getName()}));
        label.setLayoutData(new GridData(SWT.FILL, GridData.VERTICAL_ALIGN_BEGINNING, true, false));
        Composite comp1 = new Composite(_body,SWT.NONE);
        comp1.setLayoutData(new GridData(SWT.FILL, GridData.VERTICAL_ALIGN_BEGINNING, true, false));
        comp1.setLayout(new GridLayout(3,false));
        Label nameLabel = new Label(comp1,SWT.NONE);
        nameLabel.setLayoutData(new GridData(SWT.BEGINNING,GridData.VERTICAL_ALIGN_BEGINNING, false,false,1,1));
        nameLabel.setText(TextFactory.getText("Name:"));
        _name = new ValidatedText(comp1,SWT.BORDER);
        _name.setLayoutData(new GridData(SWT.FILL, GridData.VERTICAL_ALIGN_BEGINNING,true, false,2,1));
        // Must run before setText, since it is what fills _configName.
        getLoadProfileName();
        _name.setText(_configName);
        // The listener is added after the initial text is set, so that text does not trigger
        // revalidate, which uses _okButton and the warning label; neither exists yet.
        _name.addModifyListener(this);
        Label nameInfo = new Label(comp1, SWT.NONE);
        nameInfo.setLayoutData(new GridData(SWT.FILL, GridData.VERTICAL_ALIGN_BEGINNING,true, false,3,1));
        nameInfo.setText("  " + TextFactory.getText("CreateLoadConfigDialog.configNameInfo"));
        
        Spacer sp1 = new Spacer(_body, 1, 5);
        sp1.setLayoutData(new GridData(SWT.BEGINNING,GridData.VERTICAL_ALIGN_BEGINNING, false,false,3,1));

        Composite comp2 = new Composite(_body,SWT.NONE);
        comp2.setLayoutData(new GridData(SWT.FILL, GridData.VERTICAL_ALIGN_BEGINNING, true, false));
        comp2.setLayout(new GridLayout(3,false));
        Label userLabel = new Label(comp2,SWT.NONE);
        userLabel.setLayoutData(new GridData(SWT.BEGINNING,GridData.VERTICAL_ALIGN_BEGINNING, false,false,1,1));
        userLabel.setText(TextFactory.getText("Maximum_Users"));
        _users = new ValidatedText(comp2,SWT.BORDER);
        _users.setLayoutData(new GridData(SWT.FILL, GridData.VERTICAL_ALIGN_BEGINNING,true, false,2,1));
        _users.setText(_maxUsers);
        // Restricting the box to positive integer characters keeps Integer.parseInt in recalculate
        // and getLoadProfile from meeting letters.
        _users.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
        _users.addModifyListener(this);
        Label userInfo = new Label(comp2, SWT.NONE);
        userInfo.setLayoutData(new GridData(SWT.FILL, GridData.VERTICAL_ALIGN_BEGINNING,true, false,3,1));
        userInfo.setText("  " + TextFactory.getText("CreateLoadConfigDialog.maxInfo"));

        //the spacer control
        Spacer sp3 = new Spacer(_body, 1, 5);
        sp3.setLayoutData(new GridData(SWT.BEGINNING,GridData.VERTICAL_ALIGN_BEGINNING, false,false,3,1));

        Composite comp4 = new Composite(_body,SWT.NONE);
        comp4.setLayoutData(new GridData(SWT.FILL, GridData.VERTICAL_ALIGN_BEGINNING, true, false));
        comp4.setLayout(new GridLayout(3,false));
        Label speedLabel = new Label(comp4,SWT.NONE);
        speedLabel.setLayoutData(new GridData(SWT.BEGINNING,GridData.VERTICAL_ALIGN_BEGINNING, false,false,1,1));
        speedLabel.setText(TextFactory.getText("Network_Speed"));
        NetworkSpeedCombo speed = new NetworkSpeedCombo(comp4);
        // The initial selection is whichever setting the manager maps to _bandwidth_BpS; later
        // changes arrive through speedSettingChanged.
        _speedSetting = NetworkSpeedSettingManager.getInstance().getSettingForValue(_bandwidth_BpS);
        speed.setSelection(_speedSetting);
        speed.addSelectionListener(this);
        Label speedInfo = new Label(comp4, SWT.NONE);
        speedInfo.setLayoutData(new GridData(SWT.FILL, GridData.VERTICAL_ALIGN_BEGINNING,true, false,3,1));
        speedInfo.setText("  " + TextFactory.getText("CreateLoadConfigDialog.networkInfo"));

        
        //the spacer control
        Spacer sp4 = new Spacer(_body, 1, 5);
        sp4.setLayoutData(new GridData(SWT.BEGINNING,GridData.VERTICAL_ALIGN_BEGINNING, false,false,3,1));

        // Starts empty and is filled by setWarning; its text changes size, hence the layout calls
        // there.
        _warningLabel = new Label(_body, SWT.NONE);
        _warningLabel.setText("");
        _warningLabel.setForeground(ColorCache.CRITICAL_TEXT);
        
        _body.layout();
        
        return composite;
    }

    @Override
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton)
    {
        if (id == IDialogConstants.OK_ID)
        {
            // The OK button is kept so setWarning can enable or disable it.
            _okButton = super.createButton(parent,id, TextFactory.getText("View_Report"), defaultButton);
            return _okButton;
        }
        return super.createButton(parent,id,label,defaultButton);
    }
    
    
    
    
    public String getTitle()
    {
        return "";
    }
    
    private void recalculate()
    {
        // Locks on the current string object, which revalidate replaces with each accepted edit.
        synchronized(_maxUsers)
        {
            int tmp = Integer.parseInt(_maxUsers);
            // The step is one tenth of the maximum, rounded up: 25 gives ceil(2.5) = 3, 10 gives
            // 1, 0 gives 0. A non-numeric value makes parseInt throw NumberFormatException.
            int inc = new Double(Math.ceil(tmp/10.0F)).intValue();
            _numIncrUsers = Integer.toString(inc);
        }
    }
    
    
    
    /**
     * Collects the names of every profile in the repository and asks NameUtils for a variant of
     * the default name that is not among them.
     */
    private void getLoadProfileName()
    {
        List setnames = new ArrayList();
        List profiles = _repository.getProfileList();
        Iterator iter = profiles.iterator();
        while (iter.hasNext())
        {
            LoadProfile profile = (LoadProfile)iter.next();
            setnames.add(profile.getName());
        }
        _configName = NameUtils.getNewItemName(LoadProfile.getDefaultName(), setnames);
    }
    
    @Override
    protected void okPressed()
    {
        // Failing input closes the dialog with CANCEL rather than leaving it open, so callers must
        // check the return code before calling getLoadProfile.
        if (!revalidate()) 
        {
            this.setReturnCode(CANCEL);
            close();
            return;
        }
        this.setReturnCode(OK);
        close();
    }

    /**
     * {@inheritDoc}
     */
    public void modifyText(ModifyEvent e) 
    {
        // Only the name and user text widgets lead to revalidation.
        if (e.getSource() == _name.getTextWidget() || e.getSource() == _users.getTextWidget())
        {
            revalidate();
        }
    }
    
    /**
     * Checks run in a fixed order and stop at the first failure: empty name, then a name equal to
     * an existing profile's, then an empty user count. Each failure sets its own warning and
     * disables OK.
     */
    private boolean revalidate()
    {
        String txt = _name.getText().trim();
        if (txt == null || txt.equals("")) 
        {
            setWarning("warning1");
            return false;
        }
        // The name is stored before the duplicate check, so a rejected duplicate still replaces
        // _configName.
        _configName = txt;
        List profiles = _repository.getProfileList();
        Iterator iter = profiles.iterator();
        while (iter.hasNext())
        {
            LoadProfile profile = (LoadProfile)iter.next();
            // The comparison uses equals, so names that differ only in case pass.
            if (profile.getName().equals(txt))
            {
                setWarning("warning2");
                return false;
            }
        }
        txt = _users.getText().trim();
        if (txt == null || txt.equals("")) 
        {
            setWarning("warning3");
            return false;
        }
        // Only on full success are the user count and the step updated, so a failed edit leaves
        // the last accepted values in place.
        _maxUsers = txt;
        recalculate();
        setWarning(null);
        return true;
    }

    private void setWarning(String warning)
    {
        // A null warning clears the label and re-enables OK; any other value is a key suffix
        // looked up as CreateLoadConfigDialog.<warning>.
        if (warning == null)
        {
            _warningLabel.setText("");
            _okButton.setEnabled(true);
            _body.layout();
        }
        else
        {
            _warningLabel.setText(TextFactory.getText("CreateLoadConfigDialog." + warning));
            _okButton.setEnabled(false);
            _body.layout();
        }
    }
    /**
     * {@inheritDoc}
     */
    public void speedSettingChanged(NetworkSpeedCombo combo, NetworkSpeedSetting setting)
    {
        // Stored only; the speed is applied when getLoadProfile builds the entry.
        _speedSetting = setting;
    }
    
    /**
     * Returns the load profile that was created by this dialog.
     * @return the load profile
     */
    public LoadProfile getLoadProfile()
    {
        // Builds a new profile rather than reusing the constructor's temporary one, using whatever
        // name, counts and speed were last accepted.
        LoadProfile profile = new LoadProfile(_configName);
        LoadProfileEntry entry = new LoadProfileEntry(_testcase);
        entry.setSpeed(_speedSetting);
        profile.add(entry);
        VUProfileStep vu = new VUProfileStep();
        vu.setIncreaseActive(true);
        // The step is used both as the starting user count and as the amount added at each
        // increase. With a maximum of 25 this gives a start of 3, additions of 3, and a cap of 25.
        int num = Integer.parseInt(_numIncrUsers);
        vu.setStartUsers(num);
        vu.setIncreaseUsers(num);
        vu.setLimitActive(true);
        // Each increase takes one minute and repeats every minute, the same as the estimate
        // profile built in the constructor.
        vu.setIncreaseDuration(new Duration(1,Duration.Unit.MINUTES));
        vu.setIncreasePeriod(new Duration(1,Duration.Unit.MINUTES));
        int max_users = Integer.parseInt(_maxUsers);
        vu.setLimitUsers(max_users);
        profile.setVUProfile(vu);
        // The shared configuration object is attached here, so it is not copied per call; the same
        // object ends up on every profile this method returns.
        profile.setTestDurationConfiguration(_durationConfig);
        return profile;
    }

    private Repository _repository;
    private ValidatedText _name;
    private ValidatedText _users;
    private HTTPTestCase _testcase;
    private String _configName;
    /**
     * Holds the user count as decimal text, either the constructor's estimate or the last accepted
     * value of the users box.
     */
    private String _maxUsers;
    /**
     * Derived from _maxUsers by recalculate; both strings must parse as int when getLoadProfile
     * runs.
     */
    private String _numIncrUsers;
    private NetworkSpeedSetting _speedSetting;
    /**
     * Used only to pick the initial network speed selection.
     */
    private int _bandwidth_BpS = 57344;    
    private Label _warningLabel;
    private FixedDurationConfiguration _durationConfig;
    private Composite _body;
    /**
     * Null until createButton runs for the OK ID; setWarning relies on it being set.
     */
    private Button _okButton;
}
