/*
 * Builds a remote control panel of labelled toolbar groups for recording, replay, real browser
 * replay and load testing. createPartControl makes one ActionContributionItemFactory, sets it to
 * force text on its items, and attaches it to the workbench window's selection service; every
 * section wraps its actions through this factory. Each section adds a Group to the one-column
 * grid, fills the group with a toolbar created by a ToolBarManager, and stores that toolbar in
 * _toolbar. The sections appear top to bottom in the order they are called.
 */
package com.dalvinia.plugin.wpicore.view.remote_control;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.actions.NewRecordingAction;
import com.dalvinia.plugin.wpicore.playback.actions.PauseBrowserReplayAction;
import com.dalvinia.plugin.wpicore.playback.actions.PauseReplayAction;
import com.dalvinia.plugin.wpicore.playback.actions.PlayAction;
import com.dalvinia.plugin.wpicore.playback.actions.PlayBrowserAction;
import com.dalvinia.plugin.wpicore.playback.actions.PlayModes;
import com.dalvinia.plugin.wpicore.playback.actions.RewindReplayAction;
import com.dalvinia.plugin.wpicore.playback.actions.StartLoadTestAction;
import com.dalvinia.plugin.wpicore.playback.actions.StopBrowserReplayAction;
import com.dalvinia.plugin.wpicore.playback.actions.StopLoadtestAction;
import com.dalvinia.plugin.wpicore.playback.actions.StopRecordingAction;
import com.dalvinia.plugin.wpicore.playback.actions.StopReplayAction;
import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.part.ViewPart;

public class RemoteControlView extends ViewPart
{
    /**
     * Each section builder reassigns this field, so after createPartControl it holds the toolbar
     * of the last section built, the Load Test one; setFocus depends on that.
     */
    private ToolBar _toolbar;
    public static final String ID = "com.dalvinia.plugin.wpicore.view.remote_control.RemoteControlView";


    public void createPartControl(Composite parent)
    {
        // The attachment is handed to the factory, so every wrapped action shares this one link to
        // the window's selection service.
        SelectionAttachment selection = SelectionAttachment.attachedTo(getSite().getWorkbenchWindow().getSelectionService());

        ActionContributionItemFactory factory = new ActionContributionItemFactory();
        // MODE_FORCE_TEXT makes the contribution items show their text even when the action also
        // has an image.
        factory.setMode(ActionContributionItem.MODE_FORCE_TEXT);
        factory.setSelectionAttachment(selection);


        // One column with unequal column widths, so each group sits in its own row.
        parent.setLayout(new GridLayout(1, false));


        // The order of these calls sets both the row order and which toolbar ends up in _toolbar.
        createRecordingSection(parent, factory);
        createReplaySection(parent, factory);
        createRealBrowserReplaySection(parent, factory);
        createLoadTestSection(parent, factory);

    }

    private void createReplaySection(Composite parent, ActionContributionItemFactory factory)
    {
        Group replay_controls = new Group(parent, SWT.NONE);
        replay_controls.setText("Replay");
        // Fill horizontally and take extra width, but keep the natural height so the groups do not
        // stretch vertically.
        replay_controls.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        replay_controls.setLayout(new FillLayout());


        ToolBarManager manager = new ToolBarManager();
        // These five PlayAction items differ only in the PlayModes value each one is given.
        manager.add(factory.wrap(new PlayAction(24, PlayModes.playWithLimitedThinkTime())));
        manager.add(factory.wrap(new PlayAction(24, PlayModes.playWithoutThinkTime())));
        manager.add(factory.wrap(new PlayAction(24, PlayModes.playNextPage())));
        manager.add(factory.wrap(new PlayAction(24, PlayModes.playNextTransaction())));
        manager.add(factory.wrap(new PlayAction(24, PlayModes.playWithRecordedThinkTime())));
        manager.add(factory.wrap(new PauseReplayAction(24)));
        manager.add(factory.wrap(new StopReplayAction(24)));
        manager.add(factory.wrap(new RewindReplayAction(24)));
        // The control is created only after all items are added, so every action above appears in
        // this toolbar.
        _toolbar = manager.createControl(replay_controls);
    }

    private void createRealBrowserReplaySection(Composite parent, ActionContributionItemFactory factory)
    {
        Group replay_controls = new Group(parent, SWT.NONE);
        replay_controls.setText("Real Browser Replays");
        replay_controls.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        replay_controls.setLayout(new FillLayout());


        ToolBarManager manager = new ToolBarManager();
        manager.add(factory.wrap(new PlayBrowserAction(PlayModes.playWithLimitedThinkTime())));
        manager.add(factory.wrap(new PlayBrowserAction(PlayModes.playNextPage())));
        manager.add(factory.wrap(new PauseBrowserReplayAction()));
        manager.add(factory.wrap(new StopBrowserReplayAction()));

        
        _toolbar = manager.createControl(replay_controls);
    }


    private void createRecordingSection(Composite parent, ActionContributionItemFactory factory)
    {
        Group recording_controls = new Group(parent, SWT.NONE);
        recording_controls.setText("Recording");
        recording_controls.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        recording_controls.setLayout(new FillLayout());


        ToolBarManager manager = new ToolBarManager();
        NewRecordingAction new_recording = new NewRecordingAction(24, true);
        // The action's text is replaced with a localized label looked up by key, and the
        // forced-text mode then displays it.
        new_recording.setText(TextFactory.getText("Record_HTTP"));
        manager.add(factory.wrap(new_recording));
        manager.add(factory.wrap(new StopRecordingAction()));
        _toolbar = manager.createControl(recording_controls);
    }

    private void createLoadTestSection(Composite parent, ActionContributionItemFactory factory)
    {
        // The Load Test group reuses the name recording_controls, but it is a separate Group in
        // its own grid row.
        Group recording_controls = new Group(parent, SWT.NONE);
        recording_controls.setText("Load Test");
        recording_controls.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        recording_controls.setLayout(new FillLayout());


        ToolBarManager manager = new ToolBarManager();
        manager.add(factory.wrap(new StartLoadTestAction(24)));
        manager.add(factory.wrap(new StopLoadtestAction()));
        // This last assignment is the one setFocus uses.
        _toolbar = manager.createControl(recording_controls);

    }

    @Override
    public void setFocus()
    {
        // Focus goes to the Load Test toolbar, the last one assigned.
        _toolbar.setFocus();
    }
}
