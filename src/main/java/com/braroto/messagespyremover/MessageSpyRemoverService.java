/*
 * Runs as a foreground service that looks for apps spying on messages, calls, recordings and
 * location, and reports each find through an event log, toasts, a sound and by opening
 * MainActivity. A main-thread Handler drives a repeating timer that broadcasts a check action;
 * checkReceiver catches it and calls startCheck, which runs ScanTask on a new thread. ScanTask
 * refreshes per-app sent-byte records for packages that hold SMS and network permissions, then
 * picks a suspect with findMostActiveApp or findSuspectApp and stores it in lastType, lastPackage
 * and lastLabel for a bound client to read. onStartCommand routes call, SMS, screen and toggle
 * events by an integer extra, and the scanning and checkInProgress flags keep checks from
 * overlapping.
 */
package com.braroto.messagespyremover;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MessageSpyRemoverService extends Service {
	
	/**
	 * Set to the service itself in onCreate; checkPhoneStatePermission reads it, so that check
	 * works only once onCreate has run.
	 */
	private static Context appContext;
	
	/**
	 * Created in onCreate on the main thread, so every Runnable the scan thread posts to it
	 * (toasts, activity starts) runs on the main looper.
	 */
	public Handler handler;
	
	/**
	 * Evaluated at construction and set again to the same test in onCreate; ScanTask asks for
	 * usage access only when it is true.
	 */
	Boolean sdk24OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	
	/**
	 * Hands the running service object to a client bound in the same process, so the client can
	 * call getLastPackage, getLastAppLabel and getLastType directly.
	 */
	public class LocalBinder extends Binder {
		MessageSpyRemoverService getService() {
			return MessageSpyRemoverService.this;
		}		
	}
	
	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Set to null in onCreate; checkReceiver releases it inside a try, so with no recorder the
	 * call throws into the empty catch and the check goes on.
	 */
	private MediaRecorder recorder = null;
	
	/**
	 * Static and shared: onCreate creates an empty player, playCloudSound and reportStealthSms
	 * release it and replace it with one for their sound, and shutdown releases whichever player
	 * is current.
	 */
	static MediaPlayer mediaPlayer;
	
	private PendingIntent alarmIntent;
	
	private boolean alarmScheduled = false;
	
	/**
	 * True from a SCREEN_ON event until screenOffRunnable consumes it; it decides whether a screen
	 * that stays on for the configured delay is written to Prefs as on.
	 */
	private boolean screenOn = false;
	/**
	 * Number from the latest start intent's CallNumber extra, or "Unknown?"; cases 6, 7 and 10 of
	 * onStartCommand copy it into outgoingNumber or incomingNumber, which the log messages print.
	 */
	private String callNumber = null;
	private String incomingNumber = null;
	private String outgoingNumber = null;
		
	/**
	 * Two-step ringer state across call events: case 7 sets ringerWasSilent for a silent ringer
	 * with the screen off, case 8 moves it into silentRestorePending, and case 9 clears the
	 * pending flag and may start the call recording check.
	 */
	private boolean ringerWasSilent = false;
	private boolean silentRestorePending = false;
	
	private EventLog eventLog;
	
	/**
	 * Guards checkReceiver against running twice at once; periodicCheckRunnable also skips its
	 * broadcast while this or scanning is set.
	 */
	private boolean checkInProgress = false;

	private boolean recorderReleased;
	private boolean recorderActive;
	private boolean callActive;
	
	/**
	 * Each of the four fix sources keeps a time and an app; ScanTask keeps the app only when its
	 * time is above zero and then zeroes the time, so a fix is weighed in one check and its app
	 * can become excludedPackage.
	 */
	private long gpsFixTime = 0;
	private String gpsFixApp = null;
	
	private long networkFixTime = 0;
	private String networkFixApp = null;
	
	private long coarseFixTime = 0;
	private String coarseFixApp = null;
	
	private long fusedFixTime = 0;
	private String fusedFixApp = null;
	
	/**
	 * detectionType is the kind of the current check, set in startCheck and possibly changed to 9
	 * by ScanTask; lastType keeps the kind of the most recent non-whitelisted detection.
	 */
	private int detectionType = 0;
	private int lastType = 0;
	
	/**
	 * Package and label of the current scan's find, copied into lastPackage and lastLabel when the
	 * find is not whitelisted.
	 */
	private String detectedPackage = null;
	private String detectedLabel = null;
	
	private String lastPackage = null;
	private String lastLabel = null;	
    
    private AudioManager audioManager;
    private int ringerMode;

	public String getLastAppLabel() {
		return lastLabel;
	}
	
	public String getLastPackage() {
		return lastPackage;
	}
	
	public int getLastType() {
		return lastType;
	}
	
	public boolean isAlarmScheduled() {
		return alarmScheduled;
	}
	
	private AlarmManager alarmManager;
	
	/**
	 * True from startCheck until ScanTask finishes or leaves early for missing usage access;
	 * startCheck ignores new requests while it is set.
	 */
	private boolean scanning = false;
	
	/**
	 * Make the first GPS check and the first network check in ScanTask a type 9 pass, which only
	 * consumes the stored fix data and reports nothing.
	 */
	private boolean firstGpsCheck = true;
	private boolean firstNetworkCheck = true;
	
    /**
     * processCount bounds the findSuspectApp loops over runningProcesses and skipProcessFlags, so
     * all three have to agree in length; a set skip flag passes the process over unless
     * whitelistExcluded lets it in.
     */
    private int processCount;
    
    private List<ActivityManager.RunningAppProcessInfo> runningProcesses;
    
    private boolean []skipProcessFlags;	
	
	/**
	 * Package findSuspectApp weighs its picks against and that ScanTask falls back to when the
	 * search finds none; ScanTask sets it before each search.
	 */
	private String excludedPackage = null;
	
	private boolean initialized;
	
	/**
	 * One AppTrafficRecord per candidate package; ScanTask clears every active flag, updateTraffic
	 * sets it again for the packages that pass this scan's filter, and findMostActiveApp reads
	 * only active records.
	 */
	private List<AppTrafficRecord> trafficRecords;
	
	{
		new Runnable() {
			public void run() {
				showCenterToast("PLEASE NOTE:\n\nYour Phone is NOT ROOTED!");
				showCenterToast("You should DISABLE the Detection of Stealth SMSs (on WireTap Removal Settings page)");
			}
		};
		new Runnable() {
			public void run() {
				reportStealthSms();
			}
		};
	}
	
	/**
	 * Shows nothing when toasts are turned off in Prefs. Callers on the scan thread reach it
	 * through Runnables posted to handler, so the toast is made on the main thread.
	 */
	public void showBottomToast(CharSequence message) {
		Context ctx = getApplicationContext();
		boolean show;
		show = Prefs.areToastsEnabled(ctx);
		if (show) {
			Toast toast = Toast.makeText(getApplicationContext(), 
					message,
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.BOTTOM, 0, 0);			
			toast.show();
		}
	}
	
	/**
	 * Same as showBottomToast but centred; used for the permission warning and the stealth SMS
	 * warning.
	 */
	public void showCenterToast(CharSequence message) {
		Context ctx = getApplicationContext();
		boolean show;
		show = Prefs.areToastsEnabled(ctx);
		if (show) {
			Toast toast = Toast.makeText(getApplicationContext(), 
					message,
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);			
			toast.show();
		}
	}
	
	/**
	 * Posted three times by ScanTask when usage access is missing; toasts queue, so the long
	 * message stays up for three turns while the settings screen is open.
	 */
	Runnable usageAccessRunnable = new Runnable() {
		public void run() {
			showBottomToast("PLEASE NOTE:\n\n"
					+ " In order for this app to work, you need to:\n\n"
					+ "1. Click on Message Spy Remover app, and\n\n"
					+ "2. Set Permit usage access to On.");
		}
	};
	
	Runnable recordingWarningRunnable = new Runnable() {
		public void run() {
			showBottomToast("WireTap Removal Periodic Check:\nRecording DETECTED!");
		}
	};
	
	/**
	 * Marks a warning as active in Prefs and brings MainActivity up. FLAG_ACTIVITY_NEW_TASK is
	 * needed because the start comes from a service context, and CLEAR_TOP drops any activities
	 * above an existing MainActivity.
	 */
	Runnable openAppRunnable = new Runnable() {
		public void run() {
			Prefs.setWarningActive(getApplicationContext(), true);
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	};

	/**
	 * Sums the sent bytes of every summary bucket for one uid on one network type, over the span
	 * from time 0 to now. Any exception ends the sum early and the bytes added so far are
	 * returned; the stats object is closed in finally. Example: buckets of 400 and 250 tx bytes
	 * for the uid plus one for another uid give 650.
	 */
	@SuppressLint("NewApi")
	private long getNetworkBytes(int networkType, String subscriberIdInput, int uid) {
		NetworkStatsManager networkStatsManager = getApplicationContext().getSystemService(NetworkStatsManager.class);
		NetworkStats networkStats = null;
		
		long bytes = 0;
		try {
			networkStats = networkStatsManager.querySummary(networkType, subscriberIdInput, 0, System.currentTimeMillis());
	        do {
	        	NetworkStats.Bucket bucket = new NetworkStats.Bucket();
	        	networkStats.getNextBucket(bucket);
	        	
	        	if (bucket.getUid() == uid) {
	        		bytes += bucket.getTxBytes();
	        	}
	            
	        } while(networkStats.hasNextBucket());
		} catch (Exception ex) {
		} finally {
			if (networkStats != null)
				networkStats.close();
		}
			
        return bytes;
	}	


	/**
	 * Only mobile queries need a subscriber id; any other type gets an empty string, which is also
	 * what getTxBytes passes for Wi-Fi.
	 */
	@SuppressLint("MissingPermission")
	private String getSubscriberId(Context context, int networkType) {
		if (networkType == ConnectivityManager.TYPE_MOBILE) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getSubscriberId();
		}
		return "";
	}
	
	/**
	 * Refuses new work while a scan runs, so a request that arrives mid-scan is dropped rather
	 * than queued.
	 */
	private void startCheck(int type) {
		if (!scanning) {
			detectionType = type;
			switch (detectionType) {
			case 4:
			case 5:
			case 6:
				// Hidden calls (4, 5) and message reading (6) start a scan. Any other type just
				// overwrites detectionType, and only while no scan is running.
				scanning = true;
				new Thread(new ScanTask()).start();
				break;
			}			
		}
	}
	
	/**
	 * Runs on its own thread, and Looper.prepare lets this thread create Handlers and toasts. The
	 * scan checks usage access, rebuilds traffic data for SMS-capable apps, then reports according
	 * to detectionType, and clears scanning at the end of each path.
	 */
	@SuppressLint("NewApi")
	class ScanTask implements Runnable {
		public void run() {
			Looper.prepare();
			
			// Without usage access the settings page is opened and the scan ends before touching
			// any record; clearing scanning here lets the next request try again.
			if (sdk24OrLater) {
				if (!hasUsageAccess()) {
					Intent usageIntent;
					usageIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
					usageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(usageIntent);
					
					handler.post(usageAccessRunnable);
					handler.post(usageAccessRunnable);
					handler.post(usageAccessRunnable);
					scanning = false;
					return;
				}
			}
						
			// Every record starts the scan inactive; only packages that reach updateTraffic below
			// become active again, so findMostActiveApp ignores apps that no longer pass the
			// filter.
			for (int i=0;i<trafficRecords.size();i++)
				trafficRecords.get(i).active = false;
			
			String whiteList;
			
			whiteList = Prefs.getWhiteList(getApplicationContext());
			
			final Context ctx = getApplicationContext();
			
            PackageManager pm = ctx.getPackageManager();
            
            List<PackageInfo> packages;
            
            packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
            
            String pkg;
            String permissionText;      
            
            // Each installed package goes through the filter; any exception for one package is
            // caught at the bottom of the loop and only skips that package.
            for (PackageInfo pi: packages) {
            	
            	try {
	            	ApplicationInfo info;
	            	
	                info = pi.applicationInfo;
	                
	                // The process name is used as the package name for every lookup below.
	                pkg = info.processName;
	                
	                // The label is discarded; the call matters because getApplicationInfo throws
	                // NameNotFoundException when the process name is not an installed package, and
	                // the catch then skips this package.
	                pm.getApplicationLabel(pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA));
	                
	            	String[] permissions = pi.requestedPermissions;

	            	int uid = info.uid;
	            	
            		int [] permissionFlags = null;

            		int permissionFlagCount = 0;

            		// Grant flags are read only above API 22; at or below it every requested
            		// permission is put into the text as present.
            		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            			permissionFlags = pi.requestedPermissionsFlags;
            			
            			if (permissionFlags != null) {
            				permissionFlagCount = permissionFlags.length; 
            			}		            			
            		}		                		

            		permissionText = null;
                	int permissionCount = 0;
                	
            		if (permissions != null) {
            			permissionCount = permissions.length;
            		}

                	for (int j=0;j<permissionCount;j++) {
                		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                		{
	            			// Flags are read only when there is one per permission; otherwise each
	            			// step appends just the newline, so no permission name reaches the
	            			// text.
	            			if ((permissionFlags != null) && (permissionCount == permissionFlagCount)) {
	            				if (j<permissionFlagCount) {
	            					if ((permissionFlags[j] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
	            						// permissionText starts as null, and Java string concatenation turns
	            						// the first append into "null" plus the text. So after the
	            						// loop permissionText is null only when the package requests no
	            						// permissions.
	            						permissionText += permissions[j];
	            					} else {
	            						permissionText += "REJECTED_PERMISSION";
	            					}
	            				}
	            			}
                		}
                		else {
	                		permissionText += permissions[j];
                		}
                		
                		permissionText += "\n";
                	}
                	
                	// Candidate rule, as substring tests on the text: READ_SMS and INTERNET, plus
                	// RECEIVE_BOOT_COMPLETED or RECEIVE_SMS, for a package outside isTrustedApp.
                	// Example: granted INTERNET, READ_SMS and RECEIVE_SMS pass; with READ_SMS
                	// rejected the text holds REJECTED_PERMISSION in its place and the package
                	// fails.
                	boolean candidate = false;
                	
                	if ((permissionText != null) && !isTrustedApp(pkg)) {
                		candidate = permissionText.contains("READ_SMS")
                				&& permissionText.contains("INTERNET")
                				&& (permissionText.contains("RECEIVE_BOOT_COMPLETED")
                						|| permissionText.contains("RECEIVE_SMS"));
                	}
                	
                	if (!candidate)
                		continue;
                		
            		// Further exclusions by fixed package names and prefixes, then by the user
            		// whitelist, which is one string tested with contains.
            		if (pkg.equals(""))
            			continue;
                		
        			if (pkg.contains("com.facebook."))
        				continue;
        			
        			if (pkg.contains("com.google.android."))
        				continue;
        			
        			if (pkg.contains("com.sec.android.input"))
        				continue;
        			
        			if (pkg.equals("com.viber.voip"))
        				continue;
        			
        			if (pkg.equals("com.tencent.mm"))
        				continue;
        			
        			if (pkg.contains("com.imo.android."))
        				continue;
        			
        			if (pkg.contains("com.badoo."))
        				continue;
        			
        			if (pkg.contains("com.igg.android."))
        				continue;
        			
        			if (pkg.contains("com.skype."))
        				continue;
        			
        			if (whiteList.contains(pkg))
        				continue;
        			
    				// Refreshes or creates this package's traffic record and marks it active.
    				updateTraffic(pkg, uid);
				} catch (Exception ex) {
				}
            } /* for all packages */
			
			String perpetrator;

			// Reporting by check kind. The branches follow the same order: find a package, look up
			// its label, test the whitelist, log, and for a non-whitelisted find store the last*
			// fields and alert by sound and by opening the app as Prefs allow.
			switch (detectionType) {
			case 1 : // Recording (Sound)
					// With excludedPackage cleared, the fallback after a null pick is also null,
					// so a failed search logs as UNKNOWN.
					excludedPackage = null;
					perpetrator = findSuspectApp(detectionType);
										
					if (perpetrator == null)
						detectedPackage = excludedPackage;
					else 
						detectedPackage = perpetrator;
					
					if (detectedPackage == null) {
						detectedPackage = null;
						detectedLabel = null;						
					} else {
						try {							
							// A failed label lookup leaves the label null, which also makes the
							// log say UNKNOWN even when a package was found.
							detectedLabel = pm.getApplicationLabel(pm.getApplicationInfo(detectedPackage, PackageManager.GET_META_DATA)).toString();
						}
						catch (Exception ex) {
							detectedLabel = null;
						}						
					}
					
					boolean whitelistRec = false;
					if (detectedPackage != null)
						whitelistRec = whiteList.contains(detectedPackage);

					
					if (Prefs.isLogEnabled(ctx)) {
						String msg = null;
						
						if (!whitelistRec) {
							msg =  getTimestamp() + ":\nA Recording was Detected.\n";
							
							if ((detectedLabel==null) || (detectedPackage==null)) {
								msg = msg + "Recording made by UNKNOWN App.\n";
							} else {
								msg = msg + "Recording seems to be made by App\n"
										+ detectedLabel + " (" + detectedPackage + ")\n";
							}
							eventLog.add(msg);
						} else 
						if (Prefs.isLogWhitelistedEnabled(ctx)) 
						{
							msg =  getTimestamp() + ":\nA Recording was Detected.\n";
													
							msg = msg + "Recording seems to be made by WHITELISTED App\n"
									+ detectedLabel + " (" + detectedPackage + ")\n";
							eventLog.add(msg);
						}
					}
					
					if (!whitelistRec) 
					{
						lastType = detectionType;
						lastPackage = detectedPackage;
						lastLabel = detectedLabel;
						
						if (Prefs.isAlertSoundEnabled(ctx)) {
							playCloudSound(); 
						}
						
						if (Prefs.isOpenAppOnDetectionEnabled(ctx)) {
							handler.post(openAppRunnable);
						}
					}
					
					// The periodic toast appears only when the app is not opened for this find,
					// that is for whitelisted finds or with opening turned off.
					if (whitelistRec || !Prefs.isOpenAppOnDetectionEnabled(ctx)) {
						if (Prefs.arePeriodicToastsEnabled(ctx)) {
							handler.post(recordingWarningRunnable);
						} 
					}
					
					break;
					
			case 2 : // Caller Recording (outgoing call)
			case 3: // Caller Recording (incoming call)
					excludedPackage = null;
					// Both call directions search with type 2; detectionType still tells outgoing
					// from incoming for the log text.
					perpetrator = findSuspectApp(2);
										
					if (perpetrator == null)
						detectedPackage = excludedPackage;
					else 
						detectedPackage = perpetrator;					

					if (detectedPackage == null) {
						detectedPackage = null;
						detectedLabel = null;						
					} else {
						try {
							detectedLabel = pm.getApplicationLabel(pm.getApplicationInfo(detectedPackage, PackageManager.GET_META_DATA)).toString();
						}
						catch (Exception ex) {
							detectedLabel = null;
						}
					}
					
					boolean whitelistVC = false;
					if (detectedPackage != null)
						whitelistVC = whiteList.contains(detectedPackage);

					
					if (Prefs.isLogEnabled(ctx)) {
						String msg = "";
						if (!whitelistVC) {
							
							if (detectionType == 2)
								msg =  getTimestamp() + ":\nA Call to " + outgoingNumber + " was being Recorded.\n";
							else
								msg =  getTimestamp() + ":\nA Call from " + incomingNumber + " was being Recorded.\n";
							
								
							if ((detectedLabel==null) || (detectedPackage==null)) {
								msg = msg + "Call Recording made by UNKNOWN App.\n";
							} else {
								msg = msg + "Call Recording seems to be made by App\n"
										+ detectedLabel + " (" + detectedPackage + ")\n";
							}
							 						
							eventLog.add(msg);
						} else 
						if (Prefs.isLogWhitelistedEnabled(ctx))
						{
							if (detectionType == 2)
								msg =  getTimestamp() + ":\nA Call to " + outgoingNumber + " was being Recorded.\n";
							else
								msg =  getTimestamp() + ":\nA Call from " + incomingNumber + " was being Recorded.\n";
							
							msg = msg + "Call Recording seems to be made by WHITELISTED App\n"
									+ detectedLabel + " (" + detectedPackage + ")\n";
							eventLog.add(msg);
						}
					}
					
					if (!whitelistVC) 
					{
						lastType = detectionType;
						lastPackage = detectedPackage;
						lastLabel = detectedLabel;
						
						if (Prefs.isAlertSoundEnabled(ctx)) {
							playCloudSound(); 
						}
						
						if (Prefs.isOpenAppOnDetectionEnabled(ctx)) {
							handler.post(openAppRunnable);
						}
					}
						
					break;
					
			case 4 : // Hidden Calls
			case 5 : // Call Recording
				// No package search runs in this branch, so package and label stay null, the
				// whitelist test stays false, and the log reports an UNKNOWN app; sound and
				// opening the app still follow Prefs.
				detectedPackage = null;
				detectedLabel = null;

				boolean whitelistOC = false;
				if (detectedPackage != null)
					whitelistOC = whiteList.contains(detectedPackage);
				
				String msg = "";
				
				if (Prefs.isLogEnabled(ctx)) {	
				
					if (!whitelistOC) {
						if (detectionType == 4)
							msg =  getTimestamp() + ":\nA possibly Hidden Call to " + outgoingNumber + " was Detected.\n";
						else
							msg =  getTimestamp() + ":\nA possibly Hidden Call from " + incomingNumber + " was Detected.\n";
							
							
						if ((detectedLabel==null) || (detectedPackage==null)) {
							msg = msg + "Call Recording made by UNKNOWN App.\n";
						} else if (detectionType == 4) {
							msg = msg + "Hidden Call seems to be made by App\n"
									+ detectedLabel + " (" + detectedPackage + ")\n";
						} else {
							msg = msg + "Hard to tell what App is responsible. It MAY have been\n"
									+ detectedLabel + " (" + detectedPackage + ")\n";								
						}

						eventLog.add(msg);
					} else
					if (Prefs.isLogWhitelistedEnabled(ctx)) 
					{
						if (detectionType == 4)
							msg =  getTimestamp() + ":\nA possibly Hidden Call to " + outgoingNumber + " was Detected.\n";
						else
							msg =  getTimestamp() + ":\nA possibly Hidden Call from " + incomingNumber + " was Detected.\n";
							
						if (detectionType == 4) {
							msg = msg + "Hidden Call seems to be made by App\n"
									+ detectedLabel + " (" + detectedPackage + ")\n";
						} else {
							msg = msg + "Hard to tell what App is responsible. It MAY have been\n"
									+ detectedLabel + " (" + detectedPackage + ")\n";							
						}
						eventLog.add(msg);

					}
				}
				
				if (!whitelistOC) {
					lastType = detectionType;
					lastPackage = detectedPackage;
					lastLabel = detectedLabel;
					
					if (Prefs.isAlertSoundEnabled(ctx)) {
						playCloudSound(); 
					}
					
					if (Prefs.isOpenAppOnDetectionEnabled(ctx)) {
						handler.post(openAppRunnable);
					}
				}						
							
				break;
				
			case 7 : // GPS fix
			case 9: // GPS fix check
				String excl;
				
				excl = null;
				
				// The stored fix app survives only if a fix time was recorded since the last
				// check; zeroing the time makes the next check drop the app unless a new fix
				// arrives. Example: gpsFixTime 1500 with app X keeps X now, and the next check
				// clears it.
				if (gpsFixTime > 0) {
					excl = gpsFixApp;
				}
				
				gpsFixTime = 0;
					
				gpsFixApp = excl;

				excl = null;
				if (networkFixTime > 0) {
					excl = networkFixApp;
				}
				
				networkFixTime = 0;
					
				networkFixApp = excl;
								
				// The first location check is turned into type 9, which skips the block below and
				// reports nothing, so only later checks report.
				if (firstGpsCheck) {
					detectionType = 9;
					firstGpsCheck = false;
				}					
				
				if (detectionType != 9) {
					perpetrator = null; 
					
					// The GPS fix app is the default exclusion; the network fix app replaces it
					// unless isSecurityApp matches it.
					excludedPackage = gpsFixApp;
					
					if (!isSecurityApp(networkFixApp)) {
						excludedPackage = networkFixApp;
					}
					
					perpetrator = findSuspectApp(detectionType);
					
					// When the search finds nothing, the app that held the fix is reported
					// instead.
					if (perpetrator == null)
						detectedPackage = excludedPackage;
					else 
						detectedPackage = perpetrator;
					
					if (detectedPackage == null) {
						detectedPackage = null;
						detectedLabel = null;						
					} else {
						try {
							detectedLabel = pm.getApplicationLabel(pm.getApplicationInfo(detectedPackage, PackageManager.GET_META_DATA)).toString();
						}
						catch (Exception ex) {
							detectedLabel = null;
						}
					}
										
					boolean whitelistMR = false;
					if (detectedPackage != null)
						whitelistMR = whiteList.contains(detectedPackage);

					
					if (Prefs.isLogEnabled(ctx)) {
						msg = "";
						
						if (!whitelistMR) {
							if (detectionType == 7) {
								msg =  getTimestamp() + ":\nYour Location (by GPS) has been Read.\n";
							} else {
								msg =  getTimestamp() + ":\nYour Location (by Network) has been Read.\n";
							}
								
							if ((detectedLabel==null) || (detectedPackage==null)) {
								msg = msg + "Location is Read by UNKNOWN App.\n";
							} else {
								msg = msg + "It seems to have been Read by App\n"
										+ detectedLabel + " (" + detectedPackage + ")\n";
							}
							 						
							eventLog.add(msg);
						} else 
						if (Prefs.isLogWhitelistedEnabled(ctx))
						{
							if (detectionType == 7) {
								msg =  getTimestamp() + ":\nYour Location (by GPS) has been Read.\n";
							} else {
								msg =  getTimestamp() + ":\nYour Location (by Network) has been Read.\n";
							}
							
							msg = msg + "It seems to have been Read by WHITELISTED App\n"
									+ detectedLabel + " (" + detectedPackage + ")\n";
							eventLog.add(msg);
						}
					}
					
					if (!whitelistMR) 
					{
						lastType = detectionType;
						lastPackage = detectedPackage;
						lastLabel = detectedLabel;
						
						if (Prefs.isAlertSoundEnabled(ctx)) {
							playCloudSound(); 
						}
						
						if (Prefs.isOpenAppOnDetectionEnabled(ctx)) {
							handler.post(openAppRunnable);
						}
					}
				}
					
				break;
				
			// Same flow as the GPS branch, using the coarse and fused fix data and its own
			// first-check flag.
			case 8: // Network fix check
				excl = null;
				
				if (coarseFixTime > 0) {
					excl = coarseFixApp;							
				}
				
				coarseFixTime = 0;
				
				coarseFixApp = excl;
				
				excl = null;
				
				if (fusedFixTime > 0) {
					excl = fusedFixApp;								
				}
				
				fusedFixTime = 0;
				
				fusedFixApp = excl;					
				
				if (firstNetworkCheck) {
					detectionType = 9;
					firstNetworkCheck = false;
				}

				if (detectionType != 9) {
					perpetrator = null; 
					
					excludedPackage = coarseFixApp;
					
					if (!isSecurityApp(fusedFixApp)) {
						excludedPackage = fusedFixApp;
					}					
					
					perpetrator = findSuspectApp(detectionType);
					
					if (perpetrator == null)
						detectedPackage = excludedPackage;
					else 
						detectedPackage = perpetrator;					
					
					if (detectedPackage == null) {
						detectedPackage = null;
						detectedLabel = null;						
					} else {
						try {
							detectedLabel = pm.getApplicationLabel(pm.getApplicationInfo(detectedPackage, PackageManager.GET_META_DATA)).toString();
						}
						catch (Exception ex) {
							detectedLabel = null;
						}
					}
					
					boolean whitelistMR = false;
					if (detectedPackage != null)
						whitelistMR = whiteList.contains(detectedPackage);

					
					if (Prefs.isLogEnabled(ctx)) {
						msg = "";
						
						if (!whitelistMR) {
							if (detectionType == 7) {
								msg =  getTimestamp() + ":\nYour Location (by GPS) has been Read.\n";
							} else {
								msg =  getTimestamp() + ":\nYour Location (by Network) has been Read.\n";
							}
								
							if ((detectedLabel==null) || (detectedPackage==null)) {
								msg = msg + "Location is Read by UNKNOWN App.\n";
							} else {
								msg = msg + "It seems to have been Read by App\n"
										+ detectedLabel + " (" + detectedPackage + ")\n";
							}
							 						
							eventLog.add(msg);
						} else 
						if (Prefs.isLogWhitelistedEnabled(ctx))
						{
							if (detectionType == 7) {
								msg =  getTimestamp() + ":\nYour Location (by GPS) has been Read.\n";
							} else {
								msg =  getTimestamp() + ":\nYour Location (by Network) has been Read.\n";
							}
							
							msg = msg + "It seems to have been Read by WHITELISTED App\n"
									+ detectedLabel + " (" + detectedPackage + ")\n";
							eventLog.add(msg);
						}
					}
					
					if (!whitelistMR) 
					{
						lastType = detectionType;
						lastPackage = detectedPackage;
						lastLabel = detectedLabel;
						
						if (Prefs.isAlertSoundEnabled(ctx)) {
							playCloudSound(); 
						}
						
						if (Prefs.isOpenAppOnDetectionEnabled(ctx)) {
							handler.post(openAppRunnable);
						}
					}
				}					
				
				break;
						
			case 6 : // Message Reading
				// Only a record that sent more than 160 bytes past its baseline can be picked;
				// with no such record nothing is logged or alerted.
				perpetrator = findMostActiveApp();
				
				if (perpetrator != null) {
					if (perpetrator == null) {
						detectedPackage = null;
						detectedLabel = null;
					} else {
						detectedPackage = perpetrator;

						try {
							detectedLabel = pm.getApplicationLabel(pm.getApplicationInfo(detectedPackage, PackageManager.GET_META_DATA)).toString();
						}
						catch (Exception ex) {
							detectedLabel = null;
						}
					}					
					
					
					boolean whitelist = false;
					if (detectedPackage != null)
						whitelist = whiteList.contains(detectedPackage);

					
					if (Prefs.isLogEnabled(ctx)) {
						msg = "";
						
						if (!whitelist) {
							msg =  getTimestamp() + ":\nA Message Spying Attempt was Detected.\n";
								
							if ((detectedLabel==null) || (detectedPackage==null)) {
								msg = msg + "Done by an UNKNOWN App.\n";
							} else {
								msg = msg + "Done by App\n"
										+ detectedLabel + " (" + detectedPackage + ")\n";
							}
							 						
							eventLog.add(msg);
						} else if (Prefs.isLogWhitelistedEnabled(ctx))
						{
							msg =  getTimestamp() + ":\nA Message Spying Attempt was Detected.\n";
							msg = msg + "Done ny WHITELISTED App\n"
									+ detectedLabel + " (" + detectedPackage + ")\n";
							eventLog.add(msg);
						}
					}
					
					if (!whitelist) 
					{
						lastType = detectionType;
						lastPackage = detectedPackage;
						lastLabel = detectedLabel;
						
						if (Prefs.isAlertSoundEnabled(ctx)) {
							playCloudSound(); 
						}
						
						if (Prefs.isOpenAppOnDetectionEnabled(ctx)) {
							handler.post(openAppRunnable);
						}
					}
					
				} 
							
				break;
				
			}
			
			// Cleared after every branch so startCheck accepts the next request.
			scanning = false;
		}
	}
	
	/**
	 * Leaves the foreground state and removes the notification posted by updateNotification.
	 */
	public void stopForegroundNotice() {
		stopForeground(true);
	}
	
	/**
	 * Drops the notification, stops the timer, then stops the service; onDestroy then unregisters
	 * the receivers through shutdown.
	 */
	public void stopMonitoring() {
		stopForegroundNotice();
		cancelAlarm();
		stopSelf();	
	}
	

	/**
	 * Builds the tap-to-open notification for the enabled or disabled state and posts it as
	 * foreground notification 1 through the builder that fits the API level; calling it again
	 * replaces the notice with the same id.
	 */
	public void updateNotification() {
		Intent notificationIntent;	
		
		Context ctx = getApplicationContext();
		String contentText;
		String contentTitle;
		String tickerText;
		int icon;
		
		
		PendingIntent pendingIntent;
		
		if (Prefs.isServiceEnabled(getApplicationContext())) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				icon = R.drawable.icon_enabled_for_bw_24;
			} else {
				icon = R.drawable.icon_24;
			}			
			notificationIntent = new Intent(ctx, MainActivity.class);
			tickerText = "Message Spy Remover Enabled";
			contentText = "Tap to Disable or Configure.";
			contentTitle = "Message Spy Remover Enabled";			
		} else {
			notificationIntent = new Intent(ctx, MainActivity.class);
			tickerText = "Message Spy Remover Disabled";
			contentText = "Tap to Enable.";
			icon = R.drawable.icon_unprotected_24;
			contentTitle = "Message Spy Remover Disabled";
		}
		
		pendingIntent = PendingIntent.getActivity(
				ctx, 
				0,
				notificationIntent,
				0);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startNotificationChannel(contentTitle, contentText, tickerText, icon, pendingIntent);
		} else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			startNotificationLegacy(contentTitle, contentText, tickerText, icon, pendingIntent);
		} else {
			startNotification(contentTitle, contentText, tickerText, icon, pendingIntent);
		}

	}
	
	/**
	 * Path below Jelly Bean, where getNotification is the build call the builder offers.
	 */
	@SuppressWarnings("deprecation")
	private void startNotificationLegacy(CharSequence contentTitle, CharSequence contentText, CharSequence tickerText, int icon, PendingIntent contentIntent) {
		Notification.Builder builder = new Notification.Builder( getApplicationContext() )
			.setContentTitle(contentTitle)
			.setContentText(contentText) 
			.setSmallIcon(icon)
			.setContentIntent(contentIntent)
			.setTicker(tickerText);
		Notification notification = builder.getNotification(); 
		startForeground(1, notification);
	}		
	
	@SuppressWarnings("deprecation")
	private void startNotification(CharSequence contentTitle, CharSequence contentText, CharSequence tickerText, int icon, PendingIntent contentIntent) {
		Notification.Builder builder = new Notification.Builder( getApplicationContext() )
			.setContentTitle(contentTitle)
			.setContentText(contentText) 
			.setSmallIcon(icon)
			.setContentIntent(contentIntent)
			.setTicker(tickerText)
			.setPriority(Notification.PRIORITY_DEFAULT);
		Notification notification = builder.build(); 
		startForeground(1, notification);
	}	
	
	/**
	 * API 26 and up need a channel; createNotificationChannel with an existing id does not add a
	 * second channel, so repeated calls keep one.
	 */
	@SuppressWarnings("deprecation")
	private void startNotificationChannel(CharSequence contentTitle, CharSequence contentText, CharSequence tickerText, int icon, PendingIntent contentIntent) {
		Context ctx = getApplicationContext();
		
		NotificationChannel channel = new NotificationChannel("Message_Spy_Remover_Channel_1", "Message_Spy_Remover_Channel", NotificationManager.IMPORTANCE_HIGH);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(channel);
		
		Notification.Builder builder = new Notification.Builder(ctx, "Message_Spy_Remover_Channel_1")
			.setContentTitle(contentTitle)
			.setContentText(contentText) 
			.setSmallIcon(icon)
			.setContentIntent(contentIntent)
			.setTicker(tickerText)
			.setPriority(Notification.PRIORITY_DEFAULT)
			.setOnlyAlertOnce(true);
		Notification notification = builder.build(); 
		startForeground(1, notification);
	}		
	
	
	
	/**
	 * Runs after the delay that follows SCREEN_ON. If the screen stayed on, screenOn is still true
	 * and Prefs records the screen as on; if SCREEN_OFF came first the flag is false and Prefs
	 * stays off. Example: delay 5 s with the screen off after 2 s gives off; off after 8 s gives
	 * on from 5 s until that event.
	 */
	Runnable screenOffRunnable = new Runnable() {
		public void run() {
			if (screenOn) {
				Prefs.setScreenOn(getApplicationContext(), true);
				screenOn = false;
			} else {
				Prefs.setScreenOn(getApplicationContext(), false);
			}
		}
	};
	
	/**
	 * SCREEN_OFF is written at once; SCREEN_ON is written only by screenOffRunnable after
	 * Prefs.getScreenOnDelay seconds, so brief wake-ups count as off. A delay of 3 becomes 3000
	 * ms.
	 */
	public BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				Prefs.setScreenOn(context, false);
				screenOn = false;
				Prefs.setScreenOn(context, false);
			}

			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				screenOn = true;
				int ms = Prefs.getScreenOnDelay(context);
				ms= ms*1000;
				handler.postDelayed(screenOffRunnable, ms);
			}
		}
	};
	
	/**
	 * Asks AppOpsManager whether this app's uid may read usage stats; only MODE_ALLOWED counts,
	 * and below KitKat the answer is always true.
	 */
	private boolean hasUsageAccess() {
		boolean allowed = true;
		
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.KITKAT) {
			Context ctx = getApplicationContext();

			AppOpsManager appOpsManager;
			appOpsManager = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);

			int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), ctx.getPackageName());
			if (mode != AppOpsManager.MODE_ALLOWED) {
				allowed = false;
			}
		}
		return allowed;
	}

	
    /**
     * Handles the periodic check broadcast. Missing phone-state permission stops the service
     * before anything else.
     */
    public BroadcastReceiver checkReceiver = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(Context context, Intent callIntent) {
            if (!checkPhoneStatePermission()) {
            	return;
            }
            
            // The screen state is refreshed on every broadcast, even one that is dropped below.
            updateScreenState();
            
            if (callIntent == null) {
            	return;
            }
            
        	// Drops a broadcast that arrives while this handler is already running.
        	if (checkInProgress) {
        		return;
        	}
        	
        	checkInProgress = true;
        	
        	// The recorder and call flags are reset before each check starts.
        	recorderActive = false;
        	
            try {
				recorder.release();
			} catch (Exception ex) {
			}
        	recorderReleased = false;
        	
			callActive = false;
			
			
        	// A period of 0, or both check modes off, stops the timer instead of checking;
        	// otherwise a message reading scan starts, which startCheck drops if one is already
        	// running.
        	if (Prefs.getCheckPeriod(context) != 0) {
        		if (Prefs.isPeriodicCheckEnabled(context) || Prefs.isBackgroundCheckEnabled(context)) {
        			if (Prefs.arePeriodicToastsEnabled(context)) { 
        				showBottomToast("Message Spy Remover Periodic Check:\nStill Checking.");
        			}
        			
        			startCheck(6); // 6 = read messages
        		}
        		else {
        			cancelAlarm();
        		}
        	}
        	else
        		cancelAlarm();
        	
        	// Cleared right after startCheck returns; the scan itself runs on, guarded by
        	// scanning.
        	checkInProgress = false;
        }
    };   
    
    /**
     * A start-or-stop broadcast re-reads Prefs and starts or cancels the timer to match.
     */
    public BroadcastReceiver toggleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent toggleIntent) {
        	checkAndSchedule(context);
        }
    };
    
    /**
     * The period is in seconds: 60 posts periodicCheckRunnable 60000 ms ahead. alarmIntent is kept
     * only for cancelAlarm; the timing comes from the handler. A second call posts a second run,
     * and the next run's removeCallbacks clears all pending copies before posting one.
     */
    public void scheduleCheck(Context context) {
    	int period = Prefs.getCheckPeriod(context);
    	
    	if (period != 0) {
			alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			
			
			Intent intent = new Intent("MESSAGE_SPY_REMOVER_CHECK_PERIOD"); 
			alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0); 

			handler.postDelayed(periodicCheckRunnable, period*1000);
			
    		alarmScheduled = true;
    		checkInProgress = false;
    	}
    	else {
    		cancelAlarm();
    	}
    }  
    
	/**
	 * Each step is wrapped in try, so it can run before scheduleCheck has set alarmManager or
	 * alarmIntent; afterwards isAlarmScheduled is false, and onStartCommand schedules again on its
	 * next command.
	 */
	public void cancelAlarm() {
		try {
			alarmManager.cancel(alarmIntent);
		} catch (Exception ex) {
		}
		
		try {
			handler.removeCallbacks(periodicCheckRunnable);
		} catch (Exception ex) {
			
		}
    	alarmScheduled = false;
	}  
    
    /**
     * Each run sends the check broadcast unless a check or scan is under way, then removes any
     * pending copies and posts itself again after the current period, so one copy stays queued. A
     * period of 0 ends the chain.
     */
    Runnable periodicCheckRunnable = new Runnable() { 
        public void run() { 
        	int period = Prefs.getCheckPeriod(getApplicationContext());
        	
        	if (period != 0) {
            	if (!checkInProgress && !scanning) {
            			Intent intent = new Intent("MESSAGE_SPY_REMOVER_CHECK_PERIOD"); 
                		sendBroadcast(intent);
                }
                
                try {
                	handler.removeCallbacks(periodicCheckRunnable);
                } 
                catch (Exception ex) {            	
                }
                
                handler.postDelayed(periodicCheckRunnable, period*1000);
        	}
        } 
    }; 

    /**
     * Sets up shared state before any command: the static context for the permission check, the
     * main-thread handler, the receivers for check, toggle and screen actions, the media player,
     * the event log and an empty traffic list. onStartCommand and the receivers use all of these.
     */
    @SuppressLint("NewApi")
	@Override	
	public void onCreate() {
		super.onCreate();
		
		initialized = false;
		
		appContext = this;
		
		recorder = null;
        
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		handler = new Handler();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        	sdk24OrLater = true;
        }
        else {
        	sdk24OrLater = false;
        }		
		
        IntentFilter filter;
        
        filter = new IntentFilter();
        filter.addAction("MESSAGE_SPY_REMOVER_CHECK_PERIOD");
        // Each receiver registered here is unregistered in shutdown.
        registerReceiver(checkReceiver, filter);
        
        filter = new IntentFilter();
        filter.addAction("MESSAGE_SPY_REMOVER_START_OR_STOP_TIMER");
        registerReceiver(toggleReceiver, filter);
        
        filter = new IntentFilter();
    	filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);
    	
        mediaPlayer = new MediaPlayer();
        
        eventLog = new EventLog(this); 
        
		ringerWasSilent = false;
		silentRestorePending = false;

		updateScreenState();
        
		checkInProgress = false;
		
		
        firstGpsCheck = true;
        firstNetworkCheck = true;
		
		// Capacity 20 covers the limit in findMostActiveApp, which clears the list once it holds
		// more than 18 records.
		trafficRecords = new ArrayList<AppTrafficRecord>(20); 
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		shutdown();
	}
	
	/**
	 * Each unregister is wrapped separately so a receiver that is not registered does not stop the
	 * others; then the player is released and the timer stopped.
	 */
	private void shutdown() {
		try {
			unregisterReceiver(screenReceiver);
		}
		catch (Exception ex) {
			
		}
		
		try {
			unregisterReceiver(checkReceiver);
		}
		catch (Exception ex) {
			
		}
		
		try {
			unregisterReceiver(toggleReceiver);
		}
		catch (Exception ex) {
			
		}
		
        mediaPlayer.release();
		
		cancelAlarm();
	}
	
	/**
	 * Writes the current screen state to Prefs at once, with none of the delay the SCREEN_ON path
	 * applies.
	 */
	private void updateScreenState() {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		
		if (pm.isScreenOn()) {
			Prefs.setScreenOn(getApplicationContext(), true);	
		}	
		else {
			Prefs.setScreenOn(getApplicationContext(), false);
		}		
	}
	
	/**
	 * Starts the timer only with a nonzero period and periodic or background checking on; every
	 * other case cancels it.
	 */
	private void checkAndSchedule(Context ctx) {
		int period = Prefs.getCheckPeriod(ctx);
		
		if (period != 0) {
			if (Prefs.isPeriodicCheckEnabled(ctx) || Prefs.isBackgroundCheckEnabled(ctx)) {
				scheduleCheck(ctx);
			}
			else {
				cancelAlarm();	
			}
		}
		else
			cancelAlarm();		
	}
	
	/**
	 * Matches a fixed set of package names and prefixes; a match keeps a network or fused fix app
	 * from becoming the exclusion in ScanTask.
	 */
	private boolean isSecurityApp(String pkg) {
		return (pkg.equals("com.avast.android.mobilesecurity")
				|| (pkg.contains("com.kms."))
				|| (pkg.contains("com.antivirus"))
				|| (pkg.equals("com.sophos.smsec")));		
		
	}

	/**
	 * Fixed package names that ScanTask never treats as SMS candidates.
	 */
	private boolean isTrustedApp(String pkg) {
		return (pkg.equals("com.braroto.wiretapremoval")
			|| (pkg.equals("com.koebenapps.wiretapdetection")) 
				|| (pkg.equals("com.google.android.gsf.login"))
					|| (pkg.equals("com.android.phone"))
						|| (pkg.equals("com.android.vending")
							|| (pkg.equals("com.wssyncmldm") || pkg.equals("com.google.android.googlequicksearchbox"))));		
		
	}	
		
	/**
	 * Dispatches on the StartedByActivity extra, with 0 when it is missing. A null intent, as on a
	 * sticky restart, only reschedules and refreshes the notification. Every path returns
	 * START_STICKY, so the system restarts the service after it is killed.
	 */
	@Override	
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		if (!checkPhoneStatePermission())
			return START_STICKY;

		
		if (intent == null) {
			checkAndSchedule(this);
			updateNotification();
			return START_STICKY;	
		}
		
		int intentType;
		
		intentType = intent.getIntExtra("StartedByActivity", 0);

			
    	// Read for every command; a missing number becomes "Unknown?".
    	callNumber = intent.getStringExtra("CallNumber");
    	if (callNumber == null)
    		callNumber = "Unknown?";
		
		switch (intentType) {
		// The timer is checked before and after the notification refresh.
		case 3 :
			if (!isAlarmScheduled())
				checkAndSchedule(this);
			updateNotification();
			if (!isAlarmScheduled())
				checkAndSchedule(this);
			break;
			
		// Marks the screen as on and posts screenOffRunnable after one second, which writes on to
		// Prefs unless SCREEN_OFF arrives first.
		case 4 : // Screen on
			if (!isAlarmScheduled())
				checkAndSchedule(this);
			screenOn = true;
			handler.postDelayed(screenOffRunnable, 1000);

			break;
			
		case 6: // Outgoing call
			callNumber = intent.getStringExtra("CallNumber");
			if (callNumber == null)
				callNumber = "Unknown?";					
			outgoingNumber = callNumber;
			// The hidden-call check runs only while the screen is off. This case returns early
			// and skips the notification refresh.
			if (!Prefs.isScreenOn(getApplicationContext()))
				checkHiddenCall();
			return START_STICKY;

		case 7: // Incoming call
			callNumber = intent.getStringExtra("CallNumber");
			if (callNumber == null)
				callNumber = "Unknown?";					
			incomingNumber = callNumber;
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			ringerMode = audioManager.getRingerMode();					
			// A silent ringer is remembered only while the screen is off. Case 8 turns this
			// into a pending flag, and case 9 consumes it.
			if (ringerMode == AudioManager.RINGER_MODE_SILENT && !Prefs.isScreenOn(this)) 
			{
				ringerWasSilent = true;
			}
			return START_STICKY;
		
		// Moves a remembered silent ringer into the pending flag for case 9.
		case 8 :
			if (ringerWasSilent) {
				silentRestorePending = true;
				ringerWasSilent = false;
			}			
			break;
				
		// Consumes the pending flag once, whether or not the check starts.
		case 9 :
			if (silentRestorePending) {
				silentRestorePending = false;
				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				ringerMode = audioManager.getRingerMode();					
				boolean audible = (ringerMode == AudioManager.RINGER_MODE_NORMAL)
						|| (ringerMode == AudioManager.RINGER_MODE_VIBRATE);

				// The recording check starts when the ringer is now normal or vibrate, or while
				// the screen is off.
				if (audible || !Prefs.isScreenOn(this)) {
					checkCallRecordingStart();
				}
			}
			break;
			
		// Stores the sender for the log text, then reports.
		case 10 : // incoming SMS
			callNumber = intent.getStringExtra("CallNumber");
			if (callNumber == null)
				callNumber = "Unknown?";	
			incomingNumber = callNumber;
			reportStealthSms();					
			break;

		// Any other command type only makes sure the timer runs.
		default:
			if (!isAlarmScheduled())
				checkAndSchedule(this);
			break;
		}
		
		updateNotification();
		return START_STICKY;		
	}
	
	/**
	 * Does nothing unless stealth SMS detection is on; then toast, sound and log each follow their
	 * own Prefs switch. The log line names incomingNumber, so the caller sets it first.
	 */
	private void reportStealthSms() {
		Context ctx = getApplicationContext();

		boolean logEnabled;
		boolean toastEnabled;
		boolean soundEnabled;
		String message;
		
		if(Prefs.isStealthSmsDetectionEnabled(ctx)) {
			toastEnabled = Prefs.isStealthSmsToastEnabled(ctx);
			soundEnabled = Prefs.isStealthSmsSoundEnabled(ctx);
			logEnabled = Prefs.isStealthSmsLogEnabled(ctx);
			message = "A Stealth SMS (type 0) from " + incomingNumber + " was Detected.\n";
			
			if (toastEnabled) {
				showCenterToast("************************************\n\n"
						+ "WARNING!\n\n"
						+ "A Stealth SMS (type 0) was Detected.\n\n"
						+ "************************************");
			}
			
			if (soundEnabled) {
				try {
					// The shared player is released and then replaced by a new one for the warning
					// sound. Any failure is ignored, so the detection is still logged.
					mediaPlayer.release();
					mediaPlayer = 
							MediaPlayer.create( 
									this.getApplicationContext(), R.raw.warning);
					mediaPlayer.start();
				} catch (Exception ex) {
				}
    		}
			
			if (logEnabled) {
				eventLog.add(getTimestamp() + ":\n" + message);	
			}
		}
	}
    
    /**
     * Releases the current player and starts the scloud sound; failures are swallowed, so the
     * detection is still logged and the app still opened.
     */
    private void playCloudSound() {
		try {
			mediaPlayer.release();
			final Context ctx = getApplicationContext();
			mediaPlayer = 
					MediaPlayer.create( 
							ctx, R.raw.scloud);
			mediaPlayer.start();
		} catch (Exception ex) {
		}
    }
    
    
	/**
	 * Starts a type 4 scan only when call checks are allowed and hidden call checking is on.
	 */
	private void checkHiddenCall() {
		Context ctx = getApplicationContext();
		if (Prefs.isCallCheckAllowed(ctx) && Prefs.isHiddenCallCheckEnabled(ctx)) {
			startCheck(4);
		}
	}
	
	/**
	 * Type 5 scan under the same call check switch plus the call recording switch.
	 */
	private void checkCallRecordingStart() {
		Context ctx = getApplicationContext();
		if (Prefs.isCallCheckAllowed(ctx) && Prefs.isCallRecordingCheckEnabled(ctx)) {
			startCheck(5);
		}
	}

    /**
     * Uses the static appContext. Without READ_PHONE_STATE it warns, stops monitoring and the
     * service, and returns false so callers return at once.
     */
    private boolean checkPhoneStatePermission() {
        int readPhoneStatePermission = ContextCompat.checkSelfPermission(appContext,
                android.Manifest.permission.READ_PHONE_STATE);

        if (readPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
        	showCenterToast("PLEASE NOTE:\n\nThis App cannot run without Permission to Read the Phone State.\n\n"
        			+ "So please Restart/Disable the App, and do Grant the requested Permission.");

        	stopMonitoring();

        	return false;
        }
        return true;
    }
    
	/**
	 * Formats the current local time as weekday, month name, day, year and 24-hour time for log
	 * entries; a new formatter is made on each call, so the scan thread shares none.
	 */
	private String getTimestamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d yyyy HH:mm:ss");
		Calendar cal = Calendar.getInstance();
		return sdf.format(cal.getTime());		
	}	
    
	/**
	 * Among active records, keeps the one with the largest latest byte count whose latest count
	 * exceeds its baseline by more than 160. Example: A with latest 5000 and baseline 4900 grew
	 * only 100 and is skipped; B with latest 3000 and baseline 2500 beats the starting 0 and wins.
	 */
	private String findMostActiveApp() 
	{
		long suspectTraffic = 0;
		
		String suspect;
		
		suspect = null;
		
		for (int i=0;i<trafficRecords.size();i++) {
			if (trafficRecords.get(i).active) {
				
				String packageName = trafficRecords.get(i).packageName;
				
				long latestBytes = trafficRecords.get(i).getLatestBytes();
				long baselineBytes = trafficRecords.get(i).getBaselineBytes();
				
				if (latestBytes > suspectTraffic && latestBytes - baselineBytes > 160) {
					suspect = packageName;
					suspectTraffic = latestBytes;
				}
			}
		}

        // More than 18 records clears them all, so every package starts a fresh record on its next
        // scan.
        if (trafficRecords.size() > 18) {
        	trafficRecords.clear();
        }
        
        return suspect;
	}
	
	/*
	 * Picks a running process whose granted permissions and label fit the
	 * detection type. Unless the excluded package is whitelisted, a whitelisted
	 * earlier pick may be replaced by a later one.
	 */
	private String findSuspectApp(int type) {
		
		String suspect;
		
		suspect = null;
		
		String whiteList;
		
		whiteList = Prefs.getWhiteList(this);

		
		// whitelistExcluded starts true only for a whitelisted exclusion under strict
		// whitelisting, and strictExclusion keeps that first value. The forced cases below set
		// only whitelistExcluded, which lets skipped processes into the main loop but turns on
		// neither the fallback search nor the strict pick rule.
		boolean whitelistExcluded = false;
		
		boolean strictExclusion = false;
		
		if (excludedPackage != null) {
			whitelistExcluded = (whiteList.contains(excludedPackage)) 
					? Prefs.isWhitelistStrict(this) 
							: false;
			
			strictExclusion = whitelistExcluded;
			
			if (excludedPackage.equals("com.google.android.gms")) {
				whitelistExcluded = true;
			}
			
			if (excludedPackage.equals("com.wsandroid.suite")) {
				whitelistExcluded = true;
			}					
			
			if ((excludedPackage.contains("com.sonyericsson.android.")) && (type==1)) {
				whitelistExcluded = true;
			}
			
			if (type == 2)
				whitelistExcluded = true;
			
			if (type == 3)
				whitelistExcluded = true;							
			
			if ((excludedPackage.contains("com.facebook.")) 
					&& (whiteList.contains(excludedPackage)))
					whitelistExcluded = true;							
		} 
		
        PackageManager pm = getPackageManager();
        
        String[] permissions = null;
        
        // Main search over running processes. Label keywords are matched with case-sensitive
        // contains, hence the spelled-out case variants.
        for (int i=0;i<processCount;i++) {
            if (skipProcessFlags[i] && !whitelistExcluded)
            	continue;
        	
        	String processName = runningProcesses.get(i).processName;
        	
            if ((processName == null) || (processName.equals("com.google.android.apps.maps")))
            	continue;
            
            
            PackageInfo info = null;
            
            try {
            	info = pm.getPackageInfo(processName, PackageManager.GET_PERMISSIONS);
            	permissions = info.requestedPermissions;
            }
            catch (Exception ex) {

            }

            int permissionFlagCount;
            int [] permissionFlags;
            
            permissionFlags = null;
            
            permissionFlagCount = 0;
            
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    			permissionFlags = info.requestedPermissionsFlags;
    			
    			if (permissionFlags != null)
    				permissionFlagCount = permissionFlags.length;
    		}
        	
            int permissionCount = 0;
            
            String permissionText = null;

        	if (permissions!= null)
        		permissionCount = permissions.length;

        	for (int j=0;j<permissionCount;j++) {
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        			if ((permissionFlags != null) && (permissionCount == permissionFlagCount) && (j<permissionFlagCount))
        			{
		        		if ((permissionFlags[j] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
		        			permissionText += permissions[j];
		        		} else {
		        			permissionText += "REJECTED_PERMISSION";
		        		}        			
        			}
        		} else {
	        		permissionText += permissions[j];	        		
        		}        		

        		permissionText = permissionText + "\n";
        	}        	
        	        	
        	// A null text means the process requests no permissions, so it cannot match any kind.
        	if (permissionText == null) 
        		continue;

        	// Location read: needs fine or coarse location and a label keyword; a skipped process
        	// needs a navigation or map word and an exclusion that lets it in.
        	if (type == 7) {
        		boolean locationCapable = permissionText.contains("ACCESS_FINE_LOCATION");
        		
        		locationCapable = locationCapable ||
        				permissionText.contains("ACCESS_COARSE_LOCATION");
        		
        		if (!locationCapable)
        			continue;
        		
        		
        		String nm;
        		
        		nm = null;
        		
        		try {
	            	ApplicationInfo ai = pm.getApplicationInfo(processName, PackageManager.GET_META_DATA);
	                
	            	nm = pm.getApplicationLabel(ai).toString();
        		}
        		catch (Exception ex) {
        			
        		}
        		
        		boolean matched = false;
        		
        		if (nm != null) {
        			if (!skipProcessFlags[i]) {
        				matched = nm.contains("GPS") 
        						|| nm.contains("Gps")
        						|| nm.contains("gps")
        						|| nm.contains("NAVI") 
        						|| nm.contains("Navi")
        						|| nm.contains("TRACK") 
        						|| nm.contains("Track")
        						|| nm.contains("SPEED") 
        						|| nm.contains("Speed")
        						|| nm.contains("MAP") 
        						|| nm.contains("Map") 
        						|| nm.contains("Map")
        						|| nm.contains("Geo")
        						|| nm.contains("Locat")
        						|| nm.contains("Fence");
        			}
        			else {
        				// Skipped processes count only as navigation apps
        				matched = whitelistExcluded
        						&& (nm.contains("NAVI") 
        						|| nm.contains("Navi")
        						|| nm.contains("MAP") 
        						|| nm.contains("Map") 
        						|| nm.contains("map")
        						|| nm.contains("SPEED") 
        						|| nm.contains("Speed")
        						|| nm.contains("Geo")
        						|| nm.contains("Locat")
        						|| nm.contains("Fence"));
        			}
        		}
        		
        		if (!matched)
        			continue;
        		
        		// Under strict exclusion any whitelisted process is passed over and the last match
        		// wins. Otherwise a match replaces the pick only while the pick is null or
        		// whitelisted. Example: A whitelisted, then B, then C, all matching: the pick goes
        		// A, then B, and stays B.
        		if (strictExclusion) {
        			if (whiteList.contains(processName))
        				continue;
        		} else if ((suspect != null) && !whiteList.contains(suspect)) {
        			continue;
        		}
        		
        		suspect = processName;
        	}
        	else if (type == 8) {
        		if (!permissionText.contains("ACCESS_COARSE_LOCATION"))
        			continue;
        		
        		String nm;
        		
        		nm = null;
        		
        		try {
	            	ApplicationInfo ai = pm.getApplicationInfo(processName, PackageManager.GET_META_DATA);
	                
	            	nm = pm.getApplicationLabel(ai).toString();
        		}
        		catch (Exception ex) {
        			
        		}
        		
        		boolean matched = false;
        		
        		if (nm != null) {
        			if (!skipProcessFlags[i]) {
        				matched = nm.contains("GPS") 
        						|| nm.contains("Gps")
        						|| nm.contains("gps")
        						|| nm.contains("NAVI") 
        						|| nm.contains("Navi")
        						|| nm.contains("TRACK") 
        						|| nm.contains("Track")
        						|| nm.contains("SPEED") 
        						|| nm.contains("Speed")
        						|| nm.contains("MAP") 
        						|| nm.contains("Map") 
        						|| nm.contains("Map");
        			}
        			else {
        				// Skipped processes count only as navigation apps
        				matched = whitelistExcluded
        						&& (nm.contains("NAVI") 
        						|| nm.contains("Navi")
        						|| nm.contains("MAP") 
        						|| nm.contains("Map") 
        						|| nm.contains("map"));
        			}
        		}
        		
        		if (!matched)
        			continue;
        		
        		if (strictExclusion) {
        			if (whiteList.contains(processName))
        				continue;
        		} else if ((suspect != null) && !whiteList.contains(suspect)) {
        			continue;
        		}
        		
        		suspect = processName;
        	}
        	else if (type == 1) {
        		if (!permissionText.contains("RECORD_AUDIO"))
        			continue;
        		
        		String nm = null;

        		try {
	            	ApplicationInfo ai = pm.getApplicationInfo(processName, PackageManager.GET_META_DATA);
	                
	            	nm = pm.getApplicationLabel(ai).toString();
        		}
        		catch (Exception ex) {
        			
        		}
        		
        		if (nm == null)
        			continue;
        		
        		if (!nm.contains("REC") 
        				&& !nm.contains("Rec") 
        				&& !nm.contains("rec") 
        				&& !nm.contains("SKYPE") 
        				&& !nm.contains("Skype") 
        				&& !nm.contains("CAM") 
        				&& !nm.contains("Cam") 
        				&& !nm.contains("cam") 
        				&& !nm.contains("KAM") 
        				&& !nm.contains("Kam") 
        				&& !nm.contains("kam") 
        				&& !nm.contains("VID") 
        				&& !nm.contains("Vid") 
        				&& !nm.contains("vid")
        				&& !nm.contains("MESS") 
        				&& !nm.contains("Mess")
        				&& !nm.contains("mess")
        				&& !nm.contains("VOICE") 
        				&& !nm.contains("Voice")
        				&& !nm.contains("voice")
        				&& !processName.contains("insta")
        				&& !processName.contains("snap")
        				&& !processName.contains("camera")) 
        		{
        			continue;
        		}

        		if (strictExclusion) {
        			if (whiteList.contains(processName))
        				continue;
        		} else if ((suspect != null) && !whiteList.contains(suspect)) {
        			continue;
        		}
        		
        		suspect = processName;
        	}
        	else
            if ((type == 2) || (type == 3)) {
            	
            	// Call recording needs RECORD_AUDIO, READ_PHONE_STATE and a REC word in the label.
            	if (!permissionText.contains("RECORD_AUDIO"))
            		continue;
            	
            	if (!permissionText.contains("READ_PHONE_STATE"))
            		continue;
                
        		String nm;
        		
        		nm = null;
        		
        		try {
	            	ApplicationInfo ai = pm.getApplicationInfo(processName, PackageManager.GET_META_DATA);
	                
					nm = pm.getApplicationLabel(ai).toString();
				} catch (Exception ex) {
				}
        		
        		if (nm == null)
        			continue;
        		
    			if (!nm.contains("REC") && 
    					!nm.contains("Rec") && 
            				!nm.contains("rec"))
    				continue;        			
        		
        		if (strictExclusion) {
        			if (whiteList.contains(processName))
        				continue;
        		} else if ((suspect != null) && !whiteList.contains(suspect)) {
        			continue;
        		}
        		
        		suspect = processName;
            }
        } /* read program list */
        
        // Fallback only under strict exclusion: a second pass over the same processes that skips a
        // fixed list of system and common apps, and takes the last non-whitelisted process that
        // has a label and the kind's permissions plus INTERNET or SEND_SMS, or plus INTERNET for
        // sound and call recording.
        if (suspect == null) {
        	if (strictExclusion) {
				for (int i=0;i<processCount;i++) {

					String processName = runningProcesses.get(i).processName;
					
		            if (processName == null)
		            	continue;

		            if ((processName.equals("com.google.android.apps.maps"))
		            		|| (processName.equals("com.android.vending"))
		            				|| (processName.equals("com.anroid.contacs"))
		            						|| processName.contains("com.braroto")
		            								|| processName.equals("com.wssyncmldm")
		            										|| processName.contains("org.mozilla")
		            												|| processName.contains("gallery")
		            												    || processName.contains("com.google.android")
		            														|| processName.contains("skype")
		            																|| processName.contains("settings")
		            																    || processName.contains("contacts")
		            																		|| processName.contains("browser") || processName.equals("com.android.phone"))
		            	continue;
		            
		            
		            PackageInfo info = null;
		            
		            try {
		            	info = pm.getPackageInfo(processName, PackageManager.GET_PERMISSIONS);
		            	permissions = info.requestedPermissions;
		            }
		            catch (Exception ex) {

		            }

		            int permissionFlagCount;
		            int [] permissionFlags;
		            
		            permissionFlags = null;
		            
		            permissionFlagCount = 0;
		            
		    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    			permissionFlags = info.requestedPermissionsFlags;
		    			
		    			if (permissionFlags != null)
		    				permissionFlagCount = permissionFlags.length;
		    		}
		        	
		            int permissionCount = 0;
		            
		            String permissionText = null;
		            
		        	if (permissions!= null)
		        		permissionCount = permissions.length;
		        	
		        	for (int j=0;j<permissionCount;j++) {
		        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		        			if ((permissionFlags != null) && (permissionCount == permissionFlagCount) && (j<permissionFlagCount))
		        			{
				        		if ((permissionFlags[j] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
				        			permissionText += permissions[j];
				        		} else {
				        			permissionText += "REJECTED_PERMISSION";
				        		}        			
		        			}
		        		}
		        		else {
		        			permissionText += permissions[j];
		        		}		        		
		        		permissionText = permissionText + "\n";
		        	}

		        	if (permissionText == null) 
		        		continue;
		        	
		        	if (type == 7) {
		        		if (!permissionText.contains("ACCESS_FINE_LOCATION") 
		        				&& !permissionText.contains("ACCESS_COARSE_LOCATION"))
		        			continue;
		        	

		        		if (!permissionText.contains("INTERNET") 
		        				&& !permissionText.contains("SEND_SMS"))
		        			continue;
		        		
		        		CharSequence nm = null;
		        		
		        		try {
			            	ApplicationInfo ai = pm.getApplicationInfo(processName, PackageManager.GET_META_DATA);
			                
			            	nm = pm.getApplicationLabel(ai).toString();
		        		}
		        		catch (Exception ex) {
		        			
		        		}
		        		
		        		if (nm != null) {
		        			if (strictExclusion) {
			        			suspect = (whiteList.contains(processName) ? suspect : processName);
			        		}
		        		}
		        	}
		        	else
		        	if (type == 8) {
		        			        	
		        		boolean alternate = permissionText.contains("ACCESS_COARSE_LOCATION");
		        		
		        		if (alternate) {
		        			if (!permissionText.contains("INTERNET") 
		        				&& !permissionText.contains("SEND_SMS")) {
		        				alternate=false;
		        			}
		        		}
		        		
		        		if (!alternate)
		        			continue;
		        		

		        		if (!permissionText.contains("INTERNET") 
		        				&& !permissionText.contains("SEND_SMS"))
		        			continue;
		        		
		        		CharSequence nm = null;
		        		
		        		try {
			            	ApplicationInfo ai = pm.getApplicationInfo(processName, PackageManager.GET_META_DATA);
			                
			            	nm = pm.getApplicationLabel(ai).toString();
		        		}
		        		catch (Exception ex) {
		        			
		        		}
		        		
		        		if (nm != null) {
		        			if (strictExclusion) {
			        			suspect = (whiteList.contains(processName) ? suspect : processName);
			        		}
		        		}
		        	} else
		        	if (type == 1) {
			        	// Recording (Sound Only)
			        	
			        	if (!permissionText.contains("RECORD_AUDIO")
			        			|| !permissionText.contains("INTERNET"))
			        		continue;			        		
			        		
			        		CharSequence nm = null;
			        		
			        		try {
				            	ApplicationInfo ai = pm.getApplicationInfo(processName, PackageManager.GET_META_DATA);
				                
				            	nm = pm.getApplicationLabel(ai).toString();
			        		}
			        		catch (Exception ex) {
			        			
			        		}
			        		
			        		if (nm != null) {
			        			if (strictExclusion) {
				        			suspect = (whiteList.contains(processName) ? suspect : processName);
				        		}
			        		}
		        	}						
		        	else
			            if ((type == 2) || (type == 3)) {
		
			            	if (!permissionText.contains("RECORD_AUDIO")
		            			|| !permissionText.contains("READ_PHONE_STATE"))
			            		continue;

			            	if (!permissionText.contains("INTERNET"))
			            		continue;
			            	
			        		CharSequence nm = null;
			        		
			        		try {
				            	ApplicationInfo ai = pm.getApplicationInfo(processName, PackageManager.GET_META_DATA);
				            	
				            	nm = pm.getApplicationLabel(ai).toString();
			        		}
			        		catch (Exception ex) {
			        			
			        		}
			        		
			        		if (nm == null)
			        			continue;
			        		
			        		if (strictExclusion) {
			        			suspect = (whiteList.contains(processName) ? suspect : processName);
			        		}
			        	}
				} /* read program list */
			}
        } 
        
		// Final vetoes: a map pick is dropped when the exclusion is one specific services package,
		// and a whitelisted pick is dropped when the exclusion itself is not whitelisted.
		if (suspect != null) {
			if (excludedPackage != null) {
				if (excludedPackage.equals("com.google.android.gms")) {
					if (suspect.equals("com.google.android.apps.maps")) {
						suspect = null;
					}
				}
			}
		}
		
		if (suspect != null) {
			if ((excludedPackage != null) && !(whiteList.contains(excludedPackage))) {
				if (whiteList.contains(suspect)) {
					suspect = null;
				}
			}
		}		
		
		return suspect;
	}

	/**
	 * Reads the uid's sent bytes from network stats on API 24 and up or from TrafficStats below,
	 * then feeds them to the package's record, creating one if needed, and marks it active.
	 */
	private void updateTraffic(String applicationPackageName, int uid) 
	{
		long traffic = 0;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){            
	    	traffic = getTxBytes(applicationPackageName, uid);
	    }else{
	    	traffic = TrafficStats.getUidTxBytes(uid);
	    }
		
		boolean done = false;
		
		int recordIndex=0;

		for (int i=0;i<trafficRecords.size();i++) {
			if (trafficRecords.get(i).packageName.equals(applicationPackageName)) {
				recordIndex = i;
				// Setting i to 500 ends the loop at the first match while the list holds fewer
				// than 500 records, which the clear above 18 keeps true.
				i=500;
				done=true;
			}				
		}
		
		if (!done) {
			AppTrafficRecord tr;
			tr = new AppTrafficRecord(this, null, applicationPackageName);
			
			tr.update(traffic);
			tr.active = true;
			
			trafficRecords.add(tr);

		} else {

			trafficRecords.get(recordIndex).update(traffic);
			trafficRecords.get(recordIndex).active = true;
			
		}
	}
	
	// Mobile plus Wi-Fi bytes sent by the given uid
	private long getTxBytes(String applicationPackageName, int uid){
	    final Context ctx = getApplicationContext();
	    // Adds the uid's mobile and Wi-Fi sent bytes; each query returns whatever it had summed if
	    // it fails.
	    return getNetworkBytes(ConnectivityManager.TYPE_MOBILE, getSubscriberId(ctx, ConnectivityManager.TYPE_MOBILE), uid)
	    		+ getNetworkBytes(ConnectivityManager.TYPE_WIFI, "", uid);
	}	
	
}
