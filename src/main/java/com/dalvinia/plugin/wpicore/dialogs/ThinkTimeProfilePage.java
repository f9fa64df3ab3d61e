/*
 * Edits the per-page think-time delays of an HTTP test case as plain text, one duration per child
 * page. load writes each page's delay as an elapsed-time string on its own line; the user edits
 * the text; validate dry-runs parse to get an error message; okPressed parses again and store
 * writes the values back to the pages in order. The "Revert" button simply calls load again,
 * discarding the text edits.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ThinkTimeProfilePage extends Composite {

    /** tokenized view of the think time profile model state */
    final Text _text_data;
    
    /** real think time profile model */
    final HTTPTestCase _testcase;
    
    /**
     * Builds the label, the scrolling multi-line text area and the revert button, then fills the
     * text straight from the model.
     */
    public ThinkTimeProfilePage(Composite parent, HTTPTestCase testcase) {
        super(parent, SWT.NONE);
        _testcase = testcase;
        setLayout(new GridLayout(1, false));
        Label lbl = new Label(this, SWT.NONE);
        lbl.setText(TextFactory.getText("ThinkTimeProfilePage.description"));
        
        _text_data = new Text(this, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.BORDER);
        _text_data.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        // 'reset' control composite
        Composite btns = new Composite(this, SWT.NONE);
        btns.setLayout(new GridLayout(2, false));
        Button restore = new Button(this, SWT.NONE);
        restore.setText(TextFactory.getText("Revert"));
        restore.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                load();
            }
        });
        
        load();
    }
    
    /** update data view from model */
    private void load() {
        // Joins with newlines only between entries, so three pages give three lines with no
        // trailing newline, and a test case with no pages gives an empty text.
        Enumeration children = _testcase.getChildren();
        String result = "";
        while(children.hasMoreElements()) {
            result = result + DateUtil.toElapsedTimeString(((WebPage) children.nextElement()).getTimeDelay(), 0);
            if(children.hasMoreElements()) {
                result = result + "\n";
            }
        }
        _text_data.setText(result);
    }
    
    /** get validation error message, or null if data is valid  */
    public String validate() {
        // Runs the full parse but keeps no result; only the error message matters here, and null
        // means the text is acceptable.
        try {
            parse();
            return null;
        }
        catch(NumberFormatException exception) {
            return exception.getMessage();
        }
    }
    
    /** parse the data in the view */
    private List<Long> parse() throws NumberFormatException {
        String data = _text_data.getText();
        String last_token = "";
        final List<Long> result = new ArrayList<Long>();
        // The default StringTokenizer splits on any whitespace, so durations can be separated by
        // spaces or tabs as well as newlines, and blank lines are skipped.
        StringTokenizer tokenizer = new StringTokenizer(data);
        try {
            while(tokenizer.hasMoreTokens()) {
                last_token = tokenizer.nextToken();
                result.add(DateUtil.parseDurationString(last_token));
            }
        } catch(NumberFormatException e) {
            // Replaces the parser's message with a localized one naming the token that failed,
            // which was recorded just before the parse attempt.
            throw new NumberFormatException(
                    TextFactory.getText("ThinkTimeProfilePage.unable_to_parse_time", 
                            new Object[]{last_token}));
        }
        
        return result;
    }
    

    /** store the specified profile in the model */
    private void store(List<Long> profile) {
        Enumeration children = _testcase.getChildren();
        Iterator<Long> values = profile.iterator();
        // Pairs values with pages in order and stops at the shorter list. For example, two values
        // and three pages set the first two pages and leave the third page's delay unchanged;
        // extra values are ignored.
        while(values.hasNext() && children.hasMoreElements()) {
            ((WebPage) children.nextElement()).setTimeDelay(values.next());
        }
    }
    
    /** store the current data in the model */
    public void okPressed() {
    	// Parses without calling validate first, so bad text makes this throw
    	// NumberFormatException and nothing is stored.
    	store(parse());
    }

}
