/*
 * Document provider for field element editor inputs. It builds a new Document from the input's
 * document content and pairs it with an empty annotation model. Inputs of any other type get a
 * null document. Saving always throws the adapter's "Not supported" exception.
 */
package com.dalvinia.plugin.wpicore.compare.document;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.texteditor.AbstractDocumentProvider;

public class FieldDocumentProvider
extends AbstractDocumentProvider
{
    @Override
    protected IAnnotationModel createAnnotationModel(Object element) throws CoreException
    {
        return new AnnotationModel();
    }

    @Override
    protected IDocument createDocument( Object element )
    throws CoreException
    {
        if(element instanceof FieldElementInput){
            return new Document(((FieldElementInput)element).getDocumentContent());
        }
        return null;
    }

    @Override
    protected void doSaveDocument( IProgressMonitor monitor,
                                   Object element,
                                   IDocument document,
                                   boolean overwrite)
    throws CoreException
    {
        // Throws the same exception as the adapter's flushDocument, so both save paths fail the
        // same way.
        throw FieldElementDocumentAdapter.createSaveException();
    }
    @Override
    protected IRunnableContext getOperationRunner( IProgressMonitor monitor )
    {
        return null;
    }
}
