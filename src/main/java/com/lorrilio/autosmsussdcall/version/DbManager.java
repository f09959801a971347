/*
 * Opens the app's SQLite database and brings its schema up to the version held in ScheduleUtils,
 * keeping one connection in a static field that all instances share. In test mode, when an SD card
 * is mounted, the file sits under a DEBUG-DB folder on external storage; otherwise DbHelper opens
 * it from the app's private storage. The constructor reads the stored version row. A matching
 * version does nothing, a newer stored version shows a dialog that leads to a reset, and an older
 * one runs migrateSchema inside a transaction. If the version query throws, the full schema and
 * default rows are created instead. SQL is built as text with " GO " separators, then split and
 * run one statement at a time.
 */
package com.lorrilio.autosmsussdcall.version;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.lorrilio.autosmsussdcall.R;
import com.lorrilio.autosmsussdcall.ScheduleUtils;
import com.lorrilio.shared.packetreg.AppVersionManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DbManager {
	/**
	 * Every constructor call replaces this connection, and the static resetDatabase and
	 * migrateSchema use it directly, so all instances end up with the most recently opened one.
	 */
	private static SQLiteDatabase db;
	/**
	 * Set only outside test mode; in test mode the file is opened without a helper.
	 */
	private DbHelper helper;
	
	public DbManager(Context context) {
		
		// ScheduleUtils.testMode is cleared when no SD card is mounted, so once it turns false,
		// later constructions also take the private-storage path.
		if (ScheduleUtils.testMode) {
			ScheduleUtils.testMode = ScheduleUtils.isSdCardMounted();
		}
		
		if (ScheduleUtils.testMode) {
			File folder = new File(
					Environment.getExternalStorageDirectory().getAbsolutePath() +
					File.separator + "DEBUG-DB" + 
					File.separator);
			// The result of mkdirs is ignored; an existing folder simply returns false.
			folder.mkdirs();
	
			// Opening the file directly skips any helper callbacks, so a new file here has no
			// tables until the catch block below creates them.
			db = SQLiteDatabase.openOrCreateDatabase(
					folder.getAbsolutePath() + File.separator +
					"AutoSchedule.db", null);
		}
		else {
			helper = new DbHelper(context);
			// DbHelper's onCreate is empty, so a newly created file has no tables and the version
			// query below throws.
			db = helper.getWritableDatabase();
		}
		
		Cursor cursor = null;
		try {
			// A missing TApplicationVersion table throws here and sends control to the catch
			// block, which builds the schema. An empty table causes neither creation nor upgrade.
			cursor = db.rawQuery("SELECT * FROM TApplicationVersion", null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
		    		int major = cursor.getInt(cursor.getColumnIndex("major_version"));
		    		int minor = cursor.getInt(cursor.getColumnIndex("minor_version"));
		    		int build = cursor.getInt(cursor.getColumnIndex("build_version"));
		    		int patch = cursor.getInt(cursor.getColumnIndex("patch_version"));
		    		String patchText = cursor.getString(cursor.getColumnIndex("patch_text"));
		    		
		    		Version version = new Version(major, minor, build, patch, patchText);
		    		
		    		if (!ScheduleUtils.liteBuild) {
						Log.d("DbManager", "DB Version " + version.getVersionName());
					}
		    		
		    		// Three outcomes: stored version equals the app version, the stored version is
		    		// not older (the database comes from a newer build), or the stored version is
		    		// older and needs migrating.
		    		if (version.isSameAs(ScheduleUtils.majorVersion, 
							   ScheduleUtils.minorVersion,
							   ScheduleUtils.buildVersion,
							   ScheduleUtils.patchVersion)) {
		    			// no need to do anything
		    			
		    		} else if (!version.isOlderThan(ScheduleUtils.majorVersion, 
					   ScheduleUtils.minorVersion,
					   ScheduleUtils.buildVersion,
					   ScheduleUtils.patchVersion)) {
		    			
			    		// The message resource is formatted with the stored version name. Showing
			    		// the dialog needs a context that can host windows, such as an Activity.
			    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(String.format(context.getResources().getString(R.string.msg_version_not_same), 
								version.getVersionName()));
						builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ScheduleUtils.showResetDialog(context, null);
							}
						});
						builder.create().show();
		    		
		    		} else { // needs to upgrade
		    			// All migration steps share this one transaction. A step that throws out
		    			// of migrateSchema skips setTransactionSuccessful, so endTransaction in
		    			// the finally block rolls every step back.
		    			db.beginTransaction();
		    			try {
			    			// do checks to upgrade schema properly
			    			migrateSchema(version, context);
			    			
			    			db.setTransactionSuccessful();
			    			if (!ScheduleUtils.liteBuild) {
				    			Log.d("DbManager", "Upgrade success");
				    		}
		    			
		    			} catch (Exception e) {
		    				e.printStackTrace();
		    				
							// The failure dialog is built and shown before the finally block runs,
							// and the rollback happens right after. The constructor itself then
							// returns normally.
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							
							builder.setMessage(context.getResources().getString(R.string.msg_upgrade_failed));
							builder.setNeutralButton("OK", null);
							AlertDialog dlg = builder.create();
							// The wrapped exception is thrown from the dismiss callback, so it
							// surfaces on the thread that dispatches the dialog's dismissal, not
							// from this constructor.
							dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
							    @Override public void onDismiss(DialogInterface dialog) {
							        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							        // NEW_TASK lets startActivity work when the context is not an
							        // Activity.
							        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							        // A "package" URI built from this app's package name picks the
							        // app's own details page in system settings.
							        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
							        context.startActivity(intent);
							        // rethrow the upgrade failure once the settings screen is opened
							        throw new RuntimeException(e);
							    }
							});
							dlg.show();		    				
		    				
		    			} finally {
		    				db.endTransaction();
		    			}
		    		}
				}
    		}
		} catch (Exception e) {
			// First-run path. It runs outside any transaction, so a failure partway leaves the
			// tables created before it in place.
			if (!ScheduleUtils.liteBuild) {
				Log.d("CREATE DB", "Initialization New Database...");
            }
            createSchema(db);
            executeSeedScript(db);
            insertDefaultRows(db);
        }
		finally {
			// Close errors are swallowed so they cannot mask the result of the work above.
			try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {}
		}
	}
	
	/**
	 * New installs get their tables only from this text. A column added here also needs a matching
	 * step in migrateSchema so that upgraded databases reach the same shape. SQLite maps the type
	 * names by affinity and does not enforce VARCHAR lengths. "LONG PRIMARY KEY" is not INTEGER
	 * PRIMARY KEY, so ids are not rowid aliases and are not assigned automatically.
	 */
	private static String getCreateSchemaSql() {
		String sql = "";
		
		sql += "CREATE TABLE TSchedule";
		sql += " ( id_schedule LONG PRIMARY KEY," +
							" kode_schedule VARCHAR(25)," +
							" type TINYINT," + 
							" package_name VARCHAR," +  
							" number VARCHAR(100)," +
							" message VARCHAR(1000)," +
							" save_message BIT," + 
							" sim_card TINYINT," + 
							" schedule TINYINT," +
							" schedule_date VARCHAR(255)," + 
							" schedule_time VARCHAR(25),"+
							" number_of_days INT,"+
							" after_call_seconds INT,"+
							" cancel_schedule LONG,"+
							" repetition INT,"+
							" notification INT," +
							" random_range_time INT,"+ 
							" notification_on_run BIT,"+
							" auto_run_skipped BIT,"+
							" confirmation BIT,"+
							" reduce_schedule_minutes INT,"+
							" active BIT,"+
							" counter INT," +
							" hidden BIT";
		// Each statement ends with " GO ", which the executor methods split on. The trailing empty
		// piece is dropped by split.
		sql += " ) GO ";
		
		sql += "CREATE TABLE TScheduleTarget";
		sql += " ( id_scheduletarget LONG PRIMARY KEY," +
							" id_schedule LONG," +
							" number VARCHAR(100)," +
							" message VARCHAR(1000)," +
							" number_encrypt VARCHAR(100)," +
							" message_encrypt VARCHAR(1000),"+
							" schedule_date LONG";
		sql += " ) GO ";
		
		sql += "CREATE TABLE TScheduleLog";
		sql += " ( id_schedulelog LONG PRIMARY KEY," +
							" id_schedule LONG," +
							" kode_schedule VARCHAR," +
							" desc_schedule VARCHAR," +
							" schedule_date LONG," +
							" date LONG," +
							" type TINYINT," + 
							" number VARCHAR(100)," +
							" message VARCHAR(1000)";
		sql += " ) GO ";
		
		sql += "CREATE TABLE TApplicationVersion";
		// name is the key; insertDefaultRows adds the single row the constructor later reads with
		// moveToFirst.
		sql += " ( name VARCHAR(50) PRIMARY KEY," +
							" major_version INT," +
							" minor_version INT," + 
							" build_version INT," +
							" patch_version INT," + 
							" patch_text VARCHAR(25)," + 
							" first_install_time_from_server BIT," + 
							" first_install_time VARCHAR," +
							" last_connect_time LONG," +
							" connect_interval INT," +
							" pro_text VARCHAR," +
							" is_gift BIT";
		sql += " ) GO ";
		
		// Has no key. The code treats it as a single-row table, inserting one row and updating it
		// without a WHERE clause.
		sql += "CREATE TABLE TGeneralSettings";
		sql += " ( keep_log_days INT," +
							" confirm_repeat BIT," +
			                " max_sms_day INT," +
			                " max_sms_hour INT," +
			                " delay_sms DECIMAL(5,2)," +
			                " day_sent_date LONG," +
			                " day_sent_ctr INT," +
			                " hour_sent_date LONG," +
			                " hour_sent_ctr INT," +
			                " hour_sent_next LONG," +
			                " hour_sent_max INT";
		sql += " ) GO ";
		
		return sql;
	}
	
	/**
	 * The result is run by executeSeedScript. For an empty string, split returns one empty piece,
	 * which the blank check skips, so no statement runs.
	 */
	private static String getSeedScript() {
		String sql = "";
		
		return sql;
	}
	
	/**
	 * Columns not put here, such as last_connect_time and first_install_time, start as NULL.
	 */
	private static void insertDefaultRows(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		cv.put("name", "Auto SMS/USSD/Call");
		cv.put("major_version", ScheduleUtils.majorVersion);
		cv.put("minor_version", ScheduleUtils.minorVersion);
		cv.put("build_version", ScheduleUtils.buildVersion);
		cv.put("patch_version", ScheduleUtils.patchVersion);
		cv.put("patch_text", ScheduleUtils.patchText);
		cv.put("connect_interval", 10);
		cv.put("is_gift", false);
		db.insert("TApplicationVersion", null, cv);
		
		// Clearing stops the version keys from going into the settings insert, where those columns
		// do not exist.
		cv.clear();
		cv.put("keep_log_days", 60);
		cv.put("confirm_repeat", 1);
		cv.put("max_sms_day", 0);
		cv.put("max_sms_hour", 200);
		cv.put("delay_sms", 5);
		db.insert("TGeneralSettings", null, cv);
	}
	
	/**
	 * Rebuilds a table with only the listed columns, emitting four statements: create TableTemp,
	 * copy the named columns, drop the old table, rename the copy. For example, ("T", "a INT, b
	 * VARCHAR") gives "CREATE TABLE TTemp (a INT, b VARCHAR) GO INSERT INTO TTemp SELECT a, b FROM
	 * T GO DROP TABLE T GO ALTER TABLE TTemp RENAME TO T GO". Every listed column must already
	 * exist in the old table, and columns left out are lost.
	 */
	private static String buildRecreateTableSql(String tableName, String selectColumns) {
		String sql = "";
		String[] parts;
		String columnName;
		
		sql += "CREATE TABLE " + tableName + "Temp" + " (" + selectColumns + ") GO ";
		
		sql += "INSERT INTO " + tableName + "Temp" + " SELECT ";
		
		// Columns are found by splitting on commas, so a definition containing a comma, like
		// DECIMAL(5,2), would be cut in two.
		parts = selectColumns.split(",");
		for (int i=0; i < parts.length; i++) {
			columnName = parts[i].trim();
			// The name is the text before the first space. A part without a space makes indexOf
			// return -1, and substring throws.
			columnName = columnName.substring(0, columnName.indexOf(" "));
			if (i > 0) {
				sql += ", ";
			}
			sql += columnName;
		}
		sql += " FROM " + tableName +	" GO ";
																		
		sql += "DROP TABLE " + tableName + " GO ";
		sql += "ALTER TABLE " + tableName + "Temp" + " RENAME TO " + tableName + " GO ";
		
		return sql;
	}
	
	/**
	 * Uses the static connection, so a DbManager must have been constructed in this process first,
	 * otherwise db is null.
	 */
	public static void resetDatabase(Context context) {
		// The shared connection is closed before its file is deleted. Nothing reopens it; a new
		// DbManager creates a fresh schema.
		db.close();
		// The path must match the one the constructor builds, or a different file would be
		// deleted.
		if (ScheduleUtils.testMode) {
			File folder = new File(
					Environment.getExternalStorageDirectory().getAbsolutePath() +
					File.separator + "DEBUG-DB" + 
					File.separator);

			File file = new File(
					folder.getAbsolutePath() + File.separator +
					"AutoSchedule.db");
			
			file.delete();
		}
		else {
			// Context.deleteDatabase also removes the database's journal files from private
			// storage.
			context.deleteDatabase("AutoSchedule.db");
		}
	}
	
	/**
	 * Splits on exactly " GO ", so no statement text may contain that sequence, not even inside a
	 * string literal.
	 */
	private static void createSchema(SQLiteDatabase db) {
		String sql = getCreateSchemaSql();
		for (String statement: sql.split(" GO ")) {
            if (statement.trim().length() == 0)
                continue;
            db.execSQL(statement);
        }
	}
	
	/**
	 * Used by migrateSchema to run each step's batch. Blank pieces are skipped, and an execSQL
	 * failure propagates to the constructor's transaction.
	 */
	private static void executeStatements(SQLiteDatabase db, String sql) {
		for (String statement: sql.split(" GO ")) {
            if (statement.trim().length() == 0)
                continue;
            db.execSQL(statement);
        }
	}
	
	private static void executeSeedScript(SQLiteDatabase db) {
		String sql = getSeedScript();
		for (String statement: sql.split(" GO ")) {
            if (statement.trim().length() == 0)
                continue;
            db.execSQL(statement);
        }
	}
	
	private static void migrateSchema(Version version, Context context) {
		String sql = "";
		
		if (version.checkUpgradeTo(1, 0, 0, 2)) {
			sql += "ALTER TABLE TApplicationVersion ADD COLUMN is_pro BIT GO ";
			executeStatements(db, sql);
		}
		
		if (version.checkUpgradeTo(1, 0, 0, 3)) {
			// Resetting keeps the previous step's ALTER from running again, which would fail with
			// a duplicate column.
			sql = "";
			sql += "ALTER TABLE TSchedule ADD COLUMN counter INT GO ";
			executeStatements(db, sql);
		}
		
		if (version.checkUpgradeTo(1, 0, 0, 4)) {
			sql = "";
			sql += "ALTER TABLE TSchedule ADD COLUMN auto_run_skipped BIT GO ";
			
			// Creates the settings table with one column and one row keeping 60 days of log.
			sql += "CREATE TABLE TGeneralSettings";
			sql += " ( keep_log_days INT";
			sql += " ) GO ";
			
			sql += "INSERT INTO TGeneralSettings(keep_log_days) VALUES (60) GO ";
			
			executeStatements(db, sql);
		}
		
		if (version.checkUpgradeTo(1, 0, 0, 5)) {
			Cursor cursor = null;
			try {
				// COUNT(*) always yields one row, so the default row is inserted only when the
				// table is empty.
				cursor = db.rawQuery("SELECT COUNT(*) FROM TGeneralSettings", null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						if (cursor.getInt(0) == 0) {
							db.execSQL("INSERT INTO TGeneralSettings(keep_log_days) VALUES (60)");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
	                try {
	                	cursor.close();
	                }
	                catch (Exception e) {}
				}
			}
		}
		
		if (version.checkUpgradeTo(1, 0, 0, 6)) {
			sql = "";
			sql += "ALTER TABLE TSchedule ADD COLUMN random_range_time INT GO ";
			sql += "ALTER TABLE TSchedule ADD COLUMN notification_on_run BIT GO ";
			
			executeStatements(db, sql);
		}
		
		if (version.checkUpgradeTo(1, 0, 0, 7)) {
			sql = "";
			
			boolean isPro = false;
			Cursor cursor = null;
			try {
				// If the is_pro column does not exist, the query throws and isPro stays false.
				cursor = db.rawQuery("SELECT is_pro FROM TApplicationVersion", null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						if (cursor.getInt(cursor.getColumnIndex("is_pro")) == 1)
							isPro = true;
					}
				}
			} catch (Exception e) {
				// do nothing
			} finally {
				if (cursor != null) {
	                try {
	                	cursor.close();
	                }
	                catch (Exception e) {}
				}
			}
			
			// 1.0.0.7 branch updates only
			if (isPro) {
				// Both branches add the same four columns; only the pro branch also writes a
				// pro_text value.
				sql += "ALTER TABLE TSchedule ADD COLUMN save_message BIT GO ";
				sql += "ALTER TABLE TGeneralSettings ADD COLUMN first_install_time_from_server BIT GO ";
				sql += "ALTER TABLE TGeneralSettings ADD COLUMN first_install_time VARCHAR GO ";
				sql += "ALTER TABLE TApplicationVersion ADD COLUMN pro_text VARCHAR GO ";				
				sql += "UPDATE TApplicationVersion SET pro_text='" + "AuLl" + "' GO ";
			}
			else {
				sql += "ALTER TABLE TSchedule ADD COLUMN save_message BIT GO ";
				sql += "ALTER TABLE TGeneralSettings ADD COLUMN first_install_time_from_server BIT GO ";
				sql += "ALTER TABLE TGeneralSettings ADD COLUMN first_install_time VARCHAR GO ";
				sql += "ALTER TABLE TApplicationVersion ADD COLUMN pro_text VARCHAR GO ";
			}
			
			// drop the is_pro column by recreating the table without it
			sql += buildRecreateTableSql("TApplicationVersion", 
				"name VARCHAR(50) PRIMARY KEY, " +
				"major_version INT, " +
				"minor_version INT, " + 
				"build_version INT, " +
				"patch_version INT, " + 
				"patch_text VARCHAR(25), " + 
				"pro_text VARCHAR");
			
			executeStatements(db, sql);			
		}
		
		if (version.checkUpgradeTo(1, 0, 0, 8)) {
			
			sql = "";
			sql += "ALTER TABLE TSchedule ADD COLUMN number_of_days INT GO ";
			sql += "ALTER TABLE TSchedule ADD COLUMN after_call_seconds INT GO ";
			sql += "ALTER TABLE TSchedule ADD COLUMN reduce_schedule_minutes INT GO ";
			
			sql += "ALTER TABLE TScheduleLog ADD COLUMN kode_schedule VARCHAR GO ";
			sql += "ALTER TABLE TScheduleLog ADD COLUMN desc_schedule VARCHAR GO ";
			
			// Log rows are deleted first, so the rebuild that follows copies an empty table.
			sql += "DELETE FROM TScheduleLog GO ";
			
			sql += buildRecreateTableSql("TScheduleLog", 
					"id_schedulelog LONG PRIMARY KEY, id_schedule LONG, kode_schedule VARCHAR, desc_schedule VARCHAR," +
					" schedule_date LONG, date LONG, type TINYINT, number VARCHAR(100), message VARCHAR(1000)");
			
			executeStatements(db, sql);
		}
		
		if (version.checkUpgradeTo(1, 0, 0, 9)) {
			Cursor cursor = null;
			try {
				// Rewrites stored schedule_date text for schedule types 2, 4, 5 and 6 into new
				// formats. Rows with a null or blank date are left unchanged. An exception stops
				// the remaining rows without failing the migration.
				cursor = db.rawQuery("SELECT id_schedule, schedule, schedule_date FROM TSchedule WHERE schedule IN (2, 5, 4, 6)", null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						do {
							long id_schedule = cursor.getLong(cursor.getColumnIndex("id_schedule"));
							int schedule = cursor.getInt(cursor.getColumnIndex("schedule"));
							String scheduleDate = cursor.getString(cursor.getColumnIndex("schedule_date"));
							
							String newScheduleDate = "";
							if (scheduleDate != null && scheduleDate.trim().length() > 0) {
								String[] parts;
								String part;
								String dayCode;
								SimpleDateFormat sdf;
								Date date;
								
								switch (schedule) {
								// Calendar numbers run from SUNDAY=1 to SATURDAY=7, so "Mon, Wed"
								// becomes "2, 4". Unrecognised names are dropped.
								case 2: // day names converted to Calendar day numbers
									parts = scheduleDate.split(",");
									newScheduleDate = "";
									for (int i=0; i < parts.length; i++) {
										dayCode = "";
										part = parts[i].trim();
										if (part.equals("Mon")) {
											dayCode = "" + Calendar.MONDAY;
										} else if (part.equals("Tue")) {
											dayCode = "" + Calendar.TUESDAY;
										} else if (part.equals("Wed")) {
											dayCode = "" + Calendar.WEDNESDAY;
										} else if (part.equals("Thu")) {
											dayCode = "" + Calendar.THURSDAY;
										} else if (part.equals("Fri")) {
											dayCode = "" + Calendar.FRIDAY;
										} else if (part.equals("Sat")) {
											dayCode = "" + Calendar.SATURDAY;
										} else if (part.equals("Sun")) {
											dayCode = "" + Calendar.SUNDAY;
										}
										
										if (dayCode.length() > 0) {
											if (newScheduleDate.length() > 0) newScheduleDate += ", ";
											newScheduleDate += dayCode;
										}
									}
									
									break;
								case 4: // day and month
									// Parses a day number and English month name, then reformats
									// with the app's output pattern for type 4. Text that does not
									// parse gets a fixed fallback.
									sdf = new SimpleDateFormat("dd MMMM", Locale.US);
									try {
										date = sdf.parse(scheduleDate);
										
										sdf = ScheduleUtils.getOutputDateFormat(schedule);
										newScheduleDate = sdf.format(date);
										
									} catch (Exception e) {
										newScheduleDate = "01/01";
									}
									
									break;
								case 5: // full date
								case 6:
									// Types 5 and 6 share the full-date pattern with a year, using
									// the same parse-and-reformat steps and their own fallback.
									sdf = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
									try {
										date = sdf.parse(scheduleDate);
										
										sdf = ScheduleUtils.getOutputDateFormat(schedule);
										newScheduleDate = sdf.format(date);
										
									} catch (Exception e) {
										newScheduleDate = "2015/01/01";
									}
							
									break;
								}
								
								ContentValues cv = new ContentValues();
								cv.put("schedule_date", newScheduleDate);
					
								// id_schedule is a long read from the row, so joining it into the
								// WHERE clause yields a plain number.
								db.update("TSchedule", cv, "id_schedule=" + id_schedule, null);
							}
							
						} while (cursor.moveToNext());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					try {
						cursor.close();
					}
					catch (Exception e) {}
				}
			}
		}
		
		if (version.checkUpgradeTo(1, 0, 1, 0)) {
			// Existing settings rows get confirm_repeat = 1, the same value new installs receive.
			String sql_ = "ALTER TABLE TGeneralSettings ADD COLUMN confirm_repeat BIT GO "+
						  "UPDATE TGeneralSettings SET confirm_repeat = 1 GO ";
			executeStatements(db, sql_);
		}
		
		if (version.checkUpgradeTo(1, 2, 0, 1)) {
			sql = "ALTER TABLE TApplicationVersion ADD COLUMN first_install_time_from_server BIT GO ";
			sql += "ALTER TABLE TApplicationVersion ADD COLUMN first_install_time VARCHAR GO ";
			sql += "ALTER TABLE TApplicationVersion ADD COLUMN last_connect_time LONG GO ";
			sql += "ALTER TABLE TApplicationVersion ADD COLUMN connect_interval INT GO ";
			sql += "ALTER TABLE TApplicationVersion ADD COLUMN is_gift BIT GO ";
			
			// The rebuild keeps only keep_log_days and confirm_repeat. The trailing space in the
			// last definition is removed by trim in buildRecreateTableSql.
			sql += buildRecreateTableSql("TGeneralSettings", 
							"keep_log_days INT, " +
							"confirm_repeat BIT ");
			
			executeStatements(db, sql);
			
			// Runs after executeStatements because these columns exist only once the ALTERs have
			// run. With no WHERE clause, every version row is updated.
			ContentValues cv = new ContentValues();
			cv.put("connect_interval", 10);
			cv.put("is_gift", false);
			db.update("TApplicationVersion", cv, null, null);
		}
		
		if (version.checkUpgradeTo(1, 2, 3, 1)) {
			String sql_ = "";
			
			// Same definition as in getCreateSchemaSql, so upgraded and new databases match.
			sql_ = "CREATE TABLE TScheduleTarget";
			sql_ += " ( id_scheduletarget LONG PRIMARY KEY," +
								" id_schedule LONG," +
								" number VARCHAR(100)," +
								" message VARCHAR(1000)," +
								" number_encrypt VARCHAR(100)," +
								" message_encrypt VARCHAR(1000),"+
								" schedule_date LONG";
			sql_ += " ) GO ";
			
			sql_ += "ALTER TABLE TGeneralSettings ADD COLUMN max_sms_day INT GO ";
			sql_ += "ALTER TABLE TGeneralSettings ADD COLUMN max_sms_hour INT GO ";
			sql_ += "ALTER TABLE TGeneralSettings ADD COLUMN delay_sms DECIMAL(5,2) GO ";
			// Sets the same sending limits and delay that insertDefaultRows gives new installs.
			sql_ += "UPDATE TGeneralSettings SET max_sms_day = 0, max_sms_hour = 200, delay_sms = 5 GO ";
			executeStatements(db, sql_);
		}
		
		if (version.checkUpgradeTo(1, 2, 3, 2)) {
			String sql_ = "";
			
			sql_ = "ALTER TABLE TSchedule ADD COLUMN hidden BIT GO ";
			// Existing schedules get 0 instead of NULL for the new column.
			sql_ += "UPDATE TSchedule SET hidden=0 GO ";
			sql_ += "ALTER TABLE TGeneralSettings ADD COLUMN day_sent_date LONG GO ";
			sql_ += "ALTER TABLE TGeneralSettings ADD COLUMN day_sent_ctr INT GO ";
			sql_ += "ALTER TABLE TGeneralSettings ADD COLUMN hour_sent_date LONG GO ";
			sql_ += "ALTER TABLE TGeneralSettings ADD COLUMN hour_sent_ctr INT GO ";
			sql_ += "ALTER TABLE TGeneralSettings ADD COLUMN hour_sent_next LONG GO ";
			sql_ += "ALTER TABLE TGeneralSettings ADD COLUMN hour_sent_max INT GO ";
			
			executeStatements(db, sql_);
		}
		
		if (version.checkUpgradeTo(1, 2, 3, 3)) {
			String sql_ = "";
			
			sql_ = "ALTER TABLE TSchedule ADD COLUMN package_name VARCHAR GO ";
			
			executeStatements(db, sql_);
		}
		
		// Stamps the current app version so the next construction takes the equal-version branch.
		// This runs inside the transaction, so it rolls back if a later step fails.
		ContentValues cv = new ContentValues();
		cv.put("major_version", ScheduleUtils.majorVersion);
		cv.put("minor_version", ScheduleUtils.minorVersion);
		cv.put("build_version", ScheduleUtils.buildVersion);
		cv.put("patch_version", ScheduleUtils.patchVersion);
		cv.put("patch_text", ScheduleUtils.patchText);
		db.update("TApplicationVersion", cv, null, null);
		
		AppVersionManager.resetServerInstallFlag(db);
	}
	
	/**
	 * Returns the shared static connection, which a later construction may replace and
	 * resetDatabase may close.
	 */
	public SQLiteDatabase getDatabase() {
		return db;
	}
	
	/**
	 * Fixed at version 1 with empty callbacks, so the helper only opens or creates the file and
	 * never triggers onUpgrade. All schema work happens in DbManager.
	 */
	private static class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context context) {
			super(context, "AutoSchedule.db", null, 1);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
	}
}
