/*
 * Declares six abstract hooks: three load ads given a Context, and three return layout resource
 * ids; a concrete subclass must supply all of them.
 */
package com.quasavo.excelsms;

import android.content.Context;

public abstract class AdPresentHelper {

	public abstract void loadAdInScheduleListActivity(Context context);
	public abstract void loadAdInSendSMSActivity(Context context);
	public abstract void loadAdInImportSMSActivity(Context context);
	
	public abstract int getScheduleListActivityLayoutResId();
	public abstract int getSendSMSActivityLayoutResId();
	public abstract int getImportSMSActivityLayoutResId();
	
}
