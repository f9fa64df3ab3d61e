/*
 * Warns that the license's support expires soon, showing the days left and the serial; it adds
 * nothing when OK is pressed.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.privilege.PrivilegeSet;

import java.util.Date;

import org.eclipse.swt.widgets.Shell;

/**
 * Dialog warning the user that their support will expire shortly.
 */
public class SupportExpiringDialog extends DontShowMessageDialog {

    private PrivilegeSet _license;

    public SupportExpiringDialog(Shell s, PrivilegeSet license) {
        super(s, "c.w.p.w.SupportExpiringDialog");
        this._license = license;
    }

    @Override
    protected void performOkAction() {
    }

    @Override
    protected String getDefaultMessage() {
        // The day count runs from the current time to the support expiration and is recomputed
        // each time the message is built; it is boxed as a Long for formatting.
        return TextFactory.getText("SupportExpiringDialog.message", new Object[] {
            Long.valueOf( DateUtil.getDays(new Date(System.currentTimeMillis()), _license.getSupportExpiration())), _license.getSerial() });
    }

    @Override
    protected String getDetailedMessage() {
        return(TextFactory.getText("SupportExpiringDialog.detail"));
    }

}
