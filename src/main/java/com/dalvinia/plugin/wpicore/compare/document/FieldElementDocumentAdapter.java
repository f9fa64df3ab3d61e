/*
 * Shared document adapter that turns map field elements into FieldElementInput keys and remembers
 * the provider each connected key came from. refreshOpenDocuments uses that map to reset every
 * connected document through its provider. Flushing is refused with a "Not supported" error.
 */
package com.dalvinia.plugin.wpicore.compare.document;

import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.compare.diff.FieldMapElement;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.compare.SharedDocumentAdapter;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class FieldElementDocumentAdapter
extends SharedDocumentAdapter
{
    @Override
    public void connect(IDocumentProvider provider, IEditorInput documentKey) throws CoreException
    {
        super.connect(provider, documentKey);
        // Recorded only after super.connect returns, so a connect that throws leaves no entry.
        // Connecting an equal key again replaces the stored provider.
        _providers.put(documentKey, provider);
    }

    @Override
    public void disconnect(IDocumentProvider provider, IEditorInput documentKey)
    {
        _providers.remove(documentKey);
        super.disconnect(provider, documentKey);
    }

    @Override
    public IEditorInput getDocumentKey(Object element)
    {
        // A new key on each call still works, because FieldElementInput equality goes by element
        // identity. Connect, disconnect and the provider map therefore line up for the same field.
        if(element instanceof FieldMapElement.FieldElement){
            return new FieldElementInput((FieldMapElement.FieldElement)element);
        }
        return super.getDocumentKey(element);
    }

    @Override
    public void flushDocument(IDocumentProvider provider, IEditorInput documentKey, IDocument document, boolean overwrite) throws CoreException
    {
        throw createSaveException();
    }

    /**
     * Also used by FieldDocumentProvider, so every save attempt reports the same error status.
     */
    public static CoreException createSaveException()
    {
        return new CoreException(new Status(IStatus.ERROR, "com.dalvinia.wpicore", "Not supported"));
    }

    public void refreshOpenDocuments()
    {
        // A reset that fails is logged to the plugin log, and the loop goes on to the remaining
        // documents.
        for(Map.Entry<?, IDocumentProvider> me : _providers.entrySet()){
            try {
                me.getValue().resetDocument(me.getKey());
            }
            catch (CoreException ce) {
                WpiCore.getDefault().getLog().log(ce.getStatus());
            }
        }
    }

    private final Map<IEditorInput,IDocumentProvider> _providers = new HashMap<IEditorInput,IDocumentProvider>();
}
