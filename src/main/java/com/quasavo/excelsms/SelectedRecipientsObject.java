/*
 * Holds the chosen recipients in a map keyed by normalized phone number, and the recipient tabs
 * share one instance.
 */
package com.quasavo.excelsms;

import java.util.HashMap;
import java.util.Map;

public class SelectedRecipientsObject {
	private Map<String, RecipientObject> mRecipients;
	
	private String trimPhoneNumber(String phoneNumber)
	{
		if (phoneNumber == null)
			return "";
		
		// Strips spaces, plus signs, parentheses, commas and hyphens, so "+1 (555) 123-4567"
		// becomes "15551234567"; null becomes the empty string.
		return phoneNumber.replaceAll("[ +(),]", "").replaceAll("-", "");
	}
	
	public SelectedRecipientsObject() { mRecipients = new HashMap<String, RecipientObject>(); }
	
	public Boolean addRecipient(int contactId, String phoneNumber)
	{
		RecipientObject recipient = new RecipientObject(contactId, phoneNumber);
		
		// contactId is not part of the key, so the same number from two contacts is one entry and
		// the later add replaces the earlier one.
		String key = trimPhoneNumber(phoneNumber);
		mRecipients.put(key, recipient);
		
		return true;
	}
	
	public int getRecipientsCount() {
		return mRecipients.size();
	}
	
	public Boolean deleteRecipient(int contactId, String phoneNumber)
	{
		String key = trimPhoneNumber(phoneNumber);
		mRecipients.remove(key);
			
		return true;
	}
	
	public void deleteAllRecipients() {
		mRecipients.clear();
	}
	
	public Boolean isSelected(int contactId, String phoneNumber)
	{
		String key = trimPhoneNumber(phoneNumber);
		return mRecipients.get(key) != null;
	}
	
	public RecipientObject getRecipient(int contactId, String phoneNumber)
	{
		String key = trimPhoneNumber(phoneNumber);		
		return mRecipients.get(key);
	}
	
	public String[] getKeys() {
		String[] keys = new String[mRecipients.size()];
		mRecipients.keySet().toArray(keys);
		return keys;
	}
	
	/**
	 * Expects an already normalized key, such as one returned by getKeys.
	 */
	public RecipientObject getRecipient(String key) {
		return mRecipients.get(key);
	}
	
	public void resetSendMessageResultCode()
	{
		for(Map.Entry<String, RecipientObject> entry: mRecipients.entrySet()) {
			entry.getValue().sendMessageResultCode = 0;
		}
	}
}
