package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.iNamed;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.TreePathPropertyColumn;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.graphics.Image;

/** TreeElement/Column implementation for displaying the names of testcase elements. The title is acquired from the
 * {@link HTTPTestCase} ancestor in the tree path, passing along the supplied WebPage or Transaction. Element type
 * aware in so much as it sets the image for Transaction and WebPage objects via TransactionImageClassifier, and a
 * predefined Image for pending transactions, testcases and repositories */

 public
 class TestcaseElementTitleColumn
         extends TreePathPropertyColumn<String>
 {
     public static final String     PROPERTY_TITLE = "Title";

     public
     class TestcaseElementLabelProvider
             extends TreePathPropertyColumn<String>.TreePathPropertyCellLabelProvider
     {
         protected Image getImage(Object element, String property)
         { return TestcaseElementTitleColumn.getImageFor(element); }
     }

     protected TestcaseElementTitleColumn()
     { super(TextFactory.getText(PROPERTY_TITLE), String.class, PROPERTY_TITLE);
       // Weight 1 with a minimum width of 300 pixels.
       _layout_data = new ColumnWeightData(1, 300);
       }

     protected CellLabelProvider getLabelProvider(ColumnViewer viewer)
     { return new TestcaseElementLabelProvider(); }

     /** returns the user specified title for the specified object */
     protected String getProperty(TreePath parentpath, Object element)
     { HTTPTestCase testcase = getTestcase(parentpath);
       if ( testcase!=null )
       { synchronized (testcase.getModificationLock())
         { if ( element instanceof HttpTransaction )
               return testcase.getTitle((HttpTransaction) element);
           else if ( element instanceof WebPage )
               return testcase.getTitle((WebPage) element); } }
       // no testcase in the path or not a page/transaction: fall back to the element's own name
       return getProperty(element); }

     /**
      * Fallback order is the iNamed name, then the pending transaction title, then toString; a
      * null element is not accepted.
      */
     protected String getProperty(Object element)
     { if ( element instanceof iNamed )
           return ((iNamed) element).getName();
       if ( element instanceof PendingTransactionElement )
           return ((PendingTransactionElement) element).getTitle();
       return element.toString(); }

     /**
      * Searches from the last segment backwards, so the testcase closest to the element wins; a
      * null path or a path with no testcase gives null.
      */
     public static
     HTTPTestCase getTestcase(TreePath path)
     { if ( path!=null )
       { for (int seg=path.getSegmentCount()-1; seg>=0; seg--)
         { Object obj = path.getSegment(seg);
           if ( obj instanceof HTTPTestCase )
               return (HTTPTestCase) obj; } }
       return null; }

     /** returns a cached image for the specified object, which should be an HttpTransaction, WebPage,
      * PendingTransactionElement, HTTPTestCase or Repository. null otherwise. */
     public static
     Image getImageFor(Object element)
     { if ( element instanceof HttpTransaction )
           return TransactionImageClassifier.getImage((HttpTransaction) element);
       else if ( element instanceof WebPage )
       { WebPage page = (WebPage) element; HttpTransaction txn;
         // Only the page transaction lookup holds the page's lock; the image lookup runs after it
         // is released.
         synchronized (page.getModificationLock())
         { txn = page.getPageTransaction(); }
         return TransactionImageClassifier.getImage(txn); }
       // Other types map to fixed image paths in WPImageCache; any unmatched type gets no image.
       String imagename = null;
       if ( element instanceof PendingTransactionElement )
         imagename = "hour_glass.gif";
       else if ( element instanceof HTTPTestCase )
         imagename = "16x16/testcase.png";
       else if ( element instanceof Repository )
         imagename = "16x16/project.png";
       if ( imagename==null )
           return null;
       return WPImageCache.getInstance().getImage(imagename); }

 }
