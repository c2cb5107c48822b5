/*
 * Main screen of the app, shown in one of three looks (disabled, enabled or threat) and driving
 * MessageSpyRemoverService. onCreate picks the look from stored Prefs flags and starts the
 * service. onStart binds to it, and the threat look is filled in from the bound service's last
 * recorded event once binding completes. The three buttons change meaning with the look: during a
 * warning they ignore, whitelist or uninstall the reported app, then close the screen after a
 * delay; otherwise they toggle monitoring, open the whitelist and open settings.
 */
package com.braroto.messagespyremover;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Registers itself as the click listener for all three buttons, so a single onClick dispatches on
 * the view id.
 */
public class MainActivity extends Activity implements View.OnClickListener {
	
	/**
	 * The buttons are found once in onCreate; each show*State method only rewrites their labels,
	 * and onClick decides what a press means from warningActive and the stored enabled flag, not
	 * from the label.
	 */
	private Button        leftButton;
	private Button        middleButton;
	private Button        rightButton;
	private LinearLayout  innerFrame;
	private TextView      mainTextView;
	private TextView      singleLineTextView;
	private ImageView     iconView;
	/**
	 * Created at the end of onCreate and used only to post finishRunnable after a warning is
	 * resolved.
	 */
	private Handler       handler;
	
	/**
	 * Set to the activity itself in onCreate; the service callback, onStart and the permission
	 * check read it, so it is null before onCreate runs.
	 */
	Context       context;
    
    // Message Spy Removal Service
    
    private boolean serviceBound = false;
    /**
     * Assigned in onServiceConnected and not cleared on disconnect; showThreatState guards on
     * serviceBound, while onClick guards on null.
     */
    MessageSpyRemoverService service;
    
    /**
     * Holds the most recently shown dialog so onPause can cancel it; showing another dialog
     * replaces the reference.
     */
    private AlertDialog   alertDialog;
    
    //Message Spy Removal App Info
    
    private boolean          warningActive;
    /**
     * Read from the service in showThreatState; either may stay null, which the whitelist and
     * uninstall actions check before using them.
     */
    private String responsibleAppName  = null;
    private String responsiblePackage  = null;
    
    /**
     * Shared by the bindService calls in startMonitoring and onStart; the cast to LocalBinder
     * works only because the service runs in this process.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            MessageSpyRemoverService.LocalBinder binder =
                    (MessageSpyRemoverService.LocalBinder) iBinder;
            service = binder.getService();
            serviceBound = true;
            // The threat look is drawn here as well because onResume can run before binding
            // finishes, while serviceBound is still false.
            if (Prefs.isWarningActive(context)) {
            	warningActive = true;
            	showThreatState();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    
    /**
     * Maps the service's event type code to a headline ending in a blank line, so showThreatState
     * can append details. For example, type 7 gives the GPS location text. Types 2 and 3 keep the
     * initial call-recording text, and any other value, such as 0 or 9, gives the unknown-event
     * text.
     */
    private String getEventMessage(int type) {
		String message = 
			"A Call Recording has been Detected.\n\n";
		switch (type) {
			case 1:
				message = "A Recording has been Detected.\n\n";
				break;
			case 2:
				break;
			case 3:
				break;
			case 4:
				message = "A Hidden Outgoing Call has been Detected.\n\n";
				break;
			case 5:
				message = "A Hidden Incoming Call has been Detected.\n\n";
				break;
			case 6:
				message = "Your Messages have just been Read.\n\n";
				break;
			case 7:
				message = "Your Location (by GPS) has just been Read.\n\n";
				break;
			case 8:
				message = "Your Location (by Network) has just been Read.\n\n";
				break;
			default:
				message = "An Unknown Event has been Detected.\n\n";
				break;
		}
		return message;
	}
    
    /**
     * Warns when telephony or SMS does not look usable. Any exception leaves the manager null or
     * the state 0, and that is treated the same as a missing SIM.
     */
    private void checkSimState() {
        int simState = 0;
        TelephonyManager telephonyManager = null;
        SmsManager smsManager = null;

        try {
        	telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            simState = telephonyManager.getSimState();
            smsManager = SmsManager.getDefault();
        } catch (Exception ex) {
          // Do Nothing        	
        }

        getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);


        // An absent or locked SIM reports a state other than SIM_STATE_READY and triggers the
        // dialog, unless the suppression flag was stored earlier through the dialog's DNSTA
        // button.
        if ((telephonyManager == null) || (simState != TelephonyManager.SIM_STATE_READY) || (smsManager == null)) {
        	if (!Prefs.isSimWarningSuppressed(this)) {
        	  showOptionsDialog("SORRY!", "As your Device does NOT seem to have a SIM card, OR support Sending and Receiving of SMS Messages, this App MAY NOT work on this Device.\n\nPlease see the FAQs Section of this app.");
        	}
        }
    }
    
    // Start a foreground service (callers only use this on API 26 and later)

    private void startForegroundCompat(Context context, Intent intent) {
        // From API 26 a service started this way must call startForeground shortly afterwards, or
        // the system stops it.
        context.startForegroundService(intent);
    }
    
    /**
     * Used only for the SIM warning. OK and cancelling leave the stored flag as it is; DNSTA
     * stores the suppression flag that checkSimState reads next time.
     */
    private void showOptionsDialog(String title, String message) {
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  builder.setMessage(message);
		  builder.setTitle(title);
		  builder.setCancelable(true);
		  builder.setPositiveButton("OK", 
		     new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int id) {
	            // Take No Action
	        }
	      } 
		 );
		 builder.setNegativeButton("DNSTA", 
		    new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int id) {
	            Prefs.setSimWarningSuppressed(getApplicationContext(), true);
	        }
	      }
		 );
		 builder.create();
    	 alertDialog = builder.show();
	}
    
    /**
     * Single-button notice; pressing OK or cancelling changes no stored state.
     */
    private void showInfoDialog(String title, String message) {
  		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
  		  builder.setMessage(message);
  		  builder.setTitle(title);
  		  builder.setCancelable(true);
  		  builder.setPositiveButton("OK", 
  		     new DialogInterface.OnClickListener() {
  	        @Override
  	        public void onClick(DialogInterface dialog, int id) {
  	            // Take No Action
  	        }
  	      } 
  		 );
  		 builder.create();
      	 alertDialog = builder.show();
  	}
      
    /**
     * Returns false when there is no active network, since getActiveNetworkInfo then yields null,
     * and also when the network is present but not available or not connected.
     */
    private boolean isNetworkAvailable()
	{
      ConnectivityManager receivedConnectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo receivedNetworkInfo = receivedConnectivityManager.getActiveNetworkInfo();
      return receivedNetworkInfo != null && receivedNetworkInfo.isAvailable() && receivedNetworkInfo.isConnected();
    }
    
    /**
     * The DNSTA button clears the explanation flag that onCreate checks before showing this
     * dialog, so the explanation stops appearing on later launches.
     */
    private void showUnderstandDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setPositiveButton("I understand", 
           new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            // Take No Action
        }
      } 
     );
     builder.setNegativeButton("DNSTA", 
        new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            Prefs.setShowExplanation(getApplicationContext(), false);
        }
      }
     );
     builder.create();
    	alertDialog = builder.show();
    }
    
    private boolean hasUsageAccess() {
    	return checkUsageAccess();
    }
    
    /**
     * The guard avoids calling unbindService on a connection that is not bound, which throws
     * IllegalArgumentException; resetting the flag keeps a second call harmless.
     */
    private void unbindFromService() {
    	if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
          }  		
    }
    
    /**
     * Looks the views up again on every call, but relies on the button fields set in onCreate;
     * with this look, the left button enables monitoring in onClick.
     */
    private void showDisabledState() {
	    innerFrame = (LinearLayout)findViewById(R.id.mainInnerFrame);
		innerFrame.setBackgroundDrawable(getResources().getDrawable(R.drawable.yellowlinesbackground));
		mainTextView = (TextView)findViewById(R.id.mainTextView);
		mainTextView.setText(getResources().getText(R.string.main_text_disabled));
		iconView = (ImageView)findViewById(R.id.main_activity_icon);
		iconView.setImageDrawable(getResources().getDrawable(R.drawable.wiretapdisabled));
	    singleLineTextView = (TextView)findViewById(R.id.singleLineTextView);
	    singleLineTextView.setText(getResources().getText(R.string.wiretap_removal_is_disabled));
	    singleLineTextView.setTextColor(Color.WHITE);
		leftButton.setText("ENABLE");
		middleButton.setText("WHITELIST");
		rightButton.setText("SETTINGS");	 
    }
    
    /**
     * After drawing the enabled look, up to two notices can follow; when both appear, alertDialog
     * ends up referring to the usage-access one.
     */
    private void showEnabledState() {
 	    innerFrame = (LinearLayout)findViewById(R.id.mainInnerFrame);
 	    innerFrame.setBackgroundDrawable(getResources().getDrawable(R.drawable.greenlinesbackground));
 	    mainTextView = (TextView)findViewById(R.id.mainTextView);
 	    mainTextView.setText(getResources().getText(R.string.main_text_enabled));
 	    iconView = (ImageView)findViewById(R.id.main_activity_icon);
 	    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
 	    singleLineTextView = (TextView)findViewById(R.id.singleLineTextView);
 	    singleLineTextView.setText(getResources().getText(R.string.wiretap_removal_is_enabled));
 	    singleLineTextView.setTextColor(Color.WHITE);
		leftButton.setText("DISABLE");
		middleButton.setText("WHITELIST");
	    rightButton.setText("SETTINGS");
	    if (!isNetworkAvailable()) {
	    	String messageNoInternet =
	    		  "You must have Internet Access to make Full Use of this App.\n\n"
	    		+ "So Please Enable Internet on your Device.";
	    	showInfoDialog("INTERNET ?" ,messageNoInternet);
	    }
	    // checkUsageAccess reports true below KITKAT, but this check is reached only from API 24
	    // (N) upward.
	    if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.N) {
	    	 if (!hasUsageAccess()) {
	    		String messageNoUsageAccess =
	    		    "In a short while, the Usage Access Settings Screen will be shown.\n\n"
	    		  + "In order for this app to work, you then need to:\n\n"
	    		  + "1. Click on Message Spy Remover app, and\n"
	    		  + "2. Set Permit usage access to On.";    		     
	    		showInfoDialog("PLEASE NOTE:" ,messageNoUsageAccess);
	    	 }
	    }
    }
    
    /**
     * Order matters: the look and the stored enabled flag are set first, the service is started in
     * the foreground from API 26 (value 1 in the extra, while onCreate sends 2), and only then is
     * it bound so onServiceConnected can fill the service field.
     */
    private void startMonitoring() {
    	Context context = getApplicationContext();
		showEnabledState();
		Prefs.setServiceEnabled(context, true);
		Intent serviceIntent = new Intent(this, MessageSpyRemoverService.class);
        serviceIntent.putExtra("StartedByActivity", 1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	startForegroundCompat(context, serviceIntent);
        } else {
        	startService(serviceIntent);
        }
        // A failed bind is ignored, leaving service null and serviceBound false; a later disable
        // then falls back to stopService.
        try {
            bindService(new Intent(this, MessageSpyRemoverService.class), serviceConnection,
               Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {
          // Do Nothing
        }
    }
    

    /**
     * Details need a bound service; otherwise only the unknown-error text is shown. Example: label
     * "Foo", package "com.foo", type 6 gives "Your Messages have just been Read.", a blank line,
     * "The App Responsible seems to be:", a blank line, then "Foo (com.foo)".
     */
    private void showThreatState() {
	    innerFrame = (LinearLayout)findViewById(R.id.mainInnerFrame);
	    innerFrame.setBackgroundDrawable(getResources().getDrawable(R.drawable.redlinesbackground));
		iconView = (ImageView)findViewById(R.id.main_activity_icon);
		iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
	    singleLineTextView = (TextView)findViewById(R.id.singleLineTextView);
	    singleLineTextView.setText(getResources().getText(R.string.warning));
	    singleLineTextView.setTextColor(Color.WHITE);
		leftButton.setText("IGNORE");
		middleButton.setText("WHITELIST");
		rightButton.setText("UNINSTALL");
		if (serviceBound) {
			responsibleAppName  = service.getLastAppLabel();
			responsiblePackage = service.getLastPackage();
			int eventType = service.getLastType();
			String eventMessage = getEventMessage(eventType);
			if ((responsibleAppName != null) && (responsiblePackage != null)) {
				 // Type 5 gets hedged wording in place of the plain attribution line.
				 if (eventType == 5) {
					 eventMessage = eventMessage
					   + "It is Hard to tell what App is Responsible\n"
					   + "It MAY have been:\n\n";
				 } else {
		             eventMessage = eventMessage + "The App Responsible seems to be:\n\n";
				 }
			     eventMessage = eventMessage 
			         + responsibleAppName
			         + " "
		             + "(" + responsiblePackage + ")";
			} else {
				// If either the label or the package is null, no app is named; the WHITELIST and
				// UNINSTALL actions then refuse because the package is null.
				eventMessage = eventMessage + "The App responsible cannot be found.\n\n Please Press IGNORE.";
			}
		    mainTextView = (TextView)findViewById(R.id.mainTextView);
		    mainTextView.setText(eventMessage);
	    } else {
	    	showUnknownError();
	    }
    }
    
    private void showUnknownError() {
   	    mainTextView = (TextView)findViewById(R.id.mainTextView);
 	    mainTextView.setText(getResources().getText(R.string.main_text_unknown_alarm_error));
	}
    
    /**
     * Asks AppOpsManager for the usage-stats op under this app's uid and package. Any mode other
     * than MODE_ALLOWED, MODE_DEFAULT included, counts as not granted. Below KITKAT the check is
     * skipped and true is returned.
     */
    private boolean checkUsageAccess() {
        int    sdkVersion  = Integer.parseInt(Build.VERSION.SDK);
        boolean isUsageAccessGranted = true;
        
        if (sdkVersion >= Build.VERSION_CODES.KITKAT)
        {
            Context context = getApplicationContext();
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
            if (mode != AppOpsManager.MODE_ALLOWED) {
                isUsageAccessGranted = false;
            }
        }
        return isUsageAccessGranted;
    }
    
    /**
     * Uses the application context and the long duration, so the text can outlive a screen that
     * finishes about 1.5 s later.
     */
    public void showToast(CharSequence message) {
        Context context = getApplicationContext();
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();
    }
    
	/**
	 * The stored enabled flag is read fresh at each click, while warningActive is the in-memory
	 * copy; the warning state wins over the enabled state for every button.
	 */
	@Override
	public void onClick(View v) {
		Context context       = getApplicationContext();
		boolean serviceStatus = Prefs.isServiceEnabled(context);
		int viewId = v.getId();
		switch (viewId) {
		   case R.id.left_button:
              // With a bound service, monitoring is stopped through it; without one, the service
              // is stopped directly.
              if (!warningActive) {
          		if (serviceStatus) {
          			// No warning currently - and Service Status (Enabled) = Enabled
          			showDisabledState();
          			Prefs.setServiceEnabled(context, false);
        	        if (service != null) {
        	        	service.stopMonitoring();
        	        } else {
        	        	stopService(new Intent(this, MessageSpyRemoverService.class));
        	        }
          		} else {
          			// No warning currently - and Service Status (Enabled) = Disabled
          			// Check for Permissions Firstly
          			if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 66);
		            } else {
                      startMonitoring();                     			
          			}
          		}
              } else {
          		// Clears both copies of the warning, then closes the screen 1.5 s later so the
          		// toast is visible first.
          		String warning = "Warning IGNORED";
          		showToast(warning);
          		warningActive = false;
          		Prefs.setWarningActive(context, false);
          		handler.postDelayed(finishRunnable, 1500);          			
              }
			  break;
		   case R.id.middle_button:		       
			   if (warningActive) {
				   // Entries are appended as "Label (package),", for example "Foo (com.foo),". The
				   // existing text is not searched, so whitelisting the same app twice stores it
				   // twice.
				   if (responsiblePackage == null) {
					   String message =
					       "PLEASE NOTE:\n\n"
					     + "There is No App to Whitelist.\n"
					     + "Press IGNORE to continue.";
					   showToast(message);
					   return;
				   }
				   if (responsibleAppName == null) {
					   responsibleAppName = "Unknown";
				   }
				   String spyRemWhiteList = Prefs.getWhiteList(context);
				   String importApp =  responsibleAppName + " " + "(" + responsiblePackage + "),";
				   spyRemWhiteList = spyRemWhiteList + importApp;
				   Prefs.setWhiteList(context, spyRemWhiteList);
				   String message = "APP WHITELISTED";
				   showToast(message);
				   warningActive = false;
				   Prefs.setWarningActive(context, false);
				   handler.postDelayed(finishRunnable, 1500);
			   } else {
         	           // Outside a warning, both branches open WhiteListActivity.
         	           Intent showSpyRemWhiteList;
         	           if (serviceStatus) {
         		         showSpyRemWhiteList = new Intent(this, WhiteListActivity.class);
         		       } else {
                         showSpyRemWhiteList = new Intent(this, WhiteListActivity.class);
         		       }
         	           startActivity(showSpyRemWhiteList);
			   }
		      break;

		   case R.id.right_button:
		      if (warningActive) {
			     if (responsiblePackage == null) {
				     showToast("PLEASE NOTE:\n\nThere is No App to Uninstall.\nPress IGNORE to continue.");
				     return;
			     }
			     // ACTION_DELETE with a "package:" URI opens the system uninstall prompt for the
			     // reported package; the screen finishes 3 s later, whether or not the user
			     // confirms.
			     String path = responsiblePackage;
			     Uri uri = Uri.parse("package:" + path);
			     Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, uri);
			     startActivity(uninstallIntent);
			     warningActive = false;
				 Prefs.setWarningActive(context, false);
				 handler.postDelayed(finishRunnable, 3000);
		      } else {
        	     // Outside a warning, both branches open the Prefs screen.
        	     Intent showSpyRemPrefs;
        	     if (serviceStatus) {
        		   showSpyRemPrefs = new Intent(this, Prefs.class);
        		 } else {
                   showSpyRemPrefs = new Intent(this, Prefs.class);
        		 }
        	     startActivity(showSpyRemPrefs);
		      }
		      break;}
	}
	
	/**
	 * Sets up the views and listeners first, then ads, then picks the look. A stored warning only
	 * starts the service here, and the threat look waits for binding. With the enabled flag set,
	 * the service is started and the explanation may show. Otherwise the disabled look and the SIM
	 * check follow.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	    setContentView(R.layout.activity_main_scroll);
        leftButton    = (Button) findViewById(R.id.left_button);
        middleButton  = (Button) findViewById(R.id.middle_button);
        rightButton   = (Button) findViewById(R.id.right_button);
		leftButton.setOnClickListener(this);
		middleButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		
	    MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
    	});
	    
	    AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
	    
		warningActive = false;
		
		// warningActive was just reset to false, so the stored flag alone decides this branch; the
		// screen keeps its layout defaults until the threat look is drawn after binding.
		if (Prefs.isWarningActive(context)) {
			Intent serviceIntent = new Intent(this, MessageSpyRemoverService.class);
	        serviceIntent.putExtra("StartedByActivity", 2);
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        	startForegroundCompat(context, serviceIntent);
	        } else {
	        	startService(serviceIntent);
	        }
		} else {
			if (Prefs.isServiceEnabled(context)) {
				showEnabledState();
				   Intent serviceIntent = new Intent(this, MessageSpyRemoverService.class);
			        serviceIntent.putExtra("StartedByActivity", 2);
			        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			        	startForegroundCompat(context, serviceIntent);
			        } else {
			        	startService(serviceIntent);
			        }
				// Shown on each launch with monitoring enabled until the user presses DNSTA in the
				// dialog.
				if (Prefs.shouldShowExplanation(this)) {
	                String messageEnableExplanation = 
	                    "Even if this App in most cases correctly Identifies the App Responsible "
	                  + "for the Message Spying Attack detected, there may be cases where No Responsible "
	                  + "App can be found, and even an Incorrectly Identified App may be blamed.";
	                showUnderstandDialog("PLEASE NOTE:",messageEnableExplanation);			
				}
		    } else {
			  showDisabledState();
		      checkSimState();
		    }
		}
		// Created last; button presses are handled only after onCreate returns, so the warning
		// actions that post to it find it set.
		handler = new Handler();
	}
	
	/**
	 * Closes the screen after a warning is ignored, whitelisted or sent to uninstall.
	 */
	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
		   finish();     	            	    	
		}
	};

    /**
     * Errors from destroying the ad view are swallowed so that unbinding and super.onDestroy still
     * run.
     */
    @Override
    public void onDestroy() { 	
	  try {
          AdView mAdView = (AdView) findViewById(R.id.adView);
          mAdView.destroy();
        } catch (Exception ex) {
          // Do Nothing
        }
	  unbindFromService();
	  super.onDestroy();
    }  

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Only the settings item is handled; returning false for anything else leaves other items to
	 * default processing.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
	  	   Intent showSpyRemPrefs = new Intent(this, Prefs.class);
  	       startActivity(showSpyRemPrefs);		
		   return true;
		}
		return false;
	}
    
    /**
     * alertDialog is null if no dialog was ever shown; the resulting exception is caught.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
          alertDialog.cancel();
        } catch (Exception ex){
          // Nothing
        }
    	AdView mAdView = (AdView) findViewById(R.id.adView);
        mAdView.pause();
    }

	/**
	 * Code 66 matches the request made in onClick. An empty grantResults, which happens when the
	 * request is interrupted, is treated as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
	        case 66: {
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        		startMonitoring();
		        } else {
		            showToast("You need to grant this Permission for the App to be able to Run.");
		        }
		        return;
	        }
	    }
	}
	
	/**
	 * When the service is already bound, the threat look is redrawn here; otherwise
	 * onServiceConnected draws it once binding completes.
	 */
	@Override
	public void onResume() {
	    super.onResume();
    	AdView mAdView = (AdView) findViewById(R.id.adView);
        mAdView.resume();
	    if (Prefs.isWarningActive(context)) {
	    	if (serviceBound) {
	    	   warningActive = true;
               showThreatState();
	    	}
	    }
	}

    /**
     * Binds when monitoring is enabled or a warning is pending, so the threat details can be read;
     * the bind is requested before super.onStart.
     */
    @Override
    protected void onStart() {       
    	if (Prefs.isServiceEnabled(getApplicationContext()) || warningActive  || Prefs.isWarningActive(context)) {
            try {
                bindService(new Intent(this, MessageSpyRemoverService.class), serviceConnection,
                   Context.BIND_AUTO_CREATE);
              } catch (Exception ex) {
                // Do Nothing
              }
    	}
    	super.onStart();
    } 
    
    /**
     * No unbinding happens here; the connection is released only in onDestroy.
     */
    @Override
    protected void onStop() {
		super.onStop();
    }
	
}
