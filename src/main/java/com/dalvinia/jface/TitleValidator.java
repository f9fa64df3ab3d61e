/*
 * Checks titles typed in cell editors and input dialogs. Both entry points trim the input and
 * return an error text, or null when the title is valid. The base check rejects blank titles. The
 * testcase factory also rejects a title already used by a different testcase in the repository.
 */
package com.dalvinia.jface;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.ICellEditorValidator;

/**
 * Validates design and testcase titles.
 */
public class TitleValidator implements ICellEditorValidator, IInputValidator
{
    public String isValid(Object value)
    {
        // The value is cast to String, so a non-string value throws ClassCastException.
        return validate( ((String)value).trim() );
    }

    public String isValid(String newText)
    {
        return validate(newText.trim());
    }

    /**
     * Input arrives already trimmed, so "  " is treated as empty and rejected.
     */
    protected String validate(String input)
    {
        if (input.length() == 0 )
            return TextFactory.getText("TitleValidator.noblank"); //$NON-NLS-1$
        return null;
    }

    public static TitleValidator createTestcaseTitleValidator(final Repository repo, final HTTPTestCase testcase)
    {
    	return new TitleValidator()
    	{
    		protected String validate(String input)
    		{
    			String error = super.validate(input);
    			if (error != null)
    				return error;

                HTTPTestCase duptc = repo.getTestCase(input);
                // A match that is the edited testcase itself is its own unchanged name and is
                // accepted.
                if ( (duptc!=null) && (duptc!=testcase) )
                	return TextFactory.getText("TitleValidator.nodup_testcase"); //$NON-NLS-1$
                return null;
    		}

    		// This override skips validate for input dialogs: a title that matches the edited
    		// testcase, or a blank title, returns a non-null empty string with no message, which
    		// JFace input dialogs treat as not acceptable.
    		public String isValid(String newTitle)
    		{
    	          newTitle = newTitle.trim();

    	          HTTPTestCase duptc = repo.getTestCase(newTitle);
    	          if (duptc == testcase)
    	             return "";
    	          else if (duptc != null)
    	             return TextFactory.getText("TitleValidator.nodup_testcase");

    	          if (newTitle.length() == 0)
    	             return "";

    			return null;
    		}
    	};
    }
}
