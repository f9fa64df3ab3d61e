/*
 * Shows a block of text on a wizard page, either as a toolkit Form holding a FormText or as a
 * wrapping Label. The choice depends on whether a toolkit creator was supplied. Text, height hint,
 * heading and the tag and URL flags are kept in fields, so they can be set before the control
 * exists and are applied when createControl builds it. Setters called after that also update the
 * live control. configureText fills title, message, description, text and height from localization
 * keys that share one prefix.
 */
package com.dalvinia.plugin.wpicore.wizards;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Wizard page showing a chunk of arbitrary text.
 */

public class PlainTextWizardPage extends WpiWizardPage
{
    /**
     * A null toolkit_creator selects the plain Label path and makes the tag-parsing and
     * URL-expansion setters throw.
     */
    public PlainTextWizardPage(String name, FormToolkitCreator toolkit_creator)
    {
        super(name);
        _toolkit_creator = toolkit_creator;
    }

    /**
     * The text is always stored for later control creation; a live FormText re-renders it with the
     * current tag and URL flags.
     */
    public void setWizardText(String text)
    {
        _wizard_text = text;
        if (_text instanceof FormText)
            ((FormText)_text).setText(text, _parse_wizard_tags, _expand_urls);
        else if (_text instanceof Label)
            ((Label)_text).setText(text);
    }

    /**
     * Only layout data made by createTextWrapData is a TableWrapData, so the hint reaches the live
     * control only then; otherwise it waits for the next control creation.
     */
    public void suggestTextHeight(int height)
    {
        _suggested_height = height;
        if (_text == null)
            return;
        Object data = _text.getLayoutData();
        if (data instanceof TableWrapData)
        {
            ((TableWrapData)data).heightHint = height;
            _text.getParent().layout();
        }
    }

    public boolean getExpandWizardTextURLs()
    {
        return _expand_urls;
    }
    /**
     * The flag only takes effect on the next FormText setText call, so existing text is not
     * re-rendered.
     */
    public void setExpandWizardTextURLs(boolean expand)
    {
        if (expand && (_toolkit_creator == null))
        {
            throw new IllegalStateException("URL Expansion only enabled for toolkit controls");
        }
        _expand_urls = expand;
    }

    public boolean getParseWizardTextTags()
    {
        return _parse_wizard_tags;
    }
    public void setParseWizardTextTags(boolean parse)
    {
        if (parse && (_toolkit_creator == null))
        {
            throw new IllegalStateException("Tag Parsing only enabled for toolkit controls");
        }
        _parse_wizard_tags = parse;
    }

    /**
     * Use localization keys to configure title, etc from prefix, e.g.
     * <code>&lt;prefix>.title</code>
     */
    public final void configureText(String prefix)
    {
        configureText(prefix, null, null, null, null);
    }

    /**
     * For prefix "p" the keys read are "p.title", "p.message", "p.description", "p.wiz_text" and
     * "p.wiz_text_height". A height text of "300" suggests 300; a non-numeric text is logged and
     * the previous height (200 by default) stays.
     */
    public void configureText(String prefix, Object[] title_params, Object[] description_params,
                              Object[] message_params, Object[] wiz_text_params)
    {
        setTitle(TextFactory.getText(prefix + ".title", title_params));
        restoreMessage(prefix, message_params);
        setDescription(TextFactory.getText(prefix + ".description", description_params));
        setWizardText(TextFactory.getText(prefix + ".wiz_text", wiz_text_params));
        String height = TextFactory.getText(prefix + ".wiz_text_height");
        try
        {
            suggestTextHeight(Integer.parseInt(height));
        }
        catch (NumberFormatException nfe)
        {
            Debug.log.out("Height suggestion for page " + getName() + " invalid: " + height);
        }
    }

    public void configureText(String prefix, Object[] title_params, Object[] description_params,
                              Object[] message_params, Object[] form_heading_params, Object[] wiz_text_params)
    {
        // Dispatches to the possibly overridden five-argument form, so subclasses configure their
        // own text too.
        configureText(prefix, title_params, description_params, message_params, wiz_text_params);
        setFormHeading(TextFactory.getText(prefix + ".form_heading", form_heading_params));
    }

    /**
     * A missing ".message" key clears the message with null instead of showing the key lookup
     * result.
     */
    public void restoreMessage(String prefix, Object[] message_params)
    {
        String msg;
        String message_key = prefix + ".message";
        if (TextFactory.isTextExists(message_key))
            msg = TextFactory.getText(message_key, message_params);
        else
            msg = null;
        setMessage(msg);
    }

    protected TableWrapData createTextWrapData(Control c, int height)
    {
        // Grabs spare width and fills vertically; the maxWidth cap of 450 pixels makes long text
        // wrap.
        TableWrapData hint = new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL);
        hint.heightHint = height;
        hint.maxWidth = DEFAULT_DIALOG_TEXT_BLOCK_WIDTH_CONSTRAINT;
        c.setLayoutData(hint);
        return hint;
    }

    /**
     * Needs a non-null toolkit creator, which createPrimaryControl ensures. The heading and text
     * used are whatever was stored before this call.
     */
    protected Form createToolkitControl(Composite parent)
    {
        FormToolkit toolkit = _toolkit_creator.getToolkit();
        toolkit.setBackground(parent.getBackground());

        Form form = toolkit.createForm(parent);
        if (_form_heading != null)
            form.setText(_form_heading);

        Composite body = form.getBody();
        TableWrapLayout layout = new TableWrapLayout();
        body.setLayout(layout);

        // The FormText is kept in _text so later setWizardText and suggestTextHeight calls update
        // it.
        FormText ft = toolkit.createFormText(body, false);
        ft.setText(_wizard_text, _parse_wizard_tags, _expand_urls);
        _text = ft;

        createTextWrapData(_text, _suggested_height);

        return form;
    }

    /**
     * The heading is stored for createToolkitControl and is also pushed to the page control when
     * that control is a Form.
     */
    public void setFormHeading(String heading)
    {
        _form_heading = heading;
        Control ctrl = getControl();
        if (ctrl instanceof Form)
            ((Form)ctrl).setText(heading);
    }

    protected Control createPlainControl(Composite parent)
    {
        Label l = new Label(parent, SWT.WRAP | SWT.LEFT);
        l.setText(_wizard_text);
        _text = l;
        return _text;
    }

    public Control createPrimaryControl(Composite parent)
    {
        return (_toolkit_creator != null) ? createToolkitControl(parent) :
                createPlainControl(parent);
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void createControl(Composite parent)
    {
        // The primary control sits inside its own one-column wrapper, which fills both ways and
        // becomes the page control.
        parent = new Composite(parent, SWT.NONE);
        parent.setLayout(new GridLayout(1, false));

        Control ctrl = createPrimaryControl(parent);
        ctrl.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        setControl(parent);
    }

    @Override
    public void dispose()
    {
        // With _text null, setWizardText and suggestTextHeight only store values and touch no
        // disposed widget.
        _text = null;
        super.dispose();
    }

    protected final FormToolkitCreator _toolkit_creator;
    protected Control _text;
    private String _wizard_text;
    private String _form_heading = null;
    private boolean _expand_urls = false;
    private boolean _parse_wizard_tags = false;
    /**
     * Default height hint, in pixels, used when the control is created.
     */
    protected int _suggested_height = 200;

    /**
     * Wizard text block width in pixels
     */
    public static final int DEFAULT_DIALOG_TEXT_BLOCK_WIDTH_CONSTRAINT = 450;
}
