/*
 * Holds one template group's id, name and template ids, and gives a count and display text that
 * tolerate null values.
 */
package com.quasavo.excelsms;

import java.util.List;

public class SMSTemplateGroupObject {
	long mGroupId;
	String mGroupName;
	List<Long> mTemplateIds;

	public SMSTemplateGroupObject(long groupId, String groupName) {
		this.mGroupId = groupId;
		this.mGroupName = groupName;
	}

	public int getTemplatesCount() {
		return mTemplateIds == null ? 0 : mTemplateIds.size();
	}

	@Override
	public String toString() {
		return mGroupName == null ? "" : mGroupName;
	}
}
