package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.extractor.HttpMessageFilter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

	/**
	 * Provides a UI for picking one of a set of filter objects.
	 */
	public class HttpMessageFilterPicker {
		/**
		 * Index-aligned with the combo entries; getSelection maps the combo index straight into
		 * this list.
		 */
		private List<HttpMessageFilter> _filters;
		private Composite _control;
		private Combo _combo;
		
		public HttpMessageFilterPicker(List<? extends HttpMessageFilter> filters)  {
			// Copied so filters inserted by setSelection do not change the caller's list.
			_filters = new ArrayList<>(filters);
		}
		
		/**
		 * Create the UI
		 * @param parent
		 * @return
		 * 		the created control
		 */
		public Control createControl(Composite parent) {
			_control = new Composite(parent, SWT.NONE);
			_control.setLayout(new GridLayout(2, false));
			Label label = new Label(_control, SWT.NONE);
			label.setText(TextFactory.getText("Extract_from"));
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			_combo = new Combo(_control, SWT.READ_ONLY);
			// Items are added in list order so that combo index i refers to _filters.get(i).
			for (HttpMessageFilter filter : this._filters) {
				_combo.add(filter.toString());
			}
			_combo.select(0);
			// With no filters the combo is disabled and getSelection returns null.
			if (_filters.size() <= 0) {
				_combo.setEnabled(false);
			}
			return getControl();
		}
		
		public Control getControl() {
			return _control;
		}
		
		/**
		 * @return
		 * 		The currently-selected filter.
		 */
		public HttpMessageFilter getSelection() {
			if (_filters.size() <= 0) return null;
			return this._filters.get(_combo.getSelectionIndex());
		}
		
		/**
		 * Add a modify event listener to the combo control
		 * @param listener
		 */
		public void addModifyListener(ModifyListener listener) {
			// Only valid after createControl, since _combo is created there.
			this._combo.addModifyListener(listener);
		}

		/**
		 * Add an untyped listener for modify events to the combo control
		 * @param listener
		 */
		public void addListener(Listener listener)
		{
			this._combo.addListener(SWT.Modify, listener);
		}
		
		/**
		 * Set the currently-selected filter.
		 * @param filter
		 * 		the filter to set. If this filter is not in the list of filters, it is inserted
		 * into the list 
		 */
		public void setSelection(HttpMessageFilter filter) {
			// contains and indexOf use equals, so an equal filter already in the list is selected
			// rather than added again.
			if (!this._filters.contains(filter)) {
				this._filters.add(filter);
				_combo.add(filter.toString());
			}
			_combo.select(this._filters.indexOf(filter));
		}

		/**
		 * Expert usage only, exposed for certain SWT attributes and message hints.
		 * @return
		 * 		the combo widget.
		 */
		public Combo getComboWidget() {
			return _combo;
		}
		
	}
