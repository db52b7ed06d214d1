/*
 * Runs a floating stopwatch. getView builds the layout and wires two buttons. Start toggles
 * between running and paused; each start creates a Timer whose one-shot UpdateTimerTask recomputes
 * the elapsed time, posts any changed digits to the four views, and schedules the next task. Clear
 * resets only while stopped. The updateTimer field is the shared running flag that both listeners
 * and destroy check.
 */
package com.pribevik.floatingapp.app9;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.WindowMenu;

import java.util.Timer;
import java.util.TimerTask;

public class Application extends AbstractApplication{
	/**
	 * Non-null exactly while the stopwatch runs; pausing, clearing checks and destroy all rely on
	 * this.
	 */
	private Timer updateTimer = null; 
	/**
	 * Receives the full "HH:MM:SS.mmm" string on every tick.
	 */
	private String timeText = null;
	
	@Override
	public String getName(Context ctx) {
		return ctx.getString(R.string.app_stopwatch);
	}

	@Override
	public int getIcon() {
		return R.drawable.ico_stopwatch;
	}

	@Override
	public void destroy() {
		// Cancelling here stops the update chain, so no tick posts to views after the window is
		// gone.
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}
	}

	@Override
	public WindowMenu getContextMenu(Context ctx) {
		return new WindowMenu(ctx, this);
	}

	@Override
	public View getView(Context ctx) {
        LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.app9_stopwatch, null);
        final Button startButton = (Button)v.findViewById(R.id.app9_startButton);
        final Button clearButton = (Button)v.findViewById(R.id.app9_clearButton);
        final TextView hoursView = (TextView)v.findViewById(R.id.app9_hoursView);
        final TextView minutesView = (TextView)v.findViewById(R.id.app9_minutesView);
        final TextView secondsView = (TextView)v.findViewById(R.id.app9_secondsView);
        final TextView millisView = (TextView)v.findViewById(R.id.app9_millisView);
        // Shared padding for the start button; for example, at density 2.0 this is 10 px.
        final int dp5px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5, ctx.getResources().getDisplayMetrics());
                
        // startTime and pauseTime are public so the clear listener can reset them; -1 in startTime
        // means the next start begins from zero.
        class StartClickListener implements View.OnClickListener {
        	public long startTime = -1;
        	public long pauseTime = -1;
        	/**
        	 * Delay in milliseconds between ticks, roughly 58 refreshes per second.
        	 */
        	final int REFRESH_INTERVAL = 17;
        	
        	@Override
			public void onClick(View v) {
        		// Running, so this tap pauses: the timer is dropped and the pause moment is kept
        		// for the resume arithmetic.
        		if (updateTimer != null) {
            		updateTimer.cancel();
            		updateTimer = null;
					pauseTime = System.currentTimeMillis();
					startButton.setText(ctx.getResources().getString(R.string.app_stopwatch_continue)); 
					startButton.setBackgroundResource(R.drawable.button_green_selector);
					startButton.setCompoundDrawablePadding(dp5px);
					startButton.setCompoundDrawablesWithIntrinsicBounds(
							ctx.getResources().getDrawable(R.drawable.ic_action_playback_play), null, null, null);
					startButton.setPadding(dp5px, dp5px, dp5px, dp5px);
        		} else {
        			// On resume, startTime moves forward by the paused span so elapsed time
        			// continues. Example: start 1000, pause 4000 (delta 3000), resume 10000 gives
        			// startTime 7000, so the display resumes at 3000 ms.
        			if (startTime != -1) {
        				long delta = pauseTime - startTime;
        				startTime = System.currentTimeMillis() - delta;
        			} else {
        				startTime = System.currentTimeMillis();
        			}
        			
        			// A fresh Timer is needed because a cancelled java.util.Timer cannot schedule
        			// again; delay 0 runs the first tick at once.
        			updateTimer = new Timer();
                    updateTimer.schedule(new UpdateTimerTask(), 0);
					startButton.setText(ctx.getResources().getString(R.string.app_stopwatch_pause_stop)); 
					startButton.setBackgroundResource(R.drawable.button_dark_selector);
					startButton.setPadding(dp5px, dp5px, dp5px, dp5px);
					startButton.setCompoundDrawablePadding(dp5px);
					startButton.setCompoundDrawablesWithIntrinsicBounds(
							ctx.getResources().getDrawable(R.drawable.ic_action_playback_pause), null, null, null);
                }        			
			}
			/**
			 * Each run is one tick; it schedules its own successor instead of using a repeating
			 * schedule.
			 */
			class UpdateTimerTask extends TimerTask {
				// The timer this chain was started on; once a pause cancels it, the chain ends
				// instead of moving onto the timer of a later start.
				private final Timer timer = updateTimer;

				@Override
				public void run() {
					// Elapsed time is split into fields. Example: 3,723,456 ms gives hours 1,
					// minutes 2, seconds 3, milliseconds 456.
					long currentMillis = System.currentTimeMillis() - startTime;
					final int hours = (int) currentMillis / 1000 / 60 / 60;
					final int minutes = (int)(currentMillis - hours * 1000 * 60 * 60) / 1000 / 60;
					final int seconds = (int)(currentMillis - (hours * 1000 * 60 * 60 + minutes * 1000 * 60)) / 1000;
					final int milliseconds = (int)(currentMillis - (hours * 1000 * 60 * 60 + minutes * 1000 * 60 + seconds * 1000));
				    final String hText = String.format("%02d", hours);
				    final String mText = String.format("%02d", minutes);
				    final String sText = String.format("%02d", seconds);
				    final String msText = String.format("%03d", milliseconds);
				    
				    timeText = hText + ":" + mText + ":" + sText + "." + msText;
				    
				    // The timer thread must not touch views directly, so each change is posted to
				    // the UI thread, and only when the shown text differs.
				    if (!hText.equals(hoursView.getText().toString())) {
				    	hoursView.post(new Runnable() {
							@Override
							public void run() {
								hoursView.setText(hText);
							}
				    	});
				    }
					if (!mText.equals(minutesView.getText().toString())) {
				    	minutesView.post(new Runnable() {
							@Override
							public void run() {
								minutesView.setText(mText);
							}
				    	});
				    }
					if (!sText.equals(secondsView.getText().toString())) {
				    	secondsView.post(new Runnable() {
							@Override
							public void run() {
								secondsView.setText(sText);
							}
				    	});
				    }
					if (!msText.equals(millisView.getText().toString())) {
				    	millisView.post(new Runnable() {
							@Override
							public void run() {
								millisView.setText(msText);
							}
				    	});
				    }
					try {						
						// Scheduling on a cancelled Timer throws IllegalStateException; catching
						// it is what ends the chain after a pause or destroy.
						timer.schedule(new UpdateTimerTask(), REFRESH_INTERVAL);
					} catch (Exception ex) {
						// timer was paused or cancelled meanwhile
					}
				}
			}
        };
        
        // Kept in a variable so the clear listener can reset this same instance's times.
        final StartClickListener startListener = new StartClickListener();
        startButton.setOnClickListener(startListener);
        
        clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clear ignores taps while running; otherwise it zeroes the digits and both times
				// and restores the initial Start label.
				if (updateTimer == null) {					
					hoursView.setText("00");
					minutesView.setText("00");
					secondsView.setText("00");
					millisView.setText("000");
        			startListener.startTime = -1;
        			startListener.pauseTime = -1;
					startButton.setText(ctx.getResources().getString(R.string.app_stopwatch_start)); 
					startButton.setBackgroundResource(R.drawable.button_green_selector);
					startButton.setPadding(dp5px, dp5px, dp5px, dp5px);
					startButton.setCompoundDrawablePadding(dp5px);
					startButton.setCompoundDrawablesWithIntrinsicBounds(
							ctx.getResources().getDrawable(R.drawable.ic_action_playback_play), null, null, null);
                }
			}
        });
        
		return v;
	}

	@Override
	public int getID() {
		return 9;
	}

	@Override
	public String getInternal() {
		return "stopwatch";
	}

	@Override
	public String getCurrentDescription() {
		return null;
	}

	@Override
	public CustomSettings getSettings() {
		return new CustomSettings(190, 112, false);
	}
}
