/*
 * Provides a countdown timer as a floating app: getView inflates the layout, reads the vibrate and
 * sound preferences, and wires the fields and buttons so that the start button toggles between
 * starting a CountDownTimer from the entered hours, minutes, seconds and milliseconds and
 * cancelling it. The running timer is kept in the timer field, and a non-null value is what marks
 * the countdown as running for the start, clear and destroy paths. The context menu offers two
 * checkboxes whose state is stored in the FLOAT shared preferences and copied into setVibrate and
 * setSound, which onFinish reads to decide whether to vibrate and play the alarm sound.
 */
package com.pribevik.floatingapp.app8;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.WindowMenuAction;

import java.util.Timer;
import java.util.TimerTask;

public class Application extends AbstractApplication {
	/**
	 * Non-null only while a countdown runs; it is set by the start handler and cleared by pause,
	 * onFinish and destroy.
	 */
	private CountDownTimer timer;
	/**
	 * Holds the last formatted HH:MM:SS.mmm text.
	 */
	private String timeText = null;
	/**
	 * These flags mirror the stored preferences; they are refreshed in getView and
	 * processContextMenu and read when the countdown finishes.
	 */
	private boolean setVibrate = true;
	private boolean setSound = false;
	/**
	 * Stored by getView and used by processContextMenu to reach the preferences, so the menu must
	 * not be processed before a view has been built.
	 */
	private Context ctx = null;
	
	public Application() {
	}

	@Override
	public String getCurrentDescription() {
		return null;
	}

	@Override
	public String getName(Context ctx) {
		return ctx.getString(R.string.app_countdown);
	}

	@Override
	public int getIcon() {
		return R.drawable.ico_countdown;
	}

	@Override
	public void destroy() {
		// Cancelling stops further onTick and onFinish callbacks, so no vibration or sound fires
		// after the app is destroyed.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public WindowMenu getContextMenu(Context ctx) {
		WindowMenu menu = new WindowMenu(ctx, this);

		WindowMenuAction vibrateAction = new WindowMenuAction(WindowMenuAction.WMA_CHECKBOX, ctx.getString(R.string.app_countdown_vibrate));
		// These defaults must match the ones read in getView.
		vibrateAction.setEnabled(ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS).getBoolean("COUNTDOWN_VIBRATE", true));
		// Tags 0 and 1 are the values processContextMenu switches on to tell the two checkboxes
		// apart.
		vibrateAction.setTag(0);
		
		WindowMenuAction soundAction = new WindowMenuAction(WindowMenuAction.WMA_CHECKBOX, ctx.getString(R.string.app_countdown_sound));
		soundAction.setEnabled(ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS).getBoolean("COUNTDOWN_SOUND", false));
		soundAction.setTag(1);
		
		menu.add(vibrateAction);
		menu.add(soundAction);
		return menu;
	}

	@Override
	public void processContextMenu(WindowMenuAction action) {
		// Each checkbox state is saved with commit, which writes synchronously, and the flag is
		// updated at once, so a countdown already running uses the new choice when it finishes.
		if (action.getType() == WindowMenuAction.WMA_CHECKBOX) {
			switch (action.getTag()) {
				case 0:
					ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS).edit().putBoolean("COUNTDOWN_VIBRATE", action.getEnabled()).commit();
					setVibrate = action.getEnabled();
					break;
				case 1:
					ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS).edit().putBoolean("COUNTDOWN_SOUND", action.getEnabled()).commit();
					setSound = action.getEnabled();
					break;
			}
		}
	}
	
	@Override
	public View getView(final Context ctx) {
		this.ctx = ctx;
		// Reloaded each time a view is built so the flags start out matching the stored values.
		setVibrate = ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS).getBoolean("COUNTDOWN_VIBRATE", true);
		setSound = ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS).getBoolean("COUNTDOWN_SOUND", false);
		
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View ret = inflater.inflate(R.layout.app8_countdown, null);
		
		final Button startButton = (Button)ret.findViewById(R.id.app8_startButton);
		final Button clearButton = (Button)ret.findViewById(R.id.app8_clearButton);
		final EditText hoursField = (EditText)ret.findViewById(R.id.app8_hoursField);
		final EditText minutesField = (EditText)ret.findViewById(R.id.app8_minutesField);
		final EditText secondsField = (EditText)ret.findViewById(R.id.app8_secondsField);
		final TextView millisView = (TextView)ret.findViewById(R.id.app8_millisView);
		
		// A field holding only a zero placeholder, "00" or "0", is emptied on focus or click so
		// typing replaces it rather than adding to it.
		OnFocusChangeListener clearOnFocus = new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					EditText ed = (EditText)v;
					if (ed.getText().toString().equals("00") || ed.getText().toString().equals("0")) {
						ed.setText("");
					}
				}
			}
		};
		
		OnClickListener clearOnClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText ed = (EditText)v;
				if (ed.getText().toString().equals("00") || ed.getText().toString().equals("0")) {
					ed.setText("");
				}
			}
		};
		
		hoursField.setOnClickListener(clearOnClick);
		minutesField.setOnClickListener(clearOnClick);
		secondsField.setOnClickListener(clearOnClick);
		
		hoursField.setOnFocusChangeListener(clearOnFocus);
		minutesField.setOnFocusChangeListener(clearOnFocus);
		secondsField.setOnFocusChangeListener(clearOnFocus);
		
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A running countdown is stopped first, as its start/pause button stops it.
				if (timer != null) startButton.performClick();
				hoursField.setText("00");
				minutesField.setText("00");
				secondsField.setText("00");
				// Milliseconds use three digits, matching the format used while counting.
				millisView.setText("000");
			}
		});
		
		startButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 5 dp converted to pixels for this screen, used for the button's padding in both
				// the start look and the pause look.
				int dp5px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, ctx.getResources().getDisplayMetrics());
				
				// A running timer means this click is a pause; cancelling leaves the digits where
				// they stopped, so a later start resumes from them.
				if (timer != null) {
					timer.cancel();
					timer = null;
					startButton.setText(ctx.getResources().getString(R.string.app_countdown_start));
					startButton.setCompoundDrawablePadding(dp5px);
					startButton.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.ic_action_playback_play), null, null, null);
					startButton.setBackgroundResource(R.drawable.button_green_selector);
					startButton.setPadding(dp5px, dp5px, dp5px, dp5px);
				}
				else {
					int timeHH = 0;
					int timeMM = 0;
					int timeSS = 0;
					int timeQQ = 0;
					
					// Each field that cannot be parsed, such as one emptied by the placeholder
					// clearing, counts as 0.
					try {
						timeHH = Integer.valueOf(hoursField.getText().toString());
					} catch (Exception e) {
						timeHH = 0;
						e.printStackTrace();
					}
					
					try {
						timeMM = Integer.valueOf(minutesField.getText().toString());
					} catch (Exception e) {
						timeMM = 0;
						e.printStackTrace();
					}
					
					try {
						timeSS = Integer.valueOf(secondsField.getText().toString());
					} catch (Exception e) {
						timeSS = 0;
						e.printStackTrace();
					}
					
					try {
						timeQQ = Integer.valueOf(millisView.getText().toString());
					} catch (Exception e) {
						timeQQ = 0;
						e.printStackTrace();
					}
					
					// Example: 01, 02, 03 and 000 give 3600000 + 120000 + 3000 = 3723000 ms. A
					// total of 0 leaves both the button and the timer untouched.
					long ltime = timeHH*60*60*1000 + timeMM*60*1000 + timeSS*1000 + timeQQ; // in milliseconds
					if (ltime != 0) {
						startButton.setText(ctx.getResources().getString(R.string.app_countdown_pause_stop));
						startButton.setBackgroundResource(R.drawable.button_dark_selector);
						startButton.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.ic_action_playback_pause), null, null, null);
						startButton.setCompoundDrawablePadding(dp5px);
						startButton.setPadding(dp5px, dp5px, dp5px, dp5px);
						
						// Ticks every 17 ms so the millisecond digits update often.
						timer = new CountDownTimer(ltime, 17) {
							public void onTick(long millisUntilFinished) {
								// Splits the remaining time back into parts; for 3723456 ms, hh =
								// 1, mm = 123456 / 60000 = 2, ss = 3456 / 1000 = 3 and qq = 456,
								// giving 01:02:03.456.
								final int hh = (int)millisUntilFinished / 1000 / 60 / 60;
								final int mm = (int)(millisUntilFinished - hh*1000*60*60) / 1000 / 60;
								final int ss = (int)(millisUntilFinished - hh*1000*60*60 - mm*1000*60) / 1000;
								final int qq = (int)(millisUntilFinished - hh*1000*60*60 - mm*1000*60 - ss*1000);
								
								final String hh2 = String.format("%02d", hh);
								final String mm2 = String.format("%02d", mm);
								final String ss2 = String.format("%02d", ss);
								final String qq2 = String.format("%03d", qq);
								
								timeText = hh2 + ":" + mm2 + ":" + ss2 + "." + qq2;
								
								// Each field is changed through post, which runs the update on the
								// view's UI thread, and only when its text differs, so unchanged
								// digits are not rewritten on every tick.
								if (!hh2.equals(hoursField.getText().toString())) {
									hoursField.post(new Runnable() {
										@Override
										public void run() {
											hoursField.setText(hh2);
										}
									});
								}
								
								if (!mm2.equals(minutesField.getText().toString())) {
									minutesField.post(new Runnable() {
										@Override
										public void run() {
											minutesField.setText(mm2);
										}
									});
								}
								
								if (!ss2.equals(secondsField.getText().toString())) {
									secondsField.post(new Runnable() {
										@Override
										public void run() {
											secondsField.setText(ss2);
										}
									});
								}
								
								if (!qq2.equals(millisView.getText().toString())) {
									millisView.post(new Runnable() {
										@Override
										public void run() {
											millisView.setText(qq2);
										}
									});
								}
							}
							public void onFinish() {
								// Clearing timer first makes the next click on the button start a
								// new countdown instead of acting as a pause.
								timer = null;
								startButton.setText(ctx.getResources().getString(R.string.app_countdown_start));
								startButton.setBackgroundResource(R.drawable.button_green_selector);
								startButton.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.ic_action_playback_play), null, null, null);
								startButton.setCompoundDrawablePadding(dp5px);
								startButton.setPadding(dp5px, dp5px, dp5px, dp5px);
								hoursField.post(new Runnable() {
									@Override
									public void run() {
										hoursField.setText("00");
									}
								});
								
								minutesField.post(new Runnable() {
									@Override
									public void run() {
										minutesField.setText("00");
									}
								});
								
								secondsField.post(new Runnable() {
									@Override
									public void run() {
										secondsField.setText("00");
									}
								});
								
								millisView.post(new Runnable() {
									@Override
									public void run() {
										millisView.setText("000");
									}
								});
								// The pattern starts at once and alternates 750 ms of vibration
								// with 750 ms of pause for three buzzes; -1 plays it once without
								// repeating. Any failure here is ignored, so the sound step still
								// runs.
								if (setVibrate) {
									try {
										Vibrator vibrator = (Vibrator)ctx.getSystemService(Context.VIBRATOR_SERVICE);
										long[] pattern = new long[] { 0/* sleep */, 750/* vibrate */, 750, 750, 750, 750, 750 };
										vibrator.vibrate(pattern, -1);
									}
									catch (Exception ex) {
									}
								}
								
								if (setSound) {
									try {
										// Uses the device's default alarm sound, and any failure
										// in this block is ignored.
										Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
										final Ringtone r = RingtoneManager.getRingtone(ctx, notification);
										r.play();
										
										// Cancel sound after some time (x2000ms)
										final Timer stop = new Timer();
										// The TimerTask runs on the Timer's background thread, and
										// cancelling the Timer from inside the task lets that
										// thread end.
										stop.schedule(new TimerTask() {
											@Override
											public void run() {
												r.stop();
												stop.cancel();
											}
										}, 2000);
									}
									catch (Exception ex) {
									}
								}
							}
						};
						timer.start();
					}
				}
			}
		});
		
		return ret;
	}

	@Override
	public String getInternal() {
		return "countdown";
	}

	@Override
	public CustomSettings getSettings() {
		return new CustomSettings(190, 112, false);
	}

	@Override
	public int getID() {
		return 8;
	}
}
