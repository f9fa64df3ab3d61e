/*
 * Callbacks a field viewer's client implements: the open, selection and show-in-editor events each
 * carry the selection with its repository and test case, and displayComplete takes no arguments.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.viewers.StructuredSelection;

public interface FieldViewerListener {
    void onOpen(StructuredSelection selected, Repository repository, HTTPTestCase test);
    void onSelection(StructuredSelection selected, Repository repository, HTTPTestCase test );
    void onShowInEditor(StructuredSelection selected, Repository repository, HTTPTestCase test);
    void displayComplete();
}
