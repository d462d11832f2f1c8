/*
 * Covers a scheduled send from the sheet to the alarm to the results. openEditor loads the
 * two-recipient sheet TWO, opens the schedule editor through row 6 and confirms its date and time
 * dialogs, and commit stores the task. Alarms are looked up by the service their PendingIntent
 * targets and fired with Phone.fire. Task state is read back through ExcelSMSDBHelper, and runTask
 * polls until a given status. The tests expect status 0 after commit, 2 after sending, 4 after
 * replies, 9 while paused and -1 on failure. readSheet turns a result sheet into '|'-separated
 * text for substring checks.
 */
package com.quasavo.excelsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import com.quasavo.excelcontacts.XlsFuncJNI;
import com.quasavo.excelsms.stubs.Phone;
import com.quasavo.excelsms.stubs.Radio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
	/**
	 * One day in milliseconds, a long so that 30 * DAY does not overflow.
	 */
	static final long DAY = 24L * 3600 * 1000;

	/**
	 * The define gives {Fee (USD)} the value "C:\\". Bob's mobile is written with punctuation.
	 */
	static final String[][] TWO = {
			{ "Define" },
			{ "", "Fee (USD)", "C:\\" },
			{ "Message", "Hi {Name}, {Fee (USD)}" },
			{ "To" },
			{ "Name", "Mobile" },
			{ "Ann", "5551001" },
			{ "Bob", "(555) 100-2" },
	};

	@Before
	public void setUp() {
		Phone.setUp();
		ImportSMSActivityTest.setPref("pref_key_sms_transmission_speed", "0.1");
	}

	static EditScheduleActivity openEditor() throws Exception {
		Screens.writeSheet("list.xls", TWO);
		ImportSMSActivity importer = ImportSMSActivityTest.load("list.xls");
		importer.getListView().performItemClick(null, 6, 6);
		Intent open = shadowOf(importer).getNextStartedActivity();
		EditScheduleActivity editor = Robolectric.buildActivity(EditScheduleActivity.class, open).setup().get();
		// Rows 2 and 3 open the date and the time dialogs. Confirming them unchanged keeps the
		// default start.
		tapRow(editor, 2);
		confirm();
		tapRow(editor, 3);
		confirm();
		return editor;
	}

	static void tapRow(EditScheduleActivity editor, int position) {
		ListView list = editor.findViewById(R.id.list);
		list.performItemClick(null, position, position);
		Phone.idle();
	}

	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
	}

	/** Sets the open date picker to the given number of days from today. */
	static void setDate(int days) {
		Calendar date = Calendar.getInstance();
		// Calendar.add carries the change into the month and year, so 30 days ahead may fall in a
		// later month.
		date.add(Calendar.DATE, days);
		Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), DatePicker.class)
				.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
	}

	static void commit(EditScheduleActivity editor) {
		editor.findViewById(R.id.commit).performClick();
		Phone.idle();
		confirm();
	}

	static ScheduleObject task(int index) {
		return ExcelSMSDBHelper.Shared(Phone.app()).fetchAllTasks().get(index);
	}

	static ScheduledAlarm alarmFor(Class<?> service) {
		for (ScheduledAlarm alarm : Phone.alarms()) {
			// Matches on the class of the component in the intent saved in the alarm's
			// PendingIntent.
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(service.getName())) {
				return alarm;
			}
		}
		throw new AssertionError("no alarm for " + service.getSimpleName());
	}

	static void runTask(Class<?> service, final int status) throws Exception {
		// The task id is read before firing, then the status of that id is polled for up to 60 s.
		final long id = shadowOf(alarmFor(service).operation).getSavedIntent().getLongExtra("taskid", -1);
		Phone.fire(alarmFor(service));
		Phone.waitUntil(() -> ExcelSMSDBHelper.Shared(Phone.app()).getTaskStatus(id) == status, 60000);
	}

	static String readSheet(File file) {
		XlsFuncJNI xls = new XlsFuncJNI();
		StringBuilder text = new StringBuilder();
		assertEquals(0, xls.readExcelFileBegin(file.getAbsolutePath()));
		// Rows run up to getLastRow and only the first 12 columns are read. A cell that does not
		// return 1 adds an empty field, so every row has 12 separators.
		for (int row = 0; row < xls.getLastRow(); row++) {
			for (int col = 0; col < 12; col++) {
				text.append(xls.readExcelFileACell(row, col) == 1 ? xls.getCellValue() : "").append('|');
			}
			text.append('\n');
		}
		xls.readExcelFileEnd();
		return text.toString();
	}

	/**
	 * The date is chosen by the caller, so a test can place a reply before or after the send.
	 */
	static void receiveSms(String from, String body, long date) {
		ContentValues sms = new ContentValues();
		sms.put("address", from);
		sms.put("body", body);
		sms.put("date", date);
		Phone.app().getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
	}

	@Test
	public void aScheduledSheetSendsAtItsAlarmAndRepliesAreCollected() throws Exception {
		EditScheduleActivity editor = openEditor();
		// Row 6 is answered "Yes". This test then expects a GetSMSReplyService alarm.
		tapRow(editor, 6);
		Screens.tapRow(Screens.dialogList(), "Yes");
		commit(editor);
		assertEquals(0, task(0).mStatus);
		long armedIn = alarmFor(SendSMSService.class).triggerAtTime - System.currentTimeMillis();
		// The send alarm is due within 61 s of now.
		assertTrue(armedIn > 0 && armedIn <= 61000);

		// Dated a minute before the send, this reply must not be collected.
		receiveSms("5551002", "Sent before the message", System.currentTimeMillis() - 60000);
		runTask(SendSMSService.class, 2);
		assertEquals(2, Radio.sent.size());
		assertEquals("Hi Ann, C:\\", Radio.sent.get(0).text());
		assertEquals(2, task(0).mSentSucceed);
		assertTrue(readSheet(new File(Screens.exportFolder(), "list_result.xls")).contains("Ann|5551001|OK|"));

		long replyIn = alarmFor(GetSMSReplyService.class).triggerAtTime - System.currentTimeMillis();
		// The reply collection is armed between 119 and 120 minutes ahead.
		assertTrue(replyIn > 119 * 60000L && replyIn <= 120 * 60000L);
		// Dated 5 s ahead, after the send, so this reply is the one that must be counted.
		receiveSms("5551001", "Yes please", System.currentTimeMillis() + 5000);
		runTask(GetSMSReplyService.class, 4);
		assertEquals(1, task(0).mTotalReplies);
		String replies = readSheet(new File(task(0).mSMSReplyFilePath));
		assertTrue(replies, replies.contains("Yes please"));
		assertFalse(replies, replies.contains("Sent before the message"));
	}

	@Test
	public void aDailyTaskStoresAndArmsItsNextOccurrence() throws Exception {
		EditScheduleActivity editor = openEditor();
		tapRow(editor, 4);
		// Daily frequency, with row 5 set to tomorrow.
		Screens.tapRow(Screens.dialogList(), editor.getString(R.string.frequency_daily));
		tapRow(editor, 5);
		setDate(1);
		confirm();
		commit(editor);
		runTask(SendSMSService.class, 2);
		// Firing consumes the alarm. The wait ends when exactly one alarm, the next occurrence, is
		// armed.
		Phone.waitUntil(() -> Phone.alarms().size() == 1, 10000);
		long next = alarmFor(SendSMSService.class).triggerAtTime - System.currentTimeMillis();
		// The next send is due about one day ahead, between 2 minutes short and 1 minute over.
		assertTrue(next > DAY - 120000 && next <= DAY + 60000);
		List<ScheduleObject> tasks = ExcelSMSDBHelper.Shared(Phone.app()).fetchAllTasks();
		assertEquals(2, tasks.size());
		// The stored task list now has two rows, and their statuses sum to 2.
		assertEquals(2, tasks.get(0).mStatus + tasks.get(1).mStatus);
	}

	@Test
	public void aStartAMonthAheadIsArmedAMonthAhead() throws Exception {
		EditScheduleActivity editor = openEditor();
		tapRow(editor, 2);
		setDate(30);
		confirm();
		commit(editor);
		long armedIn = alarmFor(SendSMSService.class).triggerAtTime - System.currentTimeMillis();
		// Due 30 days ahead, give or take 2 minutes.
		assertTrue(String.valueOf(armedIn), armedIn > 30 * DAY - 120000 && armedIn <= 30 * DAY + 120000);

		// The sheet is rewritten without its To row before the alarm fires. The failure and its
		// message show that it is read again at send time.
		Screens.writeSheet("list.xls", new String[][] { { "Message", "Hi" }, { "Name", "Mobile" } });
		runTask(SendSMSService.class, -1);
		assertEquals("Cell A2 should contain 'To'.", task(0).mErrorMessage);
	}

	/** The row of the schedules list that shows the task. */
	static int rowOf(ListView list, long taskId) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// Only rows whose item is a Map with a matching "taskid" count. Other rows are
			// skipped.
			if (item instanceof Map && Long.valueOf(taskId).equals(((Map<?, ?>) item).get("taskid"))) {
				return i;
			}
		}
		throw new AssertionError("no row for task " + taskId);
	}

	static void longPress(ScheduleListActivity schedules, long taskId, String action) {
		ListView list = schedules.getListView();
		int row = rowOf(list, taskId);
		// Calls the long-click listener directly, then picks the action from the dialog it shows.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		Screens.tapRow(Screens.dialogList(), action);
	}

	@Test
	public void pauseHoldsTheSendAndResumeFinishesIt() throws Exception {
		// A speed of "2" spaces out the two sends, which leaves time to pause after the first one.
		ImportSMSActivityTest.setPref("pref_key_sms_transmission_speed", "2");
		commit(openEditor());
		final long id = task(0).mTaskId;
		ScheduleListActivity schedules = Screens.tab(Screens.launch(), "schedule");
		Phone.fire(alarmFor(SendSMSService.class));
		Phone.waitUntil(() -> Radio.sent.size() == 1, 10000);
		longPress(schedules, id, schedules.getString(R.string.pause_schedule));
		assertEquals(9, ExcelSMSDBHelper.Shared(Phone.app()).getTaskStatus(id));
		// Five seconds after the pause, still only one SMS has gone out.
		Thread.sleep(5000);
		Phone.idle();
		assertEquals(1, Radio.sent.size());
		assertTrue(Screens.shows(schedules.getListView(), schedules.getString(R.string.schedule_status_pause)));

		longPress(schedules, id, schedules.getString(R.string.restart_schedule));
		// Resuming finishes the task with status 2 and sends the second SMS.
		Phone.waitUntil(() -> ExcelSMSDBHelper.Shared(Phone.app()).getTaskStatus(id) == 2, 60000);
		assertEquals(2, Radio.sent.size());
	}

	@Test
	public void aTaskDeletedBeforeItsResultsAreSavedFreesTheWakeLock() throws Exception {
		commit(openEditor());
		ScheduleListActivity schedules = Screens.tab(Screens.launch(), "schedule");
		Phone.fire(alarmFor(SendSMSService.class));
		Phone.waitUntil(() -> Radio.sent.size() == 2, 10000);
		longPress(schedules, task(0).mTaskId, schedules.getString(R.string.delete_schedule));
		// Deleting a running task must still release the wake lock, within 60 s.
		Phone.waitUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 60000);
	}

	/** Sets the editor's start to the given time. */
	static void setStart(EditScheduleActivity editor, Calendar start) {
		tapRow(editor, 2);
		Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), DatePicker.class)
				.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		confirm();
		tapRow(editor, 3);
		TimePicker time = Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TimePicker.class);
		// The time picker takes the hour and minute only, so seconds are dropped from the start.
		time.setCurrentHour(start.get(Calendar.HOUR_OF_DAY));
		time.setCurrentMinute(start.get(Calendar.MINUTE));
		confirm();
	}

	@Test
	public void afterARebootPendingTasksAreReArmedAndLateOnesFail() throws Exception {
		Calendar late = Calendar.getInstance();
		// A start 11 minutes in the past, together with one 2 hours ahead.
		late.add(Calendar.MINUTE, -11);
		EditScheduleActivity editor = openEditor();
		setStart(editor, late);
		commit(editor);
		Calendar later = Calendar.getInstance();
		later.add(Calendar.HOUR_OF_DAY, 2);
		editor = openEditor();
		setStart(editor, later);
		commit(editor);
		assertEquals(2, Phone.alarms().size());

		// After the reboot only the later task is armed again, between 7100000 ms and two hours
		// (7200000 ms) away.
		Phone.reboot();
		assertEquals(1, Phone.alarms().size());
		long armedIn = alarmFor(SendSMSService.class).triggerAtTime - System.currentTimeMillis();
		assertTrue(armedIn > 7100000 && armedIn <= 7200000);
		List<ScheduleObject> tasks = ExcelSMSDBHelper.Shared(Phone.app()).fetchAllTasks();
		// The order of the rows is not assumed. The task with status -1 is picked out, and its
		// message must say the delivery time expired.
		ScheduleObject failed = tasks.get(0).mStatus == -1 ? tasks.get(0) : tasks.get(1);
		assertEquals(-1, failed.mStatus);
		assertEquals(editor.getString(R.string.error_deliverytime_expired), failed.mErrorMessage);
	}

	@Test
	public void theListEmailsAndDeletesTheSelectedTasks() throws Exception {
		commit(openEditor());
		commit(openEditor());
		ScheduleListActivity schedules = Screens.tab(Screens.launch(), "schedule");
		ListView list = schedules.getListView();
		int row = rowOf(list, task(0).mTaskId);
		// A plain click selects one task, and the footer counts it.
		list.performItemClick(null, row, row);
		assertTrue(Screens.shows(list, "1 selected"));

		schedules.findViewById(R.id.SendEmailAllButton).performClick();
		Intent email = shadowOf(schedules).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
		// The email carries the selected task's source sheet first and its result sheet second.
		List<Uri> files = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Uri.fromFile(new File(task(0).mSMSSourceFilePath)), files.get(0));
		assertEquals(Uri.fromFile(new File(task(0).mSMSResultFilePath)), files.get(1));

		long kept = task(1).mTaskId;
		// After confirming, delete-all removes only the selected task.
		schedules.findViewById(R.id.DeleteAllButton).performClick();
		confirm();
		assertEquals(1, ExcelSMSDBHelper.Shared(Phone.app()).fetchAllTasks().size());
		assertEquals(kept, task(0).mTaskId);
		assertTrue(Screens.shows(list, "1 schedules"));

		list.performItemClick(null, rowOf(list, kept), rowOf(list, kept));
		// The long-press delete removes the last task, so the email button then starts no
		// activity.
		longPress(schedules, kept, schedules.getString(R.string.delete_schedule));
		schedules.findViewById(R.id.SendEmailAllButton).performClick();
		assertNull(shadowOf(schedules).getNextStartedActivity());
	}
}
