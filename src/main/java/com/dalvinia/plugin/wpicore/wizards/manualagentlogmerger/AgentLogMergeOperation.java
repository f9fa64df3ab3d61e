package com.dalvinia.plugin.wpicore.wizards.manualagentlogmerger;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.operations.AbstractMultipleOperation;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * Wrapper implementation for the AgentLogMergeOperation.  
 * This exists solely so that the user gets the undo text they deserve.  If its a single file
 * its server name is used.  If there's more than one file, they're lumped
 * together.
 */
public class AgentLogMergeOperation extends AbstractMultipleOperation {

    public AgentLogMergeOperation(Collection<IUndoableOperation> ops) {
        // summarize and getMerges are static because they must run before the super constructor
        // call.
        super(TextFactory.getText("AgentLogMergeOperation.label", new Object[] { summarize(getMerges(ops))}), ops);
    }

    private static String summarize(Collection<AgentLogMergeOperationImplementation> merges) {
        // With one merge the label shows its server name; with any other count, including zero, it
        // shows the number of files.
        if (merges.size() == 1) {
            return merges.iterator().next().getServerName();
        }
        else {
            return TextFactory.getText("X_files", new Object[] { new Integer(merges.size()) });
        }
    }

    private static ArrayList<AgentLogMergeOperationImplementation> getMerges(Collection<IUndoableOperation> ops) {
        ArrayList<AgentLogMergeOperationImplementation> result = new ArrayList<AgentLogMergeOperationImplementation>();
        for (IUndoableOperation op : ops) {
            // Other operation types are left out of the label only; the full ops collection still
            // goes to super.
            if (op instanceof AgentLogMergeOperationImplementation) {
                result.add((AgentLogMergeOperationImplementation) op);
            }
        }
        return result;
    }
}
