/*
 * Renames one navigator resource as an undoable operation and can optionally rewrite references to
 * it. It also clears the resource's new flag and remembers the previous flag, so undo can restore
 * both the name and the flag.
 */
package com.peltanor.plugin.wpicore.navigator2.operations;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.util.NameManager;

import java.io.Serializable;

public class NavigatorRenameOperation extends AbstractNavigatorOperation {

    /**
     * Overwritten by the adjusted name on each forward run, so a later redo starts from the name
     * that was actually applied.
     */
    private String _new_name;
    private String _old_name;
    private boolean _rewrite_references;

    public NavigatorRenameOperation(String new_name, NavigatorResource selection, boolean rewrite_references) {
        super(TextFactory.getTranslatableText("Rename_X", new Serializable[0]),
                new NavigatorSelection(selection));
        _new_name = new_name;
        _old_name = selection.getName();
        _rewrite_references = rewrite_references;
    }

    private void renameResource(NavigatorResource resource, String new_name) {
        resource.setName(new_name, _rewrite_references);
        EditorManager.getInstance().updateEditorName(resource, new_name);
        // refreshNow updates the view at once, unlike the refreshSoon used by the paste and delete
        // operations.
        RefreshManager.getInstance().refreshNow();
    }

    @Override
    protected void doToResource(NavigatorResource resource) {
        // The requested name is adjusted against the resource's related names, and the adjusted
        // result is what gets applied.
        _new_name = NameManager.synthesizeName(_new_name, resource.getRelatedNames());
        renameResource(resource, _new_name);
        if (resource.getMetadata() != null) {
            // One field is enough to hold the flag, because the constructor always builds a
            // single-resource selection.
            _was_new = resource.getMetadata().isNew();
            resource.getMetadata().setNew(false);
        }
    }

    @Override
    protected void undoToResource(NavigatorResource resource) {
        renameResource(resource, _old_name);
        if (resource.getMetadata() != null) {
            resource.getMetadata().setNew(_was_new);
        }
    }
    private boolean _was_new = false;
}
