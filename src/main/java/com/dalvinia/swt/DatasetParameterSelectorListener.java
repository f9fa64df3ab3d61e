/*
 * Callback that receives the selected dataset-and-field parameter and the selector reporting it.
 */
package com.dalvinia.swt;

import com.webperfcenter.param.ParamID;

public interface DatasetParameterSelectorListener {
	public void updateDataset(ParamID param, Object source);
}
