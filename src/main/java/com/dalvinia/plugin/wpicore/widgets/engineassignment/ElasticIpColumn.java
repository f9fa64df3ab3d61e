/*
 * Table column showing the elastic IP flag as a checked or unchecked ballot-box character. Only
 * enabled rows whose account is an AmazonConfiguration show the box; every other row shows an
 * empty cell.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.controller.engines.amazon.AmazonConfiguration;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.PropertyColumn;

class ElasticIpColumn
extends PropertyColumn<Boolean>
{

	public ElasticIpColumn() {
		super(TextFactory.getText("EngineConfigurationEditDialog.use_elastic_ip"), Boolean.class, PROPERTY_USE_ELASTIC_IP);
	}
	
	@Override
	protected String getStringValue(Boolean property) {
		// Null comes from getProperty for ineligible rows and renders as empty text rather than an
		// unchecked box.
		if (property == null) {
			return "";
		} else {
			return property ? CHECKED : UNCHECKED;
		}
	}

	@Override
	protected Boolean getProperty(Object element) {
		if (isElasticIpEligible(element)) {
			CloudAccountUsage usage = (CloudAccountUsage)element;
			return usage.getUseElasticIp();
		} else {
			return null;
		}
	}
	
	/**
	 * A row with a null account fails the instanceof test, so missing accounts are never eligible,
	 * and neither are disabled rows.
	 */
	static boolean isElasticIpEligible(Object element) {
		if (!(element instanceof CloudAccountUsage)) {
			return false;
		} else {
			CloudAccountUsage usage = (CloudAccountUsage)element;
			if (usage.getEnabled() && usage.getAccount() instanceof AmazonConfiguration) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	private static final String CHECKED = "\u2611";
	private static final String UNCHECKED = "\u2610";
	static final String PROPERTY_USE_ELASTIC_IP = "UseElasticIp";
}
