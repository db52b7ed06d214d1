/*
 * Shows a floating window whose list holds live system readings: time, date, download and upload
 * rates, battery, network type, internal and external storage, memory and per-CPU frequencies.
 * getView creates the ListView, fills it through an InfoAdapter whose rows come from getInfo
 * sorted by InfoItem id, and starts a Timer that calls timer() every 500 ms. timer() posts to the
 * list's UI thread, rewrites each row's reading from the same getters and redraws the list. The
 * getters share state kept in this object: the speed getters keep the previous counter and time,
 * and getBattery returns text left by an earlier broadcast. getView must run before timer(),
 * refreshInfo or destroy, because it sets ctx, list and timer.
 */
package com.pribevik.floatingapp.app31_stats;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.WindowMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.Vector;

/**
 * A SysInfo application. 
 * Displays some system information to the user, including real-time network speed.
 *
 */
public class Application extends AbstractApplication {
	
	// context of the application
	private Context ctx = null;
	
	// refresh the statistics and information in a timer
	private Timer timer = null;
	
	// fields that will display the system information
	private TextView tv_clock = null;
	private TextView tv_date = null;
	private TextView tv_dlspeed = null;
	private TextView tv_upspeed = null;

	// some state variables for the timer task
	private long lastDL_time = -1;
	/**
	 * A bytes value of -1 means no sample has been taken yet, so the matching speed getter only
	 * records a baseline. Each pair holds the time in ms and the total byte counter from the
	 * previous call.
	 */
	private long lastDL_bytes = -1;
	private long lastUP_time = -1;
	private long lastUP_bytes = -1;
	
	// store the battery information
	private String battery = "";
	
	/**
	 * Created in getView; timer(), refreshInfo and InfoAdapter.sort all use it, so getView has to
	 * run before any of them.
	 */
	private ListView list;
	
	@Override
	public String getName(Context ctx) {
		return ctx.getString(R.string.app_systeminfo);
	}

	@Override
	public void destroy() {
		// Stops the periodic refresh; timer is only assigned in getView, so that must have run
		// first.
		timer.cancel();
	}

	@Override
	public int getIcon() {
		return R.drawable.ico_system;
	}
	
	@Override
	public int getID() {
		return 31;
	}
	
	@Override
	public WindowMenu getContextMenu(Context ctx) {
		WindowMenu m = new WindowMenu(ctx, this);
		
		m.addWindowSet();

		return m;
	}
	
	@Override
	public View getView(Context ctx) {
		// Stored before anything else, since the getters, the adapter and the battery receiver all
		// read strings and services through ctx.
		this.ctx = ctx;
		// Placeholder text that getBattery returns until the first battery broadcast has been
		// received.
		battery = ctx.getString(R.string.app_systeminfo_measuring);
		
		list = new ListView(ctx);
		
		timer = new Timer();
		// The first tick comes 500 ms after scheduling and then every 500 ms on the Timer's own
		// thread, not on the UI thread.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				timer();	
			}
		}, 500, 500);
				
		// no dividers in the list please
		list.setDivider(null);

		// background
		list.setBackgroundColor(ctx.getResources().getColor(
				R.color.window_content));
		
		// The adapter is set after the timer starts, so an early tick can find no adapter; timer()
		// checks for that. If building the rows throws, the list stays empty.
		try {
			InfoAdapter adapter = new InfoAdapter(ctx);
			list.setAdapter(adapter);
		} catch(Exception e) {
			e.printStackTrace();
		}
		 
		return list;
	}
	
	public void timer() {
		// Posting to the list runs the update on the UI thread, so adapter items and views are
		// never touched from the Timer thread.
		list.post(new Runnable() {
			@Override
			public void run() {
				
				// Read once per tick and shared by every CPU row; it can be null if the scan
				// failed.
				Vector<String> v = getProcessorInfo();
				
				
				if (list.getAdapter() != null)
				{
					for(int i = 0; i < list.getAdapter().getCount(); i++) {
						InfoItem item = (InfoItem)list.getAdapter().getItem(i);
						
						if (item.id == InfoItem.ID_CLOCK)
							item.name = getTime();
						
						if (item.id == InfoItem.ID_DATE)
							item.name = getDate();
						
						if (item.id == InfoItem.ID_DL_SPEED)
							item.name = getDLSpeed();
						
						if (item.id == InfoItem.ID_UP_SPEED)
							item.name = getUPSpeed();
		
						if (item.id == InfoItem.ID_NETWORK)
							item.name = getNetwork();
						
						if (item.id == InfoItem.ID_DISK_INTERNAL)
							item.name = getInternalDisk();
	
						if (item.id == InfoItem.ID_DISK_EXTERNAL)
							item.name = getExternalDisk();
						
						if (item.id == InfoItem.ID_BATTERY)
							item.name = getBattery();
						
						if (item.id == InfoItem.ID_MEM) {
							String _m = getMemory();
							if(_m != null) {
								item.name = _m;
							}
						}
		
						if (item.id >= InfoItem.ID_PRC) {
							
							int id = item.id;
							
							// Any exception here, for example a null vector or a CPU index past
							// its end, leaves the row's previous text in place.
							try
							{
								if (id <= InfoItem.ID_PRC+100) {
								
									// Rows were created with id ID_PRC plus the CPU number.
									// getProcessorInfo lists CPUs from 0 upward with no gaps, so
									// id minus ID_PRC is also the vector index.
									String[] _v = v.get(item.id - InfoItem.ID_PRC).split("\\:\\:");
	
									String val;
									
									// Parts are index, current and max MHz; e.g. "0::1200::1800"
									// shows "1200 / 1800 MHz", "0::-1::1800" shows "1800 MHz", and
									// both -1 show the unavailable text.
									if( _v[1].equals("-1") ) {
										val = _v[2]+" MHz";									
									} else if( _v[2].equals("-1") ) {
										val = _v[1]+" MHz";
									} else {
										val = _v[1] + " / " + _v[2]+" MHz";	
									}
									
									if( _v[1].equals("-1") && _v[2].equals("-1") ) {
										val = ctx.getString(R.string.app_systeminfo_status_unavailable);	
									}
									
									item.name = val;
								}
								
								
							}
							catch(Exception e)
							{
								
							}
							
						} // if ID if processor
									
					} // for
				} // if list != null
				
				// invalidateViews makes the adapter rebind every visible row, so the new readings
				// reach the TextViews.
				list.invalidateViews();
				list.invalidate();
			} // run()
		});
	}
	
	/**
	 * Builds the initial rows, each with an id, the current reading and a label. InfoAdapter then
	 * reorders them by id, so the order in which they are added here does not matter.
	 */
	public List<InfoItem> getInfo() throws UnsupportedEncodingException {
		List<InfoItem> result = new LinkedList<InfoItem>();
		
		result.add(new InfoItem(InfoItem.ID_CLOCK, getTime(), ctx.getString(R.string.app_systeminfo_time)));
		result.add(new InfoItem(InfoItem.ID_DATE, getDate(), ctx.getString(R.string.app_systeminfo_date)));
		result.add(new InfoItem(InfoItem.ID_DL_SPEED, getDLSpeed(), ctx.getString(R.string.app_systeminfo_download)));
		result.add(new InfoItem(InfoItem.ID_UP_SPEED, getUPSpeed(), ctx.getString(R.string.app_systeminfo_upload)));
		result.add(new InfoItem(InfoItem.ID_BATTERY, getBattery(), ctx.getString(R.string.app_systeminfo_battery)));
		result.add(new InfoItem(InfoItem.ID_NETWORK, getNetwork(), ctx.getString(R.string.app_systeminfo_network)));
		
		result.add(new InfoItem(InfoItem.ID_DISK_INTERNAL, getInternalDisk(), ctx.getString(R.string.app_systeminfo_istorage)));
		result.add(new InfoItem(InfoItem.ID_DISK_EXTERNAL, getExternalDisk(), ctx.getString(R.string.app_systeminfo_estorage)));
		
		// A null reading means /proc/meminfo could not be read, and then the memory row is left
		// out altogether.
		String m = getMemory();
		if(m != null) {
			result.add(new InfoItem(InfoItem.ID_MEM, m, ctx.getString(R.string.app_systeminfo_ram)));
		}
		
		Vector<String> v = getProcessorInfo();

		if(v != null) {
			
			// Each entry is "index::current::max" and becomes one row, labelled with the CPU label
			// followed by the index; it uses the same display rules as timer().
			for(String _v : v)
			{
				String[] _vs = _v.split("\\:\\:");
								
				String val;
				
				if( _vs[1].equals("-1") ) {
					val = _vs[2]+" MHz";									
				} else if( _vs[2].equals("-1") ) {
					val = _vs[1]+" MHz";
				} else {
					val = _vs[1] + " / " + _vs[2]+" MHz";	
				}
				
				if( _vs[1].equals("-1") && _vs[2].equals("-1") ) {
					val = ctx.getString(R.string.app_systeminfo_status_unavailable);	
				}
				
				int i = Integer.parseInt(_vs[0]);
				
				// The id is ID_PRC plus the CPU index, which timer() and the icon choice in
				// InfoAdapter.getView both depend on.
				result.add(new InfoItem(InfoItem.ID_PRC+i, val, ctx.getString(R.string.app_systeminfo_cpu)+" "+i));
			}
		}

		return result;
	}
	
	/**
	 * Reports the free and total space of the data partition, or the unknown text if StatFs fails.
	 */
	private String getInternalDisk() {
		String internal = ctx.getString(R.string.app_systeminfo_unknown);
	    try {
	        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
	        // Both factors are widened to long before multiplying; e.g. 4096-byte blocks times
	        // 1,000,000 blocks is 4,096,000,000, which does not fit in an int. fmb shows that
	        // total as "3.8 GB".
	        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
	        long bytesTotal = (long)stat.getBlockSize() * (long)stat.getBlockCount();
	        internal = fmb(bytesAvailable) + " " + ctx.getString(R.string.app_systeminfo_free) + " / " + fmb(bytesTotal);
	    } catch (Exception e) {
	        internal = ctx.getString(R.string.app_systeminfo_unknown);
	    }
		return internal;
	}	

	private String getExternalDisk() {
		// The not-available text is the default and also the result when the external storage path
		// cannot be read.
		String external = ctx.getString(R.string.app_systeminfo_not_available);
	    try {
	        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
	        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
	        long bytesTotal = (long)stat.getBlockSize() * (long)stat.getBlockCount();
	        external = fmb(bytesAvailable) + " " + ctx.getString(R.string.app_systeminfo_free) + " / " + fmb(bytesTotal);
	    } catch (Exception e) {
	        external = ctx.getString(R.string.app_systeminfo_not_available);
	    }
		return external;
	}
	
	private String getTime() {
		Calendar c = Calendar.getInstance();
		return t(c.get(Calendar.HOUR_OF_DAY)) + ":" + t(c.get(Calendar.MINUTE)) + ":" + t(c.get(Calendar.SECOND));
	}

	private String getDate() {
		Calendar c = Calendar.getInstance();
		// Calendar months start at 0, hence the +1; the result reads month/day/year, each part
		// padded to two digits by t.
		return t(c.get(Calendar.MONTH)+1) + "/" + t(c.get(Calendar.DAY_OF_MONTH)) + "/" + t(c.get(Calendar.YEAR));
	}

	/**
	 * Gives the bytes per second received since the previous call. timer() and getInfo both call
	 * it, so the interval is the time since whichever called last.
	 */
	private String getDLSpeed() {
		double speed = 0;

		try {
			// The first call only stores a baseline and reports 0 B/s.
			if (lastDL_bytes == -1) {
				lastDL_time = System.currentTimeMillis();
				lastDL_bytes = TrafficStats.getTotalRxBytes();
			} else {
				long tdiff = System.currentTimeMillis() - lastDL_time;
				long bdiff = TrafficStats.getTotalRxBytes() - lastDL_bytes;

				// e.g. 51,200 bytes in 500 ms gives 102,400 B/s, which fkb shows as "100.00 kB/s".
				speed = (double)bdiff / (tdiff / 1000.0d);

				// The baseline moves forward on each call, so every reading covers only the most
				// recent interval.
				lastDL_time = System.currentTimeMillis();
				lastDL_bytes = TrafficStats.getTotalRxBytes();
			}
		} catch (Exception e) {
		}
		
		return fkb(speed);
	}

	/**
	 * Same scheme as getDLSpeed, but for the transmitted-byte counter and its own baseline fields.
	 */
	private String getUPSpeed() {
		double speed = 0;

		try {
			if (lastUP_bytes == -1) {
				lastUP_time = System.currentTimeMillis();
				lastUP_bytes = TrafficStats.getTotalTxBytes();
			} else {
				long tdiff = System.currentTimeMillis() - lastUP_time;
				long bdiff = TrafficStats.getTotalTxBytes() - lastUP_bytes;

				speed = (double)bdiff / (tdiff / 1000.0d);

				lastUP_time = System.currentTimeMillis();
				lastUP_bytes = TrafficStats.getTotalTxBytes();
			}
		} catch (Exception e) {
		}
		
		return fkb(speed);
	}

	/**
	 * Returns "available / total MB", or null when /proc/meminfo cannot be read; timer() keeps the
	 * old text on null and getInfo leaves the row out.
	 */
	private String getMemory() {
		
        String mem;

        try {
        	RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
	
            String _total = reader.readLine();
            String _free = reader.readLine();
 
            _total = _total.trim();
            _free = _free.trim();
            
            // Drops the first 13 characters (label and padding) and the last 3 (the " kB" unit),
            // leaving only the number.
            _total = _total.substring(13, _total.length()-3);
            _total = _total.trim();

            _free = _free.substring(13, _free.length()-3);
            _free = _free.trim();

            reader.close();
            
            ActivityManager actManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);

            // available memory in kB, like the total read from /proc/meminfo
            _free = String.valueOf(memInfo.availMem / 0x400L);
            
            // Both values are in kB; integer division by 1024 gives whole MB, e.g. a total of
            // 2,048,000 kB shows as 2000.
            int free = Integer.parseInt(_free);
            
            int total = Integer.parseInt(_total);
            
            
            mem = (free/1024) + " / " + (total/1024) + " MB";
	            
        } catch (IOException ex) {

        	// Only an IOException reaches this branch.
        	mem = null;
        	ex.printStackTrace();
        }
        
		return mem;
	}

	/**
	 * Maps the active connection type to a label, shows the not-connected text when there is no
	 * active network, and shows the unknown text when a lookup throws.
	 */
	private String getNetwork() {
		String network = ctx.getString(R.string.app_systeminfo_unknown);

		try {
			ConnectivityManager conman = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo i = conman.getActiveNetworkInfo();
			
			if (i == null)
				network = ctx.getString(R.string.app_systeminfo_not_connected);
			else {
				int t = i.getType();
				
				if (t == ConnectivityManager.TYPE_BLUETOOTH)
					network = ctx.getString(R.string.app_systeminfo_bluetooth);

				if (t == ConnectivityManager.TYPE_MOBILE)
					network = ctx.getString(R.string.app_systeminfo_mobile);
				
				if (t == ConnectivityManager.TYPE_MOBILE_DUN)
					network = ctx.getString(R.string.app_systeminfo_mobile);
				
				if (t == ConnectivityManager.TYPE_MOBILE_HIPRI)
					network = ctx.getString(R.string.app_systeminfo_mobile);
				
				if (t == ConnectivityManager.TYPE_MOBILE_MMS)
					network = ctx.getString(R.string.app_systeminfo_mobile);
				
				if (t == ConnectivityManager.TYPE_MOBILE_SUPL)
					network = ctx.getString(R.string.app_systeminfo_mobile);

				if (t == ConnectivityManager.TYPE_ETHERNET)
					network = ctx.getString(R.string.app_systeminfo_ethernet);
				
				if (t == ConnectivityManager.TYPE_DUMMY)
					network = ctx.getString(R.string.app_systeminfo_unknown);

				if (t == ConnectivityManager.TYPE_WIFI)
					network = ctx.getString(R.string.app_systeminfo_wifi);

				if (t == ConnectivityManager.TYPE_WIMAX)
					network = ctx.getString(R.string.app_systeminfo_wimax);

			}

			// For mobile connections, appends the radio technology in parentheses; a type that is
			// not listed keeps the plain mobile label.
			if (network.equals(ctx.getString(R.string.app_systeminfo_mobile))) {
				try {
					TelephonyManager telman = (TelephonyManager) ctx
							.getSystemService(Context.TELEPHONY_SERVICE);
					
					int t = telman.getNetworkType();
					
					if (t == TelephonyManager.NETWORK_TYPE_1xRTT)
						network = ctx.getString(R.string.app_systeminfo_mobile)+" (1xRTT)";
	
					if (t == TelephonyManager.NETWORK_TYPE_CDMA)
						network = ctx.getString(R.string.app_systeminfo_mobile)+" (CDMA)";
					
					if (t == TelephonyManager.NETWORK_TYPE_EDGE)
						network = ctx.getString(R.string.app_systeminfo_mobile)+" (EDGE)";
					
					if (t == TelephonyManager.NETWORK_TYPE_EHRPD)
						network = ctx.getString(R.string.app_systeminfo_mobile)+" (eHRPD)";

					if (t == TelephonyManager.NETWORK_TYPE_EVDO_0)
						network = ctx.getString(R.string.app_systeminfo_mobile)+" (EVDO 0)";

					if (t == TelephonyManager.NETWORK_TYPE_EVDO_A)
						network = ctx.getString(R.string.app_systeminfo_mobile)+" (EVDO A)";

					if (t == TelephonyManager.NETWORK_TYPE_EVDO_B)
						network = ctx.getString(R.string.app_systeminfo_mobile)+" (EVDO B)";

					if (t == TelephonyManager.NETWORK_TYPE_GPRS)
						network = ctx.getString(R.string.app_systeminfo_mobile)+" (GPRS)";

					if (t == TelephonyManager.NETWORK_TYPE_HSDPA)
						network = ctx.getString(R.string.app_systeminfo_mobile)+" (HSDPA)";

					if (t == TelephonyManager.NETWORK_TYPE_HSPA)
						network = ctx.getString(R.string.app_systeminfo_mobile)+" (HSPA)";

					if (t == TelephonyManager.NETWORK_TYPE_HSPAP)
						network = ctx.getString(R.string.app_systeminfo_mobile)+" (HSPA+)";

					if (t == TelephonyManager.NETWORK_TYPE_HSUPA)
						network = ctx.getString(R.string.app_systeminfo_mobile)+" (HSUPA)";

					if (t == TelephonyManager.NETWORK_TYPE_IDEN)
						network = ctx.getString(R.string.app_systeminfo_mobile)+" (iDen)";

					if (t == TelephonyManager.NETWORK_TYPE_LTE)
						network = ctx.getString(R.string.app_systeminfo_mobile)+" (LTE)";

					if (t == TelephonyManager.NETWORK_TYPE_UMTS)
						network = ctx.getString(R.string.app_systeminfo_mobile)+" (UMTS)";

				} catch (Exception e) {
					network = ctx.getString(R.string.app_systeminfo_mobile);
				}
			}
		} catch (Exception e) {
			network = ctx.getString(R.string.app_systeminfo_unknown);
		}

		return network;
	}

	/**
	 * Each call registers a one-shot receiver and returns the text stored by an earlier delivery.
	 * The first call therefore returns the measuring placeholder, and later ones lag by about one
	 * refresh.
	 */
	private String getBattery() {
		BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// Unregisters itself first, so every registration handles a single broadcast
					// and the receivers from each tick do not pile up.
					context.unregisterReceiver(this);
					boolean outlet = intent
							.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_AC;
					boolean usb = intent.getIntExtra(
							BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_USB;
					int rawlevel = intent
							.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					int scale = intent
							.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
					int level = -1;

					if (usb)
						battery = ctx
								.getString(R.string.app_systeminfo_charging_usb);
					else if (outlet)
						battery = ctx
								.getString(R.string.app_systeminfo_charging_charger);
					else {
						// Charging on USB or AC shows only the charging text; otherwise e.g. level
						// 45 on scale 50 gives 90%, and a missing level or scale leaves -1%.
						if (rawlevel >= 0 && scale > 0) {
							level = (rawlevel * 100) / scale;
						}

						battery = ctx
								.getString(R.string.app_systeminfo_remaining)
								+ ": " + level + "%";
					}
				} catch (Exception e) {
					battery = ctx.getString(R.string.app_systeminfo_unknown);
				}
			}
		};
		
		IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current state soon after
		// registering, without waiting for the next change.
		ctx.registerReceiver(batteryReceiver, batteryFilter);
		
		return battery;
	}

	
	/**
	 * Scans cpu0, cpu1 and so on under sysfs and stops at the first missing directory or at 100
	 * CPUs, matching the ID_PRC+100 row range. It returns null only if the scan itself throws.
	 */
	private Vector<String> getProcessorInfo() {
		
		try {
			Vector<String> v = new Vector<String>();
		    File m_dir = new File("/sys/devices/system/cpu");
			for (int i = 0; i < 100; i++) {
				
		        File m_cpufreq = new File(m_dir, "cpu"+i);
			    
				if(!m_cpufreq.exists())
					break;
				
			    File m_cpufreqMax = new File(m_cpufreq, "cpufreq/cpuinfo_max_freq");
			    File m_cpufreqCur = new File(m_cpufreq, "cpufreq/scaling_cur_freq");
	
			    int maxFreq = -1;
			    try {
			        String str ="";
			        ByteArrayOutputStream bos = new ByteArrayOutputStream();
			        FileInputStream fis = new FileInputStream(m_cpufreqMax);
			        int read;
			    
			        while ( ( read = fis.read()) != -1) {
			            bos.write(read);
			        }
			        fis.close();
			        str=new String(bos.toByteArray());
		            str = str.trim();
		            
	            	// cpufreq files hold kHz, so dividing by 1000 gives MHz; if a read or parse
	            	// fails, the value stays at -1.
	            	maxFreq = Integer.parseInt(str);
	            	maxFreq /= 1000;
			    }
			    catch(Exception ignored) {}
			    
			    int curFreq = -1;
			    try {
			        String str ="";
			        ByteArrayOutputStream bos = new ByteArrayOutputStream();
			        FileInputStream fis = new FileInputStream(m_cpufreqCur);
			        int read;
			    
			        
			        while ( ( read = fis.read()) != -1) {
			            bos.write(read);
			        }
			        fis.close();
			        str=new String(bos.toByteArray());
	            	curFreq = Integer.parseInt(str.trim());
	            	curFreq/=1000;
			    }
			    catch(Exception ignored) {}	    
			    
			    // Format "index::current::max", e.g. "2::-1::1500" when the current frequency
			    // could not be read.
			    v.add(i+"::"+curFreq+"::"+maxFreq);			
			}
			
			return v;
		} catch(Exception e) {
				
				e.printStackTrace();
		}
		    

		return null;
	}
	
	/**
	 * Pads one-digit numbers with a leading zero, e.g. 7 becomes "07", for the clock, the date and
	 * the two-digit fraction in fkb.
	 */
	private String t(int n) {
		String o = Integer.toString(n);

		if (o.length() == 1)
			o = "0" + o;

		return o;
	}
	
	/**
	 * Base64-decodes the UTF-8 bytes of s, builds a string from them in the platform default
	 * charset and trims surrounding whitespace.
	 */
	public static String decode(String s) throws UnsupportedEncodingException {
		return new String(Base64.decode(s.getBytes("UTF-8"), Base64.DEFAULT)).trim();
	}
	
	/**
	 * Divides by 1024 while the value is above 1024, up to GB, and truncates to one decimal, e.g.
	 * 1536 bytes gives "1.5 kB". Exactly 1024 stays "1024.0 B".
	 */
	private String fmb(long bytes) {
		double n = bytes;
		String app = " B";
		
		if (n > 1024) {
			n /= 1024.0;
			app = " kB";
		}
		
		if (n > 1024) {
			n /= 1024.0;
			app = " MB";
		}
		
		if (n > 1024) {
			n /= 1024.0;
			app = " GB";
		}
		
		int f1 = (int)n;
		int f2 = (int)(n * 10) % 10;
		
		return Integer.toString(f1) + "." + Integer.toString(f2) + app;
	}

	/**
	 * Same unit steps as fmb, but per second and with two truncated decimals.
	 */
	private String fkb(double n) {
		String app = " B/s";
		
		if (n > 1024) {
			n /= 1024.0;
			app = " kB/s";
		}
		
		if (n > 1024) {
			n /= 1024.0;
			app = " MB/s";
		}
		
		if (n > 1024) {
			n /= 1024.0;
			app = " GB/s";
		}
		
		int f1 = (int)n;
		// The fraction is padded by t, so e.g. 3.05 kB/s prints "3.05" rather than "3.5".
		int f2 = (int)(n * 100) % 100;
		
		return Integer.toString(f1) + "." + t(f2) + app;
	}
	
	@Override
	public String getInternal() {
        return "sysinfo";
	}

	/**
	 * Refresh the list of system information.
	 */
	public void refreshInfo() {
		// Builds a new adapter, which reads every value again and re-sorts; if that throws, the
		// old adapter stays in place.
		try {
			InfoAdapter adapter = new InfoAdapter(ctx);
			list.setAdapter(adapter);
		} catch(Exception e) {}
	}
	
	// the window size for this application
	@Override
	public CustomSettings getSettings() {
		return new CustomSettings(180, 250, true);
	}
	
	// The adapter that adapts the list item to our customized application item layout.
	private class InfoAdapter extends ArrayAdapter<InfoItem> {
		/**
		 * Rows come from getInfo and are sorted by id straight away, before the list shows them.
		 */
		public InfoAdapter(Context ctx) throws UnsupportedEncodingException {
			super(ctx, android.R.layout.simple_list_item_1, getInfo());
			
			sort();
		}

		/**
		 * The label and reading go into fixed TextViews of the shared app-row layout, and the icon
		 * is chosen by row id. The row's name field holds the reading and its value field holds
		 * the label.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InfoItem item = getItem(position);
			
			// Reuses the recycled row view when there is one, so only new rows are inflated.
			View v = convertView;
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.app21_oneapp, null);
	        }

	        ((TextView)v.findViewById(R.id.app1_name2)).setText(item.name);
	        
	        ((ImageView)v.findViewById(R.id.app1_icon)).setImageResource(R.drawable.ico_note);
	        
	        // The icon starts as ico_note in every row; each check below replaces it for its kind
	        // of row.
	        if (item.id == InfoItem.ID_CLOCK) {
	        	((ImageView)v.findViewById(R.id.app1_icon)).setImageResource(R.drawable.sys_karm);
	        }
	        
	        if (item.id == InfoItem.ID_DATE) {
	        	((ImageView)v.findViewById(R.id.app1_icon)).setImageResource(R.drawable.sys_cal);
	        }

	        if (item.id == InfoItem.ID_DL_SPEED) {
	        	((ImageView)v.findViewById(R.id.app1_icon)).setImageResource(R.drawable.sys_pipe);
	        }

	        if (item.id == InfoItem.ID_UP_SPEED) {
	        	((ImageView)v.findViewById(R.id.app1_icon)).setImageResource(R.drawable.sys_pipe);
	        }
            
            if(item.id == InfoItem.ID_MEM) {
            	((ImageView)v.findViewById(R.id.app1_icon)).setImageResource(R.drawable.sys_kcmmemory);
            }

            if (item.id == InfoItem.ID_BATTERY) {
	        	((ImageView)v.findViewById(R.id.app1_icon)).setImageResource(R.drawable.sys_energy);
	        }

	        if (item.id == InfoItem.ID_NETWORK) {
	        	((ImageView)v.findViewById(R.id.app1_icon)).setImageResource(R.drawable.sys_package_network);
	        }
	        	        
	        if (item.id == InfoItem.ID_DISK_INTERNAL) {
	        	((ImageView)v.findViewById(R.id.app1_icon)).setImageResource(R.drawable.sys_hdd_unmount);
	        }

	        if (item.id == InfoItem.ID_DISK_EXTERNAL) {
	        	((ImageView)v.findViewById(R.id.app1_icon)).setImageResource(R.drawable.sys_memory_stick_unmount);
	        }

	        // CPU rows span ID_PRC up to ID_PRC+100, the same range timer() updates.
	        if (item.id >= InfoItem.ID_PRC && item.id <= InfoItem.ID_PRC+100) {
	        	((ImageView)v.findViewById(R.id.app1_icon)).setImageResource(R.drawable.sys_kcmprocessor);
	        }


	        
	        ((TextView)v.findViewById(R.id.app1_desc)).setText(item.value);
	        
	        ((TextView)v.findViewById(R.id.app1_desc)).setVisibility(View.VISIBLE);
	        
	        // Hides the layout's delete control and first name field, which this list does not
	        // use.
	        v.findViewById(R.id.app1_delete).setVisibility(View.GONE);
	        v.findViewById(R.id.app1_name1).setVisibility(View.GONE);
	        v.findViewById(R.id.app1_name2view).setVisibility(View.VISIBLE);

	        return v;
		}

		/**
		 * Copies the rows into a TreeSet ordered by id, clears the adapter and adds them back in
		 * that order.
		 */
		private void sort() {
			TreeSet<InfoItem> sorted = new TreeSet<InfoItem>(new Comparator<InfoItem>() {
				@Override
				public int compare(InfoItem ii1, InfoItem ii2) {
					// compareTo never returns 0, so rows with equal ids are both kept and not
					// merged by the TreeSet.
					return ii1.compareTo(ii2);
				}
			});
			
			for (int i = 0; i < this.getCount(); i++)
				sorted.add(this.getItem(i));

			this.notifyDataSetChanged();
			
			this.clear();
			
			Iterator<InfoItem> iter = sorted.iterator();
			
			while (iter.hasNext())
				this.add(iter.next());
			
			this.notifyDataSetInvalidated();
			// Uses the outer list, which getView assigns before it creates the adapter.
			list.setSelection(0);
		}
	}
	
	/**
	 * One list row: an id that sets sort order, icon and refresh source, plus the reading and the
	 * label text.
	 */
	private class InfoItem {
		/**
		 * Sorting by id gives the on-screen order: time, date, download, upload, battery, network,
		 * internal disk, external disk, memory, then CPUs from ID_PRC upward.
		 */
		public static final int ID_CLOCK = 0;
		public static final int ID_DATE = 1;
		public static final int ID_DL_SPEED = 100;
		public static final int ID_UP_SPEED = 101;
		public static final int ID_BATTERY = 200;
		public static final int ID_NETWORK = 201;
		public static final int ID_DISK_INTERNAL = 499;
		public static final int ID_DISK_EXTERNAL = 500;
		public static final int ID_PRC = 1000;
		public static final int ID_MEM = 700;
		
		public int id = 0;
		public String name = null;
		public String desc = null;
		public String value = null;
		
		public InfoItem(int id, String name, String value) {
			this.id = id;
			this.name = name;
			this.value = value;
		}
		
		/**
		 * Orders rows by ascending id; equal ids give 1, so the order is never zero.
		 */
		public int compareTo(InfoItem that) {
			if (this.id < that.id)
				return -1;
			else
				return 1;
		}
	}
}
