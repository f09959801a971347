/*
 * Collects values for the "$(...)" codes found in a schedule's destination number (and, for type
 * 0, in its message), both read from the launching Intent, then substitutes them and passes the
 * result to ScheduleUtils. Each distinct code gets one label and one input, built by buildFields
 * in the order the codes appear, so input index a always matches code index a. A code whose label
 * ends in "!" gets a password field and stays unreplaced in the copy sent for logging. After
 * dispatch, a confirm_repeat setting of 1 opens a dialog where "yes" keeps the screen for another
 * run and any other close finishes it.
 */
package com.lorrilio.autosmsussdcall;

import app.views.MakroViews;
import app.views.ViewFinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class DefinedCodeActivity 
extends Activity
{
	/**
	 * Set in onCreate to the current instance and used as the Context for every view and dialog
	 * built here, so it refers to whichever instance was created last.
	 */
	private static Activity activity;
	/**
	 * Maps each contact picker's request code to the field it fills, so onActivityResult can route
	 * a picked contact back to the right input.
	 */
	private SparseArray<ContactTarget> pendingContacts = new SparseArray<ContactTarget>();
	private int contactCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_code_parser);
		
		final MakroViews makroViews = new MakroViews(new ViewFinder(this));
		
		activity = DefinedCodeActivity.this;
		
		final Intent data = getIntent(); 
		// Passed unchanged to ScheduleUtils as its first flag; it defaults to true when the extra
		// is absent.
		final boolean autoRun = data.getBooleanExtra("log", true);
		final long scheduleId = data.getLongExtra("id_schedule", -1);
		final String scheduleTitle = data.getStringExtra("kode_schedule");
		final String destNumber = data.getStringExtra("dest_number");
		final String message = data.getStringExtra("message");
		final boolean saveMessage = data.getBooleanExtra("save_message", false);
		final int simCard = data.getIntExtra("sim_card", -1);
		final long scheduleDate = data.getLongExtra("schedule_date", -1);
		final int scheduleType = data.getIntExtra("type", -1);
		
		setTitle(scheduleTitle);
		
		final ArrayList<String> keys = new ArrayList<String>();
		final ArrayList<String> messageKeys = new ArrayList<String>();
		
		// Scans for "$(" ... ")" pairs; for "*$(pin!)*$(pin!)*$(amt:5,10)#" keys becomes ["pin!",
		// "amt:5,10"], because repeats are skipped and replace() later fills every occurrence at
		// once.
		int posOpenApp = destNumber.indexOf("$(");
		
		while(posOpenApp != -1) {
			int posCloseApp = destNumber.indexOf(")", posOpenApp);
			
			if(posCloseApp != -1) {
				String codeParse = destNumber.substring(posOpenApp + 2, posCloseApp);
				if(!keys.contains(codeParse))
					keys.add(codeParse);
				
				// Stops once ")" is the last character, since no further "$(" can follow it.
				if(posCloseApp + 1 > destNumber.length() - 1) break;
				
				posOpenApp = destNumber.indexOf("$(", posCloseApp + 1);
			}
			else break;
		}
		
		// type 0 carries a message that may hold codes too
		if(scheduleType == 0) {
			int posMsgOpenApp = message.indexOf("$(");
			
			if(posMsgOpenApp != -1) {
				while(posMsgOpenApp != -1) {
					int posMsgCloseApp = message.indexOf(")", posMsgOpenApp);
					
					if(posMsgCloseApp != -1) {
						String msgCodeParse = message.substring(posMsgOpenApp + 2, posMsgCloseApp);
						if(!messageKeys.contains(msgCodeParse))
							messageKeys.add(msgCodeParse);
						
						if(posMsgCloseApp + 1 > message.length() - 1) break;
						posMsgOpenApp = message.indexOf("$(", posMsgCloseApp + 1);
					}
					else break;
				}
			}
		}
		
		final ArrayList<String> keyValues = new ArrayList<String>();
		final ArrayList<EditText> fieldsKey = new ArrayList<EditText>();
		
		final ArrayList<String> messageKeyValues = new ArrayList<String>();
		final ArrayList<EditText> fieldsMessageKey = new ArrayList<EditText>();
		
		// Destination fields are added before message fields, so both groups of inputs appear in
		// the same layout, one after the other.
		buildFields(makroViews.makroLayout, keys, keyValues, fieldsKey);
		
		if(scheduleType == 0) {
			// The grey one-pixel divider is only drawn when both groups have at least one field.
			if(keys.size() > 0 && messageKeys.size() > 0) {
				View viewSpace = new View(DefinedCodeActivity.activity);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 1);
				params.setMargins(0, 15, 0, 0);
				viewSpace.setLayoutParams(params);
				viewSpace.setBackgroundColor(Color.DKGRAY);
				makroViews.makroLayout.addView(viewSpace);
			}
			
			buildFields(makroViews.makroLayout, messageKeys, messageKeyValues, fieldsMessageKey);
		}
		
		final Button bOk = new Button(DefinedCodeActivity.activity);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		bOk.setLayoutParams(params1);
		bOk.setText("OK");
		makroViews.makroLayout.addView(bOk);
		
		bOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String destNum = destNumber;
				String destNumToLog = destNum;
				
				// Relies on fieldsKey and keys having the same order and size; destNum gets every
				// value, while destNumToLog skips hidden codes and keeps their "$(...)" text.
				for(int a = 0, b = fieldsKey.size(); a < b; a++) {
					String codeName = keys.get(a);
					String fieldKeyStr = fieldsKey.get(a).getText().toString();
					
					destNum = destNum.replace("$(" + codeName + ")", fieldKeyStr);
					
					// check if there is an input type notation
					int indexOfColonInField = codeName.indexOf(":");
					
					// The "!" is checked only on the part before the colon, so "pin!:1,2" is
					// hidden while "pin:a!" is not.
					boolean notReplaceCodeName = indexOfColonInField != -1
							? codeName.substring(0, indexOfColonInField).endsWith("!")
							: codeName.endsWith("!");
					
					if(!notReplaceCodeName)
						destNumToLog = destNumToLog.replace("$(" + codeName + ")", fieldKeyStr);
				}
				
				if(scheduleType == 0) {
					String destMessage = message;
					String destMessageToLog = destMessage;
					
					for(int c = 0, d = fieldsMessageKey.size(); c < d; c++) {
						String messageCodeName = messageKeys.get(c);
						String messageFieldKey = fieldsMessageKey.get(c).getText().toString();
						
						destMessage = destMessage.replace("$(" + messageCodeName + ")", messageFieldKey);
						
						// check if there is an input type notation
						int indexOfColonInMessage = messageCodeName.indexOf(":");
						
						// Same rule as for the destination, inverted: codes without a "!" label
						// are also written into the log copy of the message.
						boolean replaceMessage = indexOfColonInMessage != -1
								? !messageCodeName.substring(0, indexOfColonInMessage).endsWith("!")
								: !messageCodeName.endsWith("!");
						
						if(replaceMessage)
							destMessageToLog = destMessageToLog.replace("$(" + messageCodeName + ")", messageFieldKey);
					}
					
					// Type 0 goes through prepareTargets with the message but without simCard or
					// the type; every other type goes to executeSchedule without a message.
					ScheduleUtils.prepareTargets(activity, 
							autoRun,
							scheduleId,
							scheduleTitle,
							destNum,
							destNumToLog,
							destMessage,
							destMessageToLog,
							scheduleDate,
							saveMessage);
				}
				else {
					ScheduleUtils.executeSchedule(activity, 
							autoRun, 
							scheduleId, 
							scheduleTitle, 
							destNum, 
							destNumToLog, 
							simCard, 
							scheduleDate, 
							scheduleType);
				}
				
				// Reads the first row of TGeneralSettings; a missing row or any error leaves this
				// false, so no dialog is shown and the screen stays open.
				boolean confirmRepeatSchedule = false;
				
				Cursor cSettings = null;
				
				try {
					cSettings = ScheduleUtils.getDatabase().rawQuery("SELECT confirm_repeat FROM TGeneralSettings",
							null);
					
					if(cSettings != null && cSettings.getCount() > 0) {
						cSettings.moveToFirst();
						confirmRepeatSchedule = cSettings.getInt(cSettings.getColumnIndex(
								"confirm_repeat")) == 1;
					}
				}
				catch(Exception e) {
					ScheduleUtils.logError(e.getMessage());
				}
				finally {
					if(cSettings != null) {
						try {
							cSettings.close();
						}
						catch(Exception e) {}
					}
				}
				
				if(confirmRepeatSchedule) {
					// A final buffer serves as a flag that the inner listeners can change, since
					// captured locals must be final; it is only non-empty after "yes".
					final StringBuffer finishActionBuffer = new StringBuffer();
					
					final Resources resources = DefinedCodeActivity.activity.getResources();
					
					AlertDialog.Builder confirmRepeatBuilder = new AlertDialog.Builder(DefinedCodeActivity.activity);
					confirmRepeatBuilder.setTitle(resources.getString(R.string.txt_repeat))
					.setMessage(resources.getString(R.string.txt_repeat) +
							" " + 
							scheduleTitle + 
							"?")
					.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finishActionBuffer.append("yes");
							dialog.cancel();
						}
					})
					.setNegativeButton(resources.getString(R.string.no), null);
					
					AlertDialog confirmRepeatAlertDialog = confirmRepeatBuilder.create();
					// Dismiss follows "yes", "no" and a back-press alike, so the buffer is the
					// only way to tell "yes" apart; every other way out finishes the screen.
					confirmRepeatAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if(finishActionBuffer.length() == 0) {
								DefinedCodeActivity.this.finish();
							}
						}
					});
					confirmRepeatAlertDialog.show();
				}
			}
		});
	}
	
	/**
	 * Adds, for each key in order, one label and exactly one EditText to fieldsKey. Keys with a
	 * colon also get an options button in a RelativeLayout row; keys without one get a plain
	 * field.
	 */
	private void buildFields(LinearLayout parentLayout, ArrayList<String> keys, final ArrayList<String> keyValues, final ArrayList<EditText> fieldsKey) {
		for(String key : keys) {
			// checking if there is an input type notation
			int indexOfColon = key.indexOf(":");
			
			if(indexOfColon != -1) {
				// Both suffixes are tested on the whole key, so "Phone:[ContactNumber]" opens the
				// phone picker and "Info:[ContactNotes]" opens the contact picker.
				final boolean searchContactNumber = key.endsWith("[ContactNumber]");
				final boolean searchContactNotes = key.endsWith("[ContactNotes]");
				
				// The label is the text before the first colon, with a trailing "!" removed; that
				// "!" turns the field into a password input.
				String labelName = key.substring(0, indexOfColon);
				boolean hideFieldKey;
				
				if(labelName.endsWith("!")) {
					hideFieldKey = true;
					labelName = labelName.substring(0, labelName.length() - 1);
				}
				else hideFieldKey = false;
				
				TextView labelKey = new TextView(DefinedCodeActivity.activity);
				labelKey.setText(labelName);
				parentLayout.addView(labelKey);
				
				keyValues.add(key);
				
				RelativeLayout rlFieldValue = new RelativeLayout(DefinedCodeActivity.activity);
				
				final EditText fieldValue = new EditText(DefinedCodeActivity.activity); 
				// Both views need ids because the RelativeLayout rules below place the field left
				// of the button and align the button to the field's bottom.
				fieldValue.setId(ScheduleUtils.newViewId());
				ImageButton bOptions = new ImageButton(DefinedCodeActivity.activity);
				bOptions.setId(ScheduleUtils.newViewId());
				
				RelativeLayout.LayoutParams fieldParam = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				fieldParam.addRule(RelativeLayout.LEFT_OF, bOptions.getId());
				fieldValue.setLayoutParams(fieldParam);
				fieldValue.setSingleLine();
				if(hideFieldKey)
					fieldValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				rlFieldValue.addView(fieldValue);
				
				fieldsKey.add(fieldValue);
				
				RelativeLayout.LayoutParams buttonParam = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				buttonParam.addRule(RelativeLayout.ALIGN_BOTTOM, fieldValue.getId());
				buttonParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				bOptions.setPadding(5, 5, 5, 5);
				bOptions.setLayoutParams(buttonParam);
				rlFieldValue.addView(bOptions);
				
				View.OnClickListener onClickOptionsListener;
				
				if(searchContactNumber || searchContactNotes) {
					bOptions.setImageResource(R.drawable.ic_action_contact);
					
					// Incremented before use, so request codes start at 1 and each contact field
					// in this instance gets its own code.
					contactCount++;
					
					pendingContacts.put(contactCount,
							new ContactTarget(searchContactNumber, fieldValue));
					
					final int thisContactCount = contactCount; 
					
					onClickOptionsListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent contactIntent = new Intent(Intent.ACTION_PICK,
									ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
							
							// Notes live on the contact, not on a phone row, so this picker
							// returns a contact and onActivityResult then looks up its note.
							if(searchContactNotes)
								contactIntent = new Intent(Intent.ACTION_PICK,
										ContactsContract.Contacts.CONTENT_URI);
							
							startActivityForResult(contactIntent, thisContactCount);
						}
					};
				}
				else {
					bOptions.setImageResource(R.drawable.ic_action_example);
					
					final String title = labelName;
					// Everything after the first colon is split on commas and trimmed, so "Amt:5 =
					// five, 10" offers "5 = five" and "10".
					final String[] options = key.substring(indexOfColon + 1).split(",");
					
					for(int c = 0, d = options.length; c < d; c++)
						options[c] = options[c].trim();
					
					onClickOptionsListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(DefinedCodeActivity.activity);
							builder.setTitle(title);
							builder.setItems(options, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String option = options[which];
									
									// checking if there is a grabbed value notation
									int indexOfEquals = option.lastIndexOf("=");
									
									String grabbedValue = option;
									if(indexOfEquals != -1)
										grabbedValue = option.substring(0, indexOfEquals).trim();
									
									fieldValue.setText(grabbedValue);
								}
							});
								
							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						}
					};
				}
				
				bOptions.setOnClickListener(onClickOptionsListener);
				
				parentLayout.addView(rlFieldValue);
			}
			else {
				boolean hideFieldKey;
				
				if(key.endsWith("!")) {
					hideFieldKey = true;
					key = key.substring(0, key.length() - 1);
				}
				else hideFieldKey = false;
				
				TextView labelKey = new TextView(DefinedCodeActivity.activity);
				labelKey.setText(key);
				parentLayout.addView(labelKey);
				
				keyValues.add(key);
				
				EditText fieldValue = new EditText(DefinedCodeActivity.activity);
				if(hideFieldKey)
					fieldValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				fieldValue.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				parentLayout.addView(fieldValue);
				
				fieldsKey.add(fieldValue);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled or failed pick changes nothing, and an unknown request code or missing
		// target is ignored as well.
		if(resultCode != Activity.RESULT_OK) return;
		
		ContactTarget ct = pendingContacts.get(requestCode);
		if (ct == null) return;
		
		EditText fieldValue = ct.target;
		if (fieldValue == null) return;
		
		final boolean searchContactNumber = ct.isNumber;
		
		Cursor cursor = null;
		Cursor noteCursor = null;
		
		try {
			Uri resultUri = data.getData();
			
			cursor = activity.getContentResolver().query(
					resultUri, null, null, null, null);
			
			if(cursor != null && cursor.moveToFirst()) {
				// For notes, the picked contact's _ID is used to query Data rows of the Note MIME
				// type, and only the first such row is read.
				if(!searchContactNumber) {
					String id = cursor.getString(
							cursor.getColumnIndex(ContactsContract.Contacts._ID));
					noteCursor = activity.getContentResolver().query(
							ContactsContract.Data.CONTENT_URI, 
							new String[]{ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Note.NOTE}, 
							ContactsContract.Data.CONTACT_ID + "=? AND " +
									ContactsContract.Data.MIMETYPE + "='" +
									ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE + "'",  
							new String[]{id}, 
							null);
					
					if(noteCursor != null && noteCursor.moveToFirst()) {
						String note = noteCursor.getString(noteCursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
						
						// A new value is appended to existing text after "; ", so picking twice on
						// "0811" gives "0811; " followed by the second value.
						String keyText = fieldValue.getText().toString();
						if(keyText.length() > 0)
							keyText = keyText.trim() + "; ";
						String fieldKeyText = keyText + note;
						fieldValue.setText(fieldKeyText);
						fieldValue.setSelection(fieldKeyText.length());
					}
					else fieldValue.setText(null);
				}
				else {
					String number = cursor.getString(cursor.getColumnIndex(
							ContactsContract.CommonDataKinds.Phone.NUMBER));
					String keyText = fieldValue.getText().toString();
					if(keyText.length() > 0)
						keyText = keyText.trim() + "; ";
					// Unlike notes, a picked number goes through
					// ScheduleUtils.stripPhoneFormatting before it is appended.
					String fieldKeyText = keyText + ScheduleUtils.stripPhoneFormatting(number);
					fieldValue.setText(fieldKeyText);
					fieldValue.setSelection(fieldKeyText.length());
				}
			}
		}
		catch(Exception e) {
			ScheduleUtils.logError(e.getMessage());
		}
		finally {
			// Both cursors are closed here whatever happened above; close errors are swallowed, so
			// the first error stays the one logged.
			if(noteCursor != null) {
				try {
					noteCursor.close();
				}
				catch (Exception e) {}
			}
			if(cursor != null) {
				try {
					cursor.close();
				}
				catch (Exception e) {}
			}
		}
	}

	/**
	 * Records which picker a request code belongs to: isNumber true means a phone number, false
	 * means contact notes, and target is the field that receives it.
	 */
	private class ContactTarget {
		public boolean isNumber;
		public EditText target;

		public ContactTarget(boolean isNumber, EditText target) {
			this.isNumber = isNumber;
			this.target = target;
		}
	}

}
