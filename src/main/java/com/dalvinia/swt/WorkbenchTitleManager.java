package com.dalvinia.swt;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.privilege.ApplicationMode;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;

/**
 * Helper class to update the application title depending on what edition the application is running in
 */
public class WorkbenchTitleManager {
	private static WorkbenchTitleManager _instance;
	private static IWorkbenchWindowConfigurer _configurer;	
	/**
	 * The title applied by setConfigurer() until updateWindowTitle() replaces it.
	 */
	private static String _title = TextFactory.getText("WorkbenchTitleManager.demo_title");
	
	public WorkbenchTitleManager() {
		// The constructor is public, so every new instance replaces the singleton. All state is
		// static, so the instances behave the same.
		_instance = this;
	}
	
	/**
	 * get the singleton instance of the window title manager
	 * @return WorkbenchTitleManager
	 */
	public static WorkbenchTitleManager getInstance() {
		if (_instance == null) {
			_instance = new WorkbenchTitleManager();
		}
		return _instance;
	}
	
	/**
	 * sets the configurer
	 * @param config - the configurer to use in relation to the workbench title
	 */
	public void setConfigurer(IWorkbenchWindowConfigurer config) {
		_configurer = config;
		// The configurer must not be null. The stored title is applied at once.
		_configurer.setTitle(_title);
	}
	
	/**
	 * update the window title using the global title from ApplicationMode
	 */
	public void updateWindowTitle() {
		// Does nothing until setConfigurer() has been called.
		if (_configurer != null)  {
			_configurer.setTitle(ApplicationMode.getInstance().getApplicationTitle());
		}
	}
}
