package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.plugin.wpicore.resource.HttpMessageStorage;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.swt.CenterLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Derivable
 */
public abstract class TypedContentViewer {

    /**
     * Creates the control
     * @param parent
     * @param view
     * @return Returns the control
     */
    public Control createControl(Composite parent, IContentView view){
        // The body stacks the message panel and the content. setEnabled picks which one is on top.
        // Until it is called, neither is on top.
        _body = new Composite(parent, SWT.NONE);
        _layout = new StackLayout();
        _body.setLayout(_layout);

        _body.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent evt) {
                handleViewerDisposed();
            }
        });

        _message_panel = new Composite(_body, SWT.NONE);
        CenterLayout layout = new CenterLayout();
        layout.setUseFullWidth(true);
        _message_panel.setLayout(layout);
        _message = new Label(_message_panel, SWT.CENTER);
        _message.setText(getDisabledMessage());

        // The content is created last, as a child of the body, so it joins the stack. Subclasses
        // may read state set before this call.
        _content = createContent(_body, view);
        return _body;
    }

    /**
     * Called when the viewer is disposed.  The content is automatically disposed, you need to clear any local references
     */
    void handleViewerDisposed() {
        // Nulling the layout makes setEnabled a no-op after disposal.
        _body = null;
        _layout = null;
        _message_panel = null;
        _content = null;
        _message = null;
    }

    /**
     * Enables the content viewer
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        if (_layout == null)
            return;

        if (enabled) {
            _layout.topControl = _content;
        } else {
            // The message is re-read on each disable, so a subclass may return a different text
            // each time.
            _message.setText(getDisabledMessage());
            _layout.topControl = _message_panel;
        }
        _body.layout();
    }

    /**
     * Sets whether the viewer should display response
     *
     * @param show
     */
    public void setShowResponse(boolean show) {
        _show_response = show;
    }

    /**
     * Notifies viewer it is selected (visible)
     */
    public void setSelected(boolean selected) {}

    /**
     * Clears the viewer
     */
    public abstract void clearViewer();

    /**
     * Zooms in on the displayed content
     * @param zoom The zoom factor
     */
    public void setZoom(float zoom) {};

    /**
     * Exports the content to a file
     * @param shell
     * @param selection
     */
    protected void exportContent(Shell shell, iTransactionSelection selection) {
        // The file name always comes from the request URL, even when the response is exported. The
        // request and its request line must not be null.
        ContentExportAction.export(shell, new HttpMessageStorage(selection.getRequest().getRequestLine().getUrl(), HttpMessageFilters.CONTENT, getMessage(selection)));
    }

    /**
     * Creates content to be displayed in the viewer
     * @param parent
     * @param view
     * @return Returns the content viewer component
     */
    protected abstract Control createContent(Composite parent, IContentView view);

    /**
     * Indicates whether the viewer should be created when the transction is selected
     *
     * <p>By default, viewers are created on first access.  Viewers returning true are created immedately
     * @return Returns true if the viewer should be created when the transaction is selected
     */
    public boolean createOnSelect() {
        return false;
    }

    /**
     * Gets the message to use when disabled
     * @return Returns the disabled message
     */
    public String getDisabledMessage() {
        return TextFactory.getText("ContentViewer.disabled"); //$NON-NLS-1$
    }

    /**
     * Returns true if this content viewer is preferred
     * @param selection
     * @return Returns true if this content view is preferred for <code>selection</code>
     */
    public abstract boolean isPreferred(iTransactionSelection selection);

    /**
     * Returns true if the content view can display <code>selection</code>
     * @param selection
     * @return Returns true if <code>selection</code> is viewable
     */
    public abstract boolean isViewable(iTransactionSelection selection);

    /**
     * Sets the selection that should be shown
     * @param selection
     */
    public abstract void showContent(iTransactionSelection selection);

    /**
     * Gets the target HTTP message for display
     * @param selection
     * @return Returns the HTTP message
     */
    protected BaseMessage getMessage(iTransactionSelection selection) {
        // A null selection yields null, and callers treat that as nothing to show.
        if (selection == null)
            return null;
        // Shows the response by default. setShowResponse(false) switches to the request.
        if (_show_response) {
            return selection.getResponse();
        }
        return selection.getRequest();
    }

    protected boolean _show_response = true;
    private StackLayout _layout;
    private Label _message;
    private Composite _body;
    private Composite _message_panel;
    private Control _content;
}
