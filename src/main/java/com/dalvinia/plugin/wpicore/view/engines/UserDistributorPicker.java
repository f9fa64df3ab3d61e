package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.server.distributions.UserDistributors;
import com.webperfcenter.util.TextFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Combo for choosing the load test user distributor. A choice is written straight to the global
 * settings.
 */
public class UserDistributorPicker {

    private Combo _combo;

    public Control createControl(Composite parent) {
        // create the control
        _combo = new Combo(parent, SWT.READ_ONLY);

        // add the user distributors to the combo.
        // the order here must be consistent with getIndex and setIndex
        _combo.add(TextFactory.getText("UserDistributionPicker.capacity_aware"));
        _combo.add(TextFactory.getText("UserDistributionPicker.capacity_oblivious"));
        _combo.add(TextFactory.getText("UserDistributionPicker.even_distribution_safe"));

        // select the default user distributor
        _combo.select(getIndex());
        _combo.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // Each selection takes effect at once; there is no separate apply step.
                setIndex(_combo.getSelectionIndex());
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        return _combo;
    }

    /**
     * The index must be consistent with setIndex, below
     * 
     * @return the index of the current user distributor
     */
    private static int getIndex() {
        // get the current user distributor
        switch (LoadtestController.getInstance().getUserDistributor()) {
            case PROPORTIONAL_TO_CAPACITY:
                return 0;
            case EQUAL_DISTRIBUTION_UNSAFE:
                return 1;
            case EQUAL_DISTRIBUTION_SAFE:
                return 2;
            default:
                throw new IllegalStateException("Not a recognized user distributor.");
        }
    }

    /**
     * The index must be consistent with getIndex, above
     * 
     * @param index
     *            the index of the new user distributor
     */
    private static void setIndex(int index) {
        // translate the index into the corresponding user distributor
        UserDistributors distributor = null;
        // Any other index, such as -1 when nothing is selected, leaves distributor null and
        // changes nothing.
        switch (index) {
            case 0:
                distributor = UserDistributors.PROPORTIONAL_TO_CAPACITY;
                break;
            case 1:
                distributor = UserDistributors.EQUAL_DISTRIBUTION_UNSAFE;
                break;
            case 2:
                distributor = UserDistributors.EQUAL_DISTRIBUTION_SAFE;
                break;
        }

        // set the distributor
        if (distributor != null) {
            // set new distributor in LoadtestController and in UserDistributors
            LoadtestController.getInstance().setUserDistributor(distributor);
            // Both holders are set, so the controller and UserDistributors agree.
            UserDistributors.setCurrentUserDistributor(distributor);
        }
    }
}
