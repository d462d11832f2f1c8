package com.quasavo.excelsms;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One group message of a sheet: its Define block, the Message row, the column headers of the To
 * block and a recipient per phone number.
 */
public class RawGroupSMSObject implements Serializable {
	private static final long serialVersionUID = 1L;

	public ArrayList<LabelValueObject> rawDefines;
	public String rawMessage;
	public ArrayList<RawContactObject> rawContacts;
	public ArrayList<String> columnHeaders;

	public int numberOfRecipients() {
		return rawContacts == null ? 0 : rawContacts.size();
	}
}
