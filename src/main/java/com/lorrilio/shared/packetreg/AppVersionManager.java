/*
 * Tracks the app's first install time, day counts since install and its pro status, caching each
 * in static fields and storing it in the TApplicationVersion table, whose first row is read and
 * whose rows are all updated. loadInstallTime reads the stored install time and then starts the
 * lazy pro-status load. daysSinceInstall goes through syncFirstInstall, which falls back to the
 * package manager's install time and asks a remote server in the background until the server has
 * supplied one. Pro status is stored as encoded text built from a Google account name and is
 * re-checked against the device's accounts on the main handler. checkConnectInterval decides
 * whether to run requestNews, which can grant or withdraw a gifted pro status and posts news
 * notifications.
 */
package com.lorrilio.shared.packetreg;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.lorrilio.autosmsussdcall.ProductIds;
import com.lorrilio.autosmsussdcall.R;
import com.lorrilio.autosmsussdcall.ScheduleUtils;
import com.lorrilio.gamedev.engine.network.b.c;
import com.lorrilio.gamedev.engine.network.packet.NetworkObject;

public class AppVersionManager {
	
	/**
	 * Install time in epoch milliseconds, -1 until loaded; syncFirstInstall replaces any value
	 * that is zero or less, or later than the current time.
	 */
	private static long firstInstallTime = -1;
	
	/**
	 * True once the server has supplied the install time; while false, every syncFirstInstall call
	 * asks the server again.
	 */
	private static boolean firstInstallFromServer;
		
	public static long daysSinceInstall(Context context, long now) {
		syncFirstInstall(context);
		// A now of -1 means use ScheduleUtils.now(); the millisecond difference is truncated to
		// whole days, e.g. 3 days and 20 hours gives 3.
		long firstInstallTimeLocal = now != -1 ? now - firstInstallTime : ScheduleUtils.now() - firstInstallTime;
		return firstInstallTimeLocal / (1000 * 60 * 60 * 24);
		
	}
	
	public static void loadInstallTime(Context context) {		
		Cursor cursor = null;
		try {			
			cursor = ScheduleUtils.getDatabase().rawQuery("SELECT first_install_time, first_install_time_from_server" +
					" FROM TApplicationVersion", null);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// The install time is stored as encoded text; when there is no row, the cached
				// fields keep their current values.
				firstInstallTime = ProductIds.decodeLong(cursor.getString(cursor.getColumnIndex("first_install_time")));
				int isFirstTimeFromServer = cursor.getInt(cursor.getColumnIndex("first_install_time_from_server"));
				firstInstallFromServer = isFirstTimeFromServer == 1;
			} 			
		} catch(Exception e) {
			ScheduleUtils.logError(e.getMessage());
		} finally {
			try {
				if (cursor != null) cursor.close();
			} catch (Exception _e) {}
		}
		// Fills the pro cache early so later isPro calls need no query.
		isPro(context);
	}
	
	/**
	 * Clears the server flag in memory and in every row, so the next syncFirstInstall asks the
	 * server again.
	 */
	public static void resetServerInstallFlag(SQLiteDatabase db) {
		try {
			AppVersionManager.firstInstallFromServer = false;
			ContentValues values = new ContentValues();		
			values.put("first_install_time_from_server", AppVersionManager.firstInstallFromServer);			
			db.update("TApplicationVersion", values, null, null);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cached pro status, filled by loadProStatus or set directly by setProStatus.
	 */
	private static boolean isPro = false;
	
	/**
	 * Set after a successful read in loadProStatus and cleared again when the account check cannot
	 * run or throws, so isPro retries the load.
	 */
	private static boolean proLoaded = false;
	
	public static void setProStatus(boolean pro, Context context) {
		setProStatus(pro, false, context);
	}
	
	/**
	 * Pro is stored as text encoded from a seed wrapping the device's Google account name, or a
	 * fixed seed when there is none; revoking stores null. A non-gift grant also clears is_gift
	 * and last_connect_time and then runs the connect-interval check.
	 */
	public static void setProStatus(boolean pro, boolean isGift, Context context) {
		isPro = pro;
		String encPro = null;
		if(isPro) {
			String proSeed = "AuLl";
			if(context != null) {
				String googleAcc = ScheduleUtils.getGoogleAccount(context);
				if(googleAcc != null) {
					proSeed = "Au" + googleAcc + "Ll";
				}
			}
			encPro = ProductIds.encodeText(proSeed);
		}
		ContentValues values = new ContentValues();		
		values.put("pro_text", encPro);
		if(pro && !isGift) {
			values.put("is_gift", false);
		}
		// An empty where clause updates every row.
		ScheduleUtils.getDatabase().update("TApplicationVersion", values, "", null);
		if(pro && !isGift) {
			ScheduleUtils.getDatabase().execSQL("UPDATE TApplicationVersion SET last_connect_time = " + "NULL");
			checkConnectInterval(context);
		}
	}
	
	public static boolean isGift() {
		Cursor cursor = null;
		try {
			// No row or any error counts as not a gift.
			cursor = ScheduleUtils.getDatabase().rawQuery("SELECT is_gift FROM TApplicationVersion", null);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int gift = cursor.getInt(cursor.getColumnIndex("is_gift"));
				return gift == 1;
			}			
			return false;
		} catch(Exception e) {
			ScheduleUtils.logError(e.getMessage());
			return false;
		} finally {
			try {
				if (cursor != null) cursor.close();
			} catch (Exception _e) {}
		}
	}
	
	/**
	 * Reads the database only on the first call or after a failed load, then returns the cached
	 * flag.
	 */
	public static boolean isPro(Context context) {
		if(!proLoaded) {
			loadProStatus(context);
		}		
		return isPro;
	}
	
	public static boolean isEarlyUser(Context context) {
		long days = AppVersionManager.daysSinceInstall(context, -1);
		// Up to 45 whole days since install counts as early.
		return days != -1 && days <= 45;
	}
	
	public static boolean isMidUser(Context context) {
		long days = AppVersionManager.daysSinceInstall(context, -1);
		// 46 to 52 whole days since install counts as mid.
		return days != -1 && days > 45 && days <= 52;
	}
	
	public static boolean checkTrialWindow(Context context, Long forceTime) {
		// A forceTime other than -1 is used in place of the current time; the result is true only
		// for 44 to 54 whole days since install.
		if(forceTime != -1) {
			long cal = daysSinceInstall(context, forceTime);
			boolean validated = cal != -1 && cal > 43 && cal <= 54;
			ScheduleUtils.showToast(context, context.getResources().getString(R.string.msg_invalid_time));
			return validated;
		} else {
			return true;
		}
	}
	
	private static synchronized void loadProStatus(final Context context) {
		// Re-checked inside the synchronized method so concurrent first calls read the table only
		// once.
		if(proLoaded) {
			return;
		}
		Cursor cursor = null;
		String proText = null;
		try {
			cursor = ScheduleUtils.getDatabase().rawQuery("SELECT pro_text FROM TApplicationVersion", null);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();		
				proText = cursor.getString(cursor.getColumnIndex("pro_text"));
				// Only the length is checked here, so any stored text of 4 or more characters
				// counts as pro until the account check below runs.
				isPro = proText != null && proText.length() >= ("Au".length() + "Ll".length());
			} else {
				isPro = false;
			}			
		} catch(Exception e) {
			// On a read error proLoaded stays false, so the next isPro call retries.
			return;
		} finally {
			try {
				if (cursor != null) cursor.close();
			} catch (Exception _e) {}		
		}
		proLoaded = true;
		
		// THIS SECTION --> validate pro text with google account of user
		if(!isPro) {
			return;
		}
		// The account check needs both the main handler and a context; without them proLoaded is
		// reset so a later isPro call repeats the load.
		if(ScheduleUtils.mainHandler != null && context != null) {	
			final String encProText = proText;		
			ScheduleUtils.mainHandler.post(new Runnable() {				
				@Override
				public void run() {
					try {
			        	// Re-derives the encoded text for each Google account on the device; pro
			        	// is revoked when none matches, e.g. after the account used when pro was
			        	// set is removed.
			        	AccountManager am = AccountManager.get(context);
			    		Account[] accounts = am.getAccountsByType("com.google");
			    		boolean proTextMatch = false;		    		
			    		for(Account account : accounts) {			    			
			    			String proSeed = "Au" + account.name + "Ll";
			    			if(ProductIds.encodeText(proSeed).equals(encProText)) {
			    				proTextMatch = true;
			    				break;
			    			}
			    		}			    		
			    		if(!proTextMatch) {
			    			// no account matches the stored pro text: revoke pro
			    			setProStatus(false, null);
			    		}
					} catch(Throwable e) {
						// A failure keeps the cached isPro as read but forces a reload on the next
						// isPro call.
						proLoaded = false;
						ScheduleUtils.logError(e.getMessage());
					}				
			    }			
			});
		} else {
			proLoaded = false;
		}	
	}
	
	public static void checkConnectInterval(Context context) {
		boolean requestNews = true;
		Cursor cursor = null;
		try {
			// A sync starts unless a last connect time is set and fewer than connect_interval
			// whole days have passed, e.g. last connect 2 days ago with an interval of 3 skips it;
			// no row or a read error also leads to a sync.
			cursor = ScheduleUtils.getDatabase().rawQuery("SELECT last_connect_time, connect_interval FROM TApplicationVersion", null);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();		
				long lastConnectTime = cursor.getLong(cursor.getColumnIndex("last_connect_time"));		
				int connectInterval = cursor.getInt(cursor.getColumnIndex("connect_interval"));
				long now = ScheduleUtils.now();		
				long days = (now - lastConnectTime) / (1000 * 60 * 60 * 24);
				if(lastConnectTime > 0 && days < connectInterval) {
					requestNews = false;				
				}				
			}			
		} catch(Exception e) {
			ScheduleUtils.logError(e.getMessage());
		} finally {
			try {
				if (cursor != null) cursor.close();
			} catch (Exception _e) {}		
		}		
		if(requestNews) {
			startNewsSync(context);
		}
	}
	
	public static void startNewsSync(final Context context) {
		// Runs on the thread pool so the network work stays off the calling thread; errors are
		// only logged.
		new AsyncTask<Void, Void, Void>() {			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					requestNews(context);
				} catch(Throwable e) {
					ScheduleUtils.logError(e.getMessage());
				}
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public static void syncFirstInstall(final Context context) {
		// An unset or future cached time is replaced by the package manager's install time and
		// persisted with the server flag cleared; if that lookup fails, the stored time becomes 0.
		if(firstInstallTime <= 0 || firstInstallTime > System.currentTimeMillis()) {
			firstInstallTime = 0;
			firstInstallFromServer = false;
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				firstInstallTime = packageInfo.firstInstallTime; // FIRST INSTALL TIME			
			} catch (Exception e) {
				ScheduleUtils.logError(e.getMessage());
			}		
			try {
				ContentValues values = new ContentValues();		
				
				values.put("first_install_time_from_server", firstInstallFromServer);			
				values.put("first_install_time", ProductIds.encodeLong(firstInstallTime));			
				
				ScheduleUtils.getDatabase().update("TApplicationVersion", values, null, null);
			} catch(Exception e) {
				ScheduleUtils.logError(e.getMessage());
			}
		}
		
		// Until the server has answered with an install time, each call asks it again in the
		// background.
		if(!firstInstallFromServer) {
			new AsyncTask<Void, Void, Void>() {			
				@Override
				protected Void doInBackground(Void... params) {
					try {
						requestFirstInstall(context);
					} catch(Throwable e) {
						ScheduleUtils.logError(e.getMessage());
					}
					return null;
				}			
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}	
	
	private static void requestFirstInstall(Context context) {
    	c con = null;
    	try {    		
    		boolean connected = false;
    		// Up to three connection attempts; the 500 ms pause follows only a failed attempt,
    		// since success breaks out of the loop.
    		for(int i=0; i < 3; i++) {
    			try {
    				String server = System.getProperty("appserver.host", "appserver.example");
    				con = new c(server, 7676);
    				connected = true;
    				break;
    			} catch(Exception e) {
    				try {
    					if (con != null) con.d();
    				} catch (Exception ex) {}
    			}
    			try {
    				Thread.sleep(500);
    			} catch(Exception e) {}
    		}
    		if(connected) {    			
    			String emailAccount = ScheduleUtils.getGoogleAccount(context);
    			// Nothing is sent without a Google account name.
    			if(emailAccount != null) {
    				PReqFirstInstall reqInstall = new PReqFirstInstall();
		        	reqInstall.emailAccount = emailAccount;
		        	reqInstall.appName = context.getPackageName();
		        	reqInstall.countryName = ScheduleUtils.getSimCountry(context, false);
		        	reqInstall.firstInstallTimeLocal = firstInstallTime;		        	
		        	reqInstall.appVersion = ScheduleUtils.majorVersion + "." + ScheduleUtils.minorVersion + "." + ScheduleUtils.buildVersion + "." + ScheduleUtils.patchVersion;
		        	try {		        		
		        		con.a(reqInstall);        	        	       
		        		NetworkObject netObj = (NetworkObject) con.a(true, (short) -1001);
		        		long firstInstall = netObj.getLong();
		        		// A positive server time replaces the local one and sets the server flag,
		        		// so later syncFirstInstall calls stop asking; zero or less keeps the
		        		// local time.
		        		if(firstInstall > 0) {
		        			firstInstallFromServer = true;
		        			firstInstallTime = firstInstall; // install time reported by the server takes precedence
		        			ContentValues values = new ContentValues();		
		        			values.put("first_install_time_from_server", firstInstallFromServer);			
		        			values.put("first_install_time", ProductIds.encodeLong(firstInstallTime));
		        			ScheduleUtils.getDatabase().update("TApplicationVersion", values, null, null);
						}		        		
					} catch(Exception e) {
						ScheduleUtils.logError("FIRST INSTALL TIME: " + e.getMessage());
					}	        		
	        	}
    		}    		
    	} finally {
    	   try {
               if (con != null) con.d();            
    	   } catch (Exception ex) {}
        }
    }
	
	private static void requestNews(final Context context) {
    	c con = null;
    	try {    		
    		boolean connected = false;
    		for(int i=0; i < 3; i++) {
    			try {
    				String server = System.getProperty("appserver.host", "appserver.example");
    				con = new c(server, 7676);
    				connected = true;
    				break;
    			} catch(Exception e) {
    				try {
    					if (con != null) con.d();
    				} catch (Exception ex) {}
    			}
    			try {
    				Thread.sleep(500);
    			} catch(Exception e) {}
    		}
    		if(connected) {    			
    			String emailAccount = ScheduleUtils.getGoogleAccount(context);
    			if(emailAccount != null) {
		    		String notification = null;
    	    		PResNews response = null;
		        	// Sent with the request and updated below if the gift state changes, so packet
		        	// -1004 reports the resulting status.
		        	boolean isPro = isPro(context);		        	
    				PReqNews reqNews = new PReqNews();
	    			reqNews.emailAccount = emailAccount;
	    			reqNews.appName = context.getPackageName();
	    			reqNews.is_pro = isPro;
		        	try {		        		
		        		con.a(reqNews);        	        	       
		        		response = (PResNews) con.a(true, (short) -1003);
			    		long lastConnectTime = ScheduleUtils.now();
			    		ContentValues values = new ContentValues();		
			    		if(response.gift == -128) {
			    			// the server grants pro as a gift
			    			if(!isPro) {
			    				setProStatus(true, true, context);
			    				isPro = isPro(context);		
			    				if(isPro) {
			    					values.put("is_gift", true);
			    					notification = String.format(context.getResources().getString(R.string.msg_received_gift), context.getResources().getString(R.string.app_name));
			    					lastConnectTime = 0;
			    				}
			    			}			    			
			    		} else if(response.gift == -126) {
			    			// the server withdraws a gift granted earlier
			    			if(isPro && isGift()) {
			    				// Only a pro status granted as a gift is withdrawn; one set
			    				// without a gift keeps is_gift false and survives.
			    				setProStatus(false, context);
				    			isPro = isPro(context);
				    			if(!isPro) {
				    				values.put("is_gift", false);
				    				notification = context.getResources().getString(R.string.msg_cancel_gift);
				    				lastConnectTime = 0;
				    			}
			    			}			    			
			    		}
		    			// Stored on every successful reply, so the connect interval is measured
		    			// from here unless a gift change set it to 0.
		    			values.put("last_connect_time", lastConnectTime);			
		    			ScheduleUtils.getDatabase().update("TApplicationVersion", values, null, null);	
		    			try {
		    				con.a(new NetworkObject((short) -1004, isPro));
		    			} catch(Exception e) {
		    				ScheduleUtils.logError(e.getMessage());
		    			}
	    				final String[] titles = response.newsTitles;
	    				String[] messages = response.newsMessages;
	    				// Titles and messages are paired by index, and each gets its own
	    				// notification id from 10000 upward, e.g. the third item uses 10002.
	    				for(int i=0; i < titles.length; i++) {
	    					try {
	    						ScheduleUtils.buildNotification(context, titles[i], messages[i], 10000 + i, true);		    						
	    					} catch(Exception e) {
	    						ScheduleUtils.logError(e.getMessage());
	    					}		    					
	    				}
	    				try {
		    				if(notification != null) {
						    	// SHOW NOTIFATION
		    					if(ScheduleUtils.mainHandler != null) {		    						
		    						final String msg = notification;
			    					// Posted one second later, and only when a main handler
			    					// exists.
			    					ScheduleUtils.mainHandler.postDelayed(new Runnable() {										
										@Override
										public void run() {											
											String title = context.getResources().getString(R.string.app_name);
											ScheduleUtils.notifyUser(context, title, msg);					
										}
			        				}, 1000);
		    					}		    					
				        	}
	    				} catch(Exception e) {
	    					ScheduleUtils.logError(e.getMessage());
	    				}
	    				// Five seconds later, a toast shows the app name and the last news title.
	    				if(titles.length > 0) {
	    					try {
			    				if (ScheduleUtils.mainHandler != null) {
			    					ScheduleUtils.mainHandler.postDelayed(new Runnable() {										
										@Override
										public void run() {	
											int lastIndex = titles.length - 1;
											String title = context.getResources().getString(R.string.app_name) + ":\n\n" + titles[lastIndex];
											ScheduleUtils.showToast(context, title);													
										}
			        				}, 5000);
			    				}
	    					} catch(Exception e) {
	    						ScheduleUtils.logError(e.getMessage());
	    					}
	    				}
					} catch(Exception e) {
						ScheduleUtils.logError("REQ NEWS: " + e.getMessage());
					}	        		
	        	}
    		}
    		ScheduleUtils.logInfo("FINISH REQ NEWS " + firstInstallTime);
    	} finally {
    	   try {
               if (con != null) con.d();            
    	   } catch (Exception ex) {}
        }
    }
}
