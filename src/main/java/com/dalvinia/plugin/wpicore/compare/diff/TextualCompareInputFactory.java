/*
 * Base for factories that compare one side of a transaction, request or response, as text.
 * Subclasses turn a request/response pair into an IMessageElement. This class supplies the image,
 * a localized label, the compare configuration and the editor input. The editor input looks up, in
 * the ancestor and right test cases, the transaction whose id matches the left selection's, so
 * transactions are paired by id.
 */
package com.dalvinia.plugin.wpicore.compare.diff;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.compare.CompareInputFactory;
import com.dalvinia.plugin.wpicore.compare.view.TransactionCompareConfig;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.swt.graphics.Image;

abstract class TextualCompareInputFactory extends CompareInputFactory
    {

    public TextualCompareInputFactory(boolean userequest, String image, String text_suffix)
        {
        super(userequest);
        _image_name = image;
        // The label key combines side and suffix; for example, request side with suffix "Content"
        // gives the key "Request_Content".
        _item_text = TextFactory.getText(
            (userequest?"Request_":"Response_")+text_suffix);
        }

    public IMessageElement createInputElement(HttpTransaction txn, TransactionCompareInput input)
        {
        // A null transaction, like a null selection below, yields no element.
        if (txn == null) return null;
        return createInputElement(txn.getRequest(),txn.getResponse(),input);
        }
    public IMessageElement createInputElement(iTransactionSelection selection, 
        TransactionCompareInput input)
        {
        if (selection == null) return null;
        return createInputElement(selection.getRequest(),selection.getResponse(),input);
        }
    public abstract IMessageElement createInputElement(HttpRequest req, HttpResponse res,
        TransactionCompareInput input);
    
    @Override
    public Image getImage()
        {
        return WPImageCache.getInstance().getImage(_image_name);
        }

    @Override
    public String getItemText()
        {
        return _item_text;
        }

    @Override
    public CompareConfiguration createCompareConfiguration()
        {
        return new TransactionCompareConfig();
        }

    private static HttpTransaction findComparableTransaction(
        iTransactionSelection selection, HTTPTestCase testcase)
        {
        // A missing test case, or an id lookup that throws IllegalArgumentException, yields null,
        // meaning there is no comparable transaction.
        if (testcase == null) return null;
        try 
            {
            return testcase.findTransactionById(selection.getTransaction().getTransactionId());
            }
        catch (IllegalArgumentException iae)
            {
            return null;
            }
        }

    @Override
    public boolean canCompare(
        iTransactionSelection source, 
        HTTPTestCase target)
        {
        // Comparison is offered only when the target holds a transaction with the same id as the
        // source selection.
        if (findComparableTransaction(source,target) != null)
            return true;
        
        return false;
        }

    @Override
    public CompareEditorInput createEmbeddedEditorInput(CompareConfiguration cc, 
        ErrorSelection selection)
        {
        // Error selections get no embedded editor input; this always returns null.
        return null;
        }

    @Override
    public CompareEditorInput createEditorInput(CompareConfiguration cc, HTTPTestCase ancestor, 
        iTransactionSelection left, HTTPTestCase right)
        {
        // The ancestor and right transactions are both looked up by the left selection's id, and
        // either is null when not found.
        return new TransactionCompareInput(cc, this,
            findComparableTransaction(left,ancestor),
            left,
            findComparableTransaction(left,right));
        }

    private final String _image_name;
    private final String _item_text;
    }
