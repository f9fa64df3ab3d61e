/*
 * Shows the body of an HTTP request or response as read-only text inside the base viewer's stack
 * layout. showContent stores the selection and bumps a counter, and displays it at once if the
 * widget exists. Otherwise createContent displays it when the widget is built. clearViewer defers
 * clearing to the UI thread and gives up if newer content was shown in the meantime. setZoom
 * scales the text font relative to the parent's font and keeps ownership of the font it creates.
 */
package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * HTTP text viewer
 */
public class TextContentViewer extends TypedContentViewer {

    /*
     * @see com.dalvinia.plugin.wpicore.content.TypedContentViewer#createControl(org.eclipse.swt.widgets.Composite, com.dalvinia.plugin.wpicore.content.IContentView)
     */
    @Override
    public Control createControl(Composite parent, IContentView view) {
        // The base class builds the stack layout and calls createContent.
        Control ctrl = super.createControl(parent, view);
        // Shows the disabled message until some selection has been passed to showContent.
        setEnabled(_active_selection != null);
        return ctrl;
    }

    /**
     * Synchronized with clearViewer and its UI runnable, which also read and write
     * _active_selection and _text_viewer.
     */
    @Override
    protected synchronized Control createContent(Composite parent, IContentView view) {
        _text_viewer = ContentViewerFactory.createSourceViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);

        IBeautifyAction beautify = null;
        // A null view or a missing beautify action simply leaves the viewer without one.
        if (view != null) {
            beautify = view.getBeautifyAction();
        }

        if (beautify != null) {
            beautify.attachTo(_text_viewer);
        }

        Control c = _text_viewer.getControl();
        // Nulling _text_viewer on disposal makes showContent, setZoom and clearViewer treat the
        // widget as absent. The zoomed font, owned here, is released.
        c.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent evt) {
                _text_viewer = null;
                if (_zoomed_font != null) {
                    _zoomed_font.dispose();
                    _zoomed_font = null;
                }
            }
        });

        // Displays a selection that arrived before the widget existed.
        if (_active_selection != null) {
            displayTransaction();
        }
        return c;
    }

    /**
     * Zooms the text
     * @param zoom The zoom factor
     * @see com.dalvinia.plugin.wpicore.content.TypedContentViewer#setZoom(float)
     */
    @SuppressWarnings("boxing")
    @Override
    public void setZoom(float zoom) {
        // Does nothing before the widget is created or after it is disposed.
        if (_text_viewer == null)
            return;

        // Heights come from the parent's font, not the current one, so zoom is not cumulative.
        // With a parent height of 10 and zoom 1.5, the height is round(15.0) = 15, and applying
        // 1.5 again still gives 15.
        Font basefont = _text_viewer.getControl().getParent().getFont();
        FontData[] basefontdata = basefont.getFontData();

        StyledText textwidget = _text_viewer.getTextWidget();
        Font currentfont = textwidget.getFont();
        FontData[] data = currentfont.getFontData();
        // i % basefontdata.length reuses base entries cyclically when the current font has more
        // entries. With 3 current and 2 base entries, the indices are 0, 1, 0.
        for (int i = 0 ; i < data.length ; i++) {
            data[i].setHeight( Math.round( basefontdata[i%basefontdata.length].getHeight() * zoom ) );
        }

        Font zoomed = new Font(textwidget.getDisplay(), data);
        // The new font is set before the old one is disposed, so the widget never holds a disposed
        // font.
        textwidget.setFont(zoomed);
        // Only the zoomed font created here is owned by this viewer; the previous one is no longer in use.
        if (_zoomed_font != null) {
            _zoomed_font.dispose();
        }
        _zoomed_font = zoomed;
    }

    /*
     * @see com.dalvinia.plugin.wpicore.content.TypedContentViewer#getDisabledMessage()
     */
    @Override
    public String getDisabledMessage() {
        return TextFactory.getText("TextContentView.disabled"); //$NON-NLS-1$
    }

    /**
     * Returns true if the transaction has text content
     * @param selection
     * @return Returns true if the content applies
     */
    @Override
    public boolean isPreferred(iTransactionSelection selection) {
        // Uses the response or the request, depending on the base class's show-response flag.
        BaseMessage message = getMessage(selection);
        if (message == null)
            return false;

        String content_type = message.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
        // A message without a Content-Type is treated as text.
        if (content_type == null)
            return true;

        boolean is_text = false;
        // Case-sensitive substring tests: "text/html" and "application/json; charset=utf-8" match,
        // but "Text/HTML" does not. The last three types match only as prefixes.
        if (content_type.indexOf("text") >= 0) { //$NON-NLS-1$
            is_text = true;
        } else if (content_type.indexOf("json") >= 0) { //$NON-NLS-1$
            is_text = true;
        } else if ( content_type.startsWith("application/x-javascript") ) {  //$NON-NLS-1$
            is_text = true;
        } else if (content_type.startsWith("application/x-www-form-urlencoded")) {  //$NON-NLS-1$
            is_text = true;
        } else if (content_type.startsWith("multipart/form-data")) {  //$NON-NLS-1$
            is_text = true;
        }

        return is_text;
    }

    @Override
    public boolean isViewable(iTransactionSelection selection) {
        // Requires both a message to show and a request, which may come from the transaction.
        if ( getMessage(selection) != null && getRequestContext(selection) != null)
            return true;
        return false;
    }

    /*
     * @see com.dalvinia.plugin.wpicore.content.TypedContentViewer#showContent(com.dalvinia.plugin.wpicore.selections.iTransactionSelection)
     */
    @Override
    public void showContent(iTransactionSelection selection) {
        _active_selection = selection; //Setting this here means that we can update the display when it is visible
        // Lets a pending clear from clearViewer notice that newer content arrived after it was
        // queued.
        _show_count++;
        if (_text_viewer != null) {
        	displayTransaction();
        }
	}

    private void displayTransaction() {
        if (_active_selection != null) {
            // Displays the content part of the message, using the request as context.
            ContentViewerFactory.displayMessageIn(_text_viewer, HttpMessageFilters.CONTENT, getRequestContext(_active_selection), getMessage(_active_selection), false);
        }
    }

    private HttpRequest getRequestContext(iTransactionSelection selection) {
        // Falls back to the transaction's request. The result is null if both are absent.
        HttpRequest request = selection.getRequest();
        if (request == null) {
            HttpTransaction txn = selection.getTransaction();
            if (txn != null) {
                request = txn.getRequest();
            }
        }
        return request;
    }

    /*
     * @see com.dalvinia.plugin.wpicore.content.TypedContentViewer#createOnSelect()
     */
    @Override
    public boolean createOnSelect() {
        return true;
    }

    /*
     * @see com.dalvinia.plugin.wpicore.content.TypedContentViewer#clearViewer()
     */
    @Override
    public synchronized void clearViewer() {
        // Without a widget there is nothing to clear on the UI thread, so the selection is dropped
        // at once.
        if (_text_viewer != null) {
            // The clearing is deferred to the UI thread. The selection is also cleared there,
            // under the same lock, so it is not dropped before the widget is cleared. Nothing is
            // cleared if newer content has been shown in the meantime.
            final int show_count = _show_count;
            // Example: the count is 4 when the clear is queued, then showContent raises it to 5
            // before the runnable runs. The runnable sees 5 ≠ 4 and keeps the new content.
            _text_viewer.getControl().getDisplay().asyncExec(new Runnable() {

                @Override
                public void run() {
                    synchronized (TextContentViewer.this) {
                        if (_show_count != show_count) {
                            return;
                        }
                        _active_selection = null;
                        // The widget may have been disposed before the runnable ran.
                        if (_text_viewer != null) {
                            ContentViewerFactory.clearContent(_text_viewer);
                        }
                    }
                }
            });
        } else {
            _active_selection = null;
        }
    }

    /**
     * Null before createContent or after disposal.
     */
    public SourceViewer getSourceViewer(){
    	return _text_viewer;
    }

    /**
     * Package-private, and read and written by the anonymous listener and runnable above.
     */
    iTransactionSelection _active_selection;
    SourceViewer _text_viewer;
    Font _zoomed_font;
    int _show_count;
}
