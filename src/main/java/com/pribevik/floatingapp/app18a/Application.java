/*
 * Plays one video in a floating window and lets the user pause, scrub and resume by tapping.
 * getView builds a black RelativeLayout holding a centred VideoView, a full-size transparent
 * overlay that takes taps, and a hidden SeekBar; the video source is the window's data string. The
 * field seek carries the position in milliseconds across pause, seek-bar drags and resume. A
 * phone-state listener registered in getView pauses playback on a ringing or answered call, and
 * destroy unregisters it.
 */
package com.pribevik.floatingapp.app18a;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.VideoView;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.WindowMenu;

public class Application extends AbstractApplication 
{
	/**
	 * Playback position in milliseconds. It is written on pause and by seek-bar drags, and read
	 * when playback resumes.
	 */
	private int seek=0;
	private VideoView videoView = null;
	private SeekBar seekBar=null;
	private Context ctx=null;
	/**
	 * Created together with this object, so the same instance is registered in getView and removed
	 * in destroy.
	 */
	private CallStateListener callStateListener = new CallStateListener(); 

    
	@Override
	public String getName(Context ctx) 
	{
		return ctx.getString(R.string.app_videoplayer);
	}

	@Override
	public int getID() 
	{
		return 18;
	}

	@Override
	public String getInternal() 
	{
		return "video_player";
	}

	@Override
	public CustomSettings getSettings() 
	{
		return new CustomSettings(250,200,true);
	}

	@Override
	public WindowMenu getContextMenu(Context ctx) 
	{
		WindowMenu menu = new WindowMenu(ctx,this);
		menu.addWindowSet();
		return menu;
	}

	@Override
	public void destroy() 
	{
		try
		{
			 // LISTEN_NONE removes this listener. If getView never ran, ctx is null and the
			 // resulting exception is swallowed.
			 TelephonyManager telephonyManager = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)); 
			    telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE); 
		}
		catch (Exception e){}
		
	}

	@Override
	public int getIcon() 
	{
		return R.drawable.ico_video;
	}

	@Override
	public String getCurrentDescription() 
	{
		// Keeps only the text after the last slash: "/sdcard/Movies/clip.mp4" gives "clip.mp4". A
		// string with no slash is returned whole.
		String data=getWindowSettings().data;
		int i=data.lastIndexOf("/");
		if (i!=-1) data=data.substring(i+1);
		
		return data;
	}

	@Override
	public View getView(Context ctx) 
	{
		this.ctx=ctx;
		RelativeLayout top=new RelativeLayout(ctx);
		top.setBackgroundColor(Color.BLACK);
		
		videoView = new VideoView(ctx);
		try
		{
			videoView.setBackgroundColor(Color.TRANSPARENT);
			String path=getWindowSettings().data;
			if (!path.contains("://")) path="file://"+path;
			
			videoView.setVideoURI(Uri.parse(path));
			videoView.start();
			videoView.setMediaController(null);
			videoView.setEnabled(true);
			videoView.setClickable(false);
			// Returning true marks the error as handled. VideoView then shows no error dialog and
			// does not go on to report completion.
			videoView.setOnErrorListener (new OnErrorListener()
			{
				@Override
				public boolean onError(MediaPlayer player, int what, int extra) 
				{
					return true;
				} 
			});
			videoView.setFocusable(false);
		}
		catch (Exception e){}
		
		LayoutParams videoParams=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		videoParams.addRule(RelativeLayout.CENTER_VERTICAL);
		videoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		top.addView(videoView,videoParams);
		
		// The overlay is added after the video, so it lies on top and receives every tap; the
		// video itself was made non-clickable and non-focusable.
		LayoutParams overlayParams=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		seekBar=new SeekBar(ctx);
		LayoutParams seekParams=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		seekBar.setVisibility(View.GONE);
		
		// transparent overlay that toggles play/pause on tap
		final TextView overlay=new TextView(ctx);
		overlay.setText("");
		overlay.setClickable(true);
		overlay.setFocusable(true);
		overlay.setBackgroundColor(Color.TRANSPARENT);
		overlay.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				try
				{
					// Resume path: jumps to seek, which holds the position at pause or the last
					// seek-bar value, then hides the bar again.
					if (!videoView.isPlaying()) 
					{
						videoView.seekTo(seek);
						videoView.start();
						seekBar.setVisibility(View.GONE);
						
					}
					else
					{
						// Pause path: the bar's range is the duration in ms and its thumb starts
						// at the paused position, so a drag maps straight to a time. For example,
						// the thumb at half of 60000 sets seek to 30000. The listener is replaced
						// on every pause.
						seek=videoView.getCurrentPosition();
						videoView.pause();
						seekBar.setMax(videoView.getDuration());
						seekBar.setProgress(seek);
						seekBar.setVisibility(View.VISIBLE);
						
						seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() 
						{
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {}
							
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {}
							
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) 
							{
								seek=progress;
								
							}
						});
						
					}
					
					
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				
			}
		});
		
		top.addView(overlay,overlayParams);
		
		
		
		// Added last so it lies above the overlay and gets its own touches. It has no position
		// rule, so it sits at the top of the layout.
		top.addView(seekBar,seekParams);
		
		 // Registers for call-state changes; destroy must undo this registration.
		 TelephonyManager telephonyManager = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)); 
		    telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		    
		
		return top;
	}

	
	/**
	 * Repeats the pause branch of the overlay tap for use by the call listener. It does nothing
	 * when the video is not playing, so repeated call events never overwrite seek.
	 */
	private void pause()
	{
		if (videoView.isPlaying()) 
		{
			seek=videoView.getCurrentPosition();
			videoView.pause();
			seekBar.setMax(videoView.getDuration());
			seekBar.setProgress(seek);
			seekBar.setVisibility(View.VISIBLE);
			
			seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() 
			{
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) 
				{
					seek=progress;
					
				}
			});
			
		}
	}
	
	  private class CallStateListener extends PhoneStateListener { 
		    private boolean pausedForCall = false; 

		    @Override 
		    public void onCallStateChanged(int state, String incomingNumber) { 
		        // A ringing or taken call calls pause(), which returns at once if playback is
		        // already paused. Idle, the state with no call, pauses nothing.
		        switch (state) { 
		            case TelephonyManager.CALL_STATE_IDLE: 
		                break; 

		            case TelephonyManager.CALL_STATE_OFFHOOK: 
		            	pause();
		                break; 

		            case TelephonyManager.CALL_STATE_RINGING: 
		            	pause();
		                break; 
		        } 
		    } 
		}
}
