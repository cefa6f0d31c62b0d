/*
 * Narrows the added rows to AppDomainSettingTO.
 */
package com.zenvevia.amp.lib.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * Sync answer whose rows are AppDomainSettingTOs.
 */
public class AppDomainSettingsResponseTO extends AbstractResponseTO {
	private List<AppDomainSettingTO> addedOrUpdated;

	@Override
	public List<AppDomainSettingTO> getAddedOrUpdated() {
		// Created on first use, so an answer without AddedOrUpdated reads as an empty list.
		if (addedOrUpdated == null)
			addedOrUpdated = new ArrayList<AppDomainSettingTO>();
		return addedOrUpdated;
	}
}
