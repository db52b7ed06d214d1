/*
 * Keeps the service's status-bar notifications in step with a wanted set. Callers add or remove
 * entries in vecChange, and process() posts each wanted notification not yet shown and cancels
 * each shown one no longer wanted, tracking shown ones in vecActual. Entries are matched only by
 * id, so a freshly built object with the same id stands for one already shown. Settings and the
 * service are static, taken from the latest start or change call, and process posts through
 * set_service. Whenever anything is shown, one shown notification is kept as the service's
 * foreground notification.
 */
package com.pribevik.floatingapp;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Vector;

public class FloatingNotification {

	/**
	 * Base id. The main notification uses base+9999 and the actives one base+9998. An app uses
	 * base plus its ID, so app ID 5 gives 1122334460.
	 */
	private static int NOTIFY_ADD = 1122334455;

	private static boolean set_sticky = false;
	private static boolean set_disable = false;
	private static boolean set_actives = false;
	private static Service set_service = null;
	
	/**
	 * vecActual holds what is posted now, and vecChange holds what should be posted.
	 */
	private static Vector<FloatingNotification> vecActual = new Vector<FloatingNotification>();
	private static Vector<FloatingNotification> vecChange = new Vector<FloatingNotification>();
	
	private int id = 0;
	private String ticker = null;
	private String contentTitle = null;
	private String contentText = null;
	private PendingIntent pendingIntent = null;
	private Bitmap bitmap = null;
	/**
	 * Records whether the notification was posted through startForeground, so removal uses
	 * stopForeground rather than cancel.
	 */
	private boolean isForeground = false;

	private FloatingNotification() {}
	
	private void removeNotification(Service service) {
		if (isForeground) service.stopForeground(true);
		else ((NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}
	
	/**
	 * Builds an ongoing notification that cannot be cleared. In foreground mode it is posted with
	 * startForeground under the same id; otherwise it goes through NotificationManager.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) public void runNotification(Service service, boolean foreground) {
		isForeground = foreground;
    	
		NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
		builder.setTicker(null);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setAutoCancel(false);
		builder.setWhen(0);
		builder.setSmallIcon(R.drawable.ico_trans, 0);
		builder.setLargeIcon(bitmap);
		builder.setContentIntent(pendingIntent);
		Notification notification = builder.getNotification();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) notification.tickerView = null;
		
    	if (foreground) {
        	notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        	notification.flags |= Notification.FLAG_NO_CLEAR;
        	service.startForeground(id, notification);
    	}
    	else {
        	notification.flags |= Notification.FLAG_NO_CLEAR;
        	notification.flags |= Notification.FLAG_ONGOING_EVENT;
    		((NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    	}
	}
	
	public static FloatingNotification createMainNotification(Context context) {
		FloatingNotification object = new FloatingNotification();
		Intent intent = new Intent(context,FloatingService.class);
		intent.putExtra("APPID", "allapps");
		// Tapping starts FloatingService with an APPID extra. Since PendingIntent equality ignores
		// extras and flags 0 reuse a matching one, the distinct request codes (0, 1, 10+ID) keep
		// each notification's extra.
		object.pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		object.ticker = context.getString(R.string.main_notify_ticker);
		object.contentTitle = context.getString(R.string.common_name);
		object.contentText = context.getString(R.string.main_notify_hint1);
		object.bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ai_main);
		object.id = NOTIFY_ADD + 9999;
		return object;
	}
	
	public static FloatingNotification createActiveNotification(Context context) {
		FloatingNotification object = new FloatingNotification();
		Intent intent = new Intent(context,FloatingService.class);
		intent.putExtra("APPID", "actives");
		object.pendingIntent = PendingIntent.getService(context, 1, intent, 0);
		object.ticker = context.getString(R.string.main_notify_ticker);
		object.contentTitle = context.getString(R.string.common_name);
		object.contentText = context.getString(R.string.main_notify_hint2);
		object.bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_actives);
		object.id = NOTIFY_ADD + 9998;
		return object;
	}
	
	public static FloatingNotification createAppNotification(FloatingService service, AbstractApplication application) {
		FloatingNotification object = new FloatingNotification();
		Intent intent = new Intent(service,FloatingService.class);
		intent.putExtra("APPID", application.getInternal());
		object.pendingIntent = PendingIntent.getService(service, 10 + application.getID(), intent, 0);
		object.ticker = service.getString(R.string.main_notify_ticker);
		object.contentTitle = application.getName(service);
		object.contentText = service.getString(R.string.main_notify_hint3) + " " + application.getName(service).toLowerCase();
		object.bitmap = drawableToBitmap(service, application.getIconDrawable(service));
		object.id = NOTIFY_ADD + application.getID();
		return object;
	}

	/**
	 * A BitmapDrawable yields its own bitmap. Any other drawable is drawn into an ARGB_8888 bitmap
	 * of its intrinsic size. A drawable with no intrinsic size (-1) makes createBitmap throw,
	 * which leads to the fallback.
	 */
	public static Bitmap drawableToBitmap(Context context, Drawable drawable) {
		Bitmap bmp = null;
		try { 
			if (drawable instanceof BitmapDrawable) bmp = ((BitmapDrawable) drawable).getBitmap();
			else {
				bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmp);
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
			}
		}
		catch (Exception e) {
			// Falls back to the main app icon when the drawable cannot be rendered
			drawable = context.getResources().getDrawable(R.drawable.ai_main);
			bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bmp;
	}
	
	/**
	 * Stores the settings. Only the main notification is posted here, and only when sticky.
	 */
	public static void start(Service service, boolean sticky, boolean actives, boolean disable) {
		set_sticky = sticky;
		set_disable = disable;
		set_service = service;
		set_actives = actives;
		
		if (set_sticky) add(createMainNotification(service));
	}
	
	/**
	 * Takes every notification down, so that a service started again posts them anew.
	 */
	public static void stop() {
		// With nothing wanted, process cancels every shown notification, including the foreground
		// one through stopForeground.
		vecChange.clear();
		process();
	}
	
	/**
	 * Applies new settings, adds or removes the main notification, and rebuilds the actives
	 * notification when windows are open.
	 */
	public static void change(Service service, boolean sticky, boolean actives, boolean disable) {
		set_sticky = sticky;
		set_disable = disable;
		set_service = service;
		set_actives = actives;

		if (set_sticky) add(createMainNotification(service));
		else remove(createMainNotification(service));
		
		if (set_disable) removeWindows();
		else if (Window.windows != null && Window.windows.size() != 0) {
			removeWindows();
			addWindows();
		}
	}
	
	public static void addWindows() {
		// The actives notification is wanted unless disabled, and only when the actives setting is
		// on or nothing else is wanted.
		if (!set_disable && (set_actives | vecChange.size() == 0)) add(createActiveNotification(set_service));
	}
	
	public static void removeWindows() {
		remove(createActiveNotification(set_service));
	}
	
	public static void add(FloatingNotification notification) {
		boolean found = false;
		// An id already wanted makes the call a no-op, and process is not run.
		for (FloatingNotification item : vecChange) found = item.id == notification.id ? true : found;
		if (!found) {
			vecChange.add(notification);
			
			// With the actives setting off and windows open, any other notification replaces the
			// actives one. For example, adding an app notification removes it, and removing that
			// app notification later calls addWindows, which re-adds it once vecChange is empty.
			if (notification.id != (NOTIFY_ADD + 9998) && Window.windows != null && Window.windows.size() != 0 && !set_actives) removeWindows();
			
			process();
		}
	}

	public static void remove(FloatingNotification notification) {
		FloatingNotification _delete = null;
		// Removal is by id, so a newly built object with the matching id removes the stored entry.
		for (FloatingNotification item : vecChange) _delete = item.id == notification.id ? item : _delete;
		if (_delete != null) {
			vecChange.remove(_delete);
			
			if (notification.id != (NOTIFY_ADD + 9998) && Window.windows != null && Window.windows.size() != 0 && !set_actives) addWindows();
			
			process();
		}
	}

	/**
	 * Posts the new entries as plain notifications, then cancels stale ones, then promotes one
	 * entry to foreground if none is. For example, with vecActual [main (foreground), app],
	 * dropping main stops the foreground one, and app is then cancelled and reposted through
	 * startForeground.
	 */
	private static void process() {
		for (FloatingNotification item : vecChange) {
			boolean found = false;
			for (FloatingNotification item2 : vecActual) found = item2.id == item.id ? true : found;
			if (!found) {
				vecActual.add(item);
				item.runNotification(set_service, false);
			}
		}
		
		Vector<FloatingNotification> vecDelete = new Vector<FloatingNotification>();
		for (FloatingNotification item : vecActual) {
			boolean found = false;
			for (FloatingNotification item2 : vecChange) found = item.id == item2.id ? true : found;
			if (!found) vecDelete.add(item);
		}
		for (FloatingNotification item : vecDelete) {
			vecActual.remove(item);
			item.removeNotification(set_service);
		}
		
		if (vecActual.size() > 0) {
			boolean hasForeground = false;
			for (FloatingNotification item : vecActual) hasForeground |= item.isForeground;
			if (!hasForeground) {
				// The plain notification is cancelled before it is reposted with startForeground
				// under the same id.
				vecActual.firstElement().removeNotification(set_service);
				vecActual.firstElement().runNotification(set_service, true);
			}
		}
	}
}
