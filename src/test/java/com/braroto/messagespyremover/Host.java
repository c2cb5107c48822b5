/*
 * Tests use it in a fixed rhythm: change the traffic maps or the installed packages, then call
 * idle, serve or launch. Each of these runs the main looper and joins every thread that appeared
 * meanwhile, so the assertions see finished scans. The service object exists from construction,
 * but its onCreate runs once only, at its first start or bind.
 */
package com.braroto.messagespyremover;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Does the part of the device that Robolectric leaves out: it creates and starts the service when
 * the app starts or binds it, hands bindService the service's real binder, and stands in for the
 * device's network counters.
 */
class Host {

	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<MessageSpyRemoverService> controller = Robolectric.buildService(MessageSpyRemoverService.class);
	final MessageSpyRemoverService service = controller.get();
	/** Bytes sent over Wi-Fi, by uid. */
	final Map<Integer, Long> sentBytes = new HashMap<Integer, Long>();
	/** Bytes sent over Wi-Fi in the foreground, by uid, which the device counts in a bucket of their own. */
	final Map<Integer, Long> sentInForeground = new HashMap<Integer, Long>();
	private boolean created = false;

	Host() {
		// Registered in the constructor, before any test launches an activity, so a bind receives
		// the binder of this controller's own service; controller.create waits for create().
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MessageSpyRemoverService.class), service.onBind(null));
		ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
				new INetworkStatsService.Default() {
			@Override
			public INetworkStatsSession openSessionForUsageStats(int flags, String callingPackage) {
				return new INetworkStatsSession.Default() {
					@Override
					public NetworkStats getSummaryForAllUid(NetworkTemplate template, long start, long end, boolean tags) {
						// The stats are built afresh per query from the maps' current contents, so
						// a change between ticks shows on the next scan. Templates other than
						// Wi-Fi get an empty summary.
						NetworkStats stats = new NetworkStats(end, 1);
						if (template.getMatchRule() == NetworkTemplate.MATCH_WIFI) {
							insert(stats, NetworkStats.SET_DEFAULT, sentBytes);
							insert(stats, NetworkStats.SET_FOREGROUND, sentInForeground);
						}
						return stats;
					}
				};
			}
		});
	}

	private static void insert(NetworkStats stats, int set, Map<Integer, Long> sent) {
		for (Map.Entry<Integer, Long> e : sent.entrySet()) {
			// Each map value becomes the sent bytes of one entry for all interfaces with no tag,
			// keyed by the map's uid, with zero received bytes and one sent packet.
			stats.insertEntry(NetworkStats.IFACE_ALL, e.getKey(), set, NetworkStats.TAG_NONE, 0L, 0L, e.getValue(), 1L, 0L);
		}
	}

	/** Creates the service once the app starts or binds it, and runs each start it asked for. */
	void serve() {
		// The first idle delivers pending broadcasts, which may queue service starts. The loop
		// runs each queued start through onStartCommand, creating the service first, and the final
		// idle runs whatever those starts posted.
		idle();
		joinNewThreads(() -> {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				create();
				service.onStartCommand(intent, 0, 1);
			}
		});
		// A bind with no start still needs the service created, as happens right after a launch.
		if (!shadowOf(app).getBoundServiceConnections().isEmpty()) {
			create();
		}
		idle();
	}

	void create() {
		if (!created) {
			controller.create();
			created = true;
		}
	}

	ActivityController<MainActivity> launch() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class));
	}

	ActivityController<MainActivity> launch(Intent intent) {
		ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
		serve();
		return activity;
	}

	void idle() {
		idle(Duration.ZERO);
	}

	/** Lets the time pass on the main thread, and runs each scan thread it starts to its end. */
	void idle(Duration time) {
		// idleFor runs the tasks due within the given time. Two plain idles follow, to run what
		// the joined threads posted back to the main looper and what those tasks posted in turn.
		joinNewThreads(() -> shadowOf(Looper.getMainLooper()).idleFor(time));
		for (int round = 0; round < 2; round++) {
			joinNewThreads(() -> shadowOf(Looper.getMainLooper()).idle());
		}
	}

	private static void joinNewThreads(Runnable action) {
		// Snapshot of the live threads before the action. Each thread alive afterwards that is not
		// in it gets joined for up to ten seconds; a thread that has already ended is no longer
		// listed.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		action.run();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) {
				try {
					thread.join(10000);
				} catch (InterruptedException ex) {
					throw new RuntimeException(ex);
				}
			}
		}
	}

	/** Installs a package that requests the given permissions, granting those marked with '+'. */
	void install(String packageName, String label, int uid, String... permissions) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.processName = packageName;
		info.applicationInfo.uid = uid;
		info.applicationInfo.nonLocalizedLabel = label;
		info.requestedPermissions = new String[permissions.length];
		info.requestedPermissionsFlags = new int[permissions.length];
		for (int i = 0; i < permissions.length; i++) {
			// A leading '+' marks the permission as granted and is stripped: "+READ_SMS" becomes
			// android.permission.READ_SMS with REQUESTED_PERMISSION_GRANTED, while "READ_SMS" is
			// requested with flags 0.
			boolean granted = permissions[i].startsWith("+");
			info.requestedPermissions[i] = "android.permission." + permissions[i].substring(granted ? 1 : 0);
			info.requestedPermissionsFlags[i] = granted ? PackageInfo.REQUESTED_PERMISSION_GRANTED : 0;
		}
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** What the screen shows: the texts of the views and buttons, then any dialog. */
	static String screen(Activity activity) {
		StringBuilder text = new StringBuilder();
		for (int id : new int[] {R.id.singleLineTextView, R.id.mainTextView, R.id.left_button, R.id.middle_button, R.id.right_button}) {
			text.append(((TextView) activity.findViewById(id)).getText()).append('\n');
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the most recent dialog is added, and only while it is showing, as "[title]
		// message".
		if (dialog != null && dialog.isShowing()) {
			text.append("[").append(shadowOf(dialog).getTitle()).append("] ").append(shadowOf(dialog).getMessage()).append('\n');
		}
		return text.toString();
	}
}
