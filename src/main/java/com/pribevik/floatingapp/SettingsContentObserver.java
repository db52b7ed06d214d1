/*
 * Turns system volume changes into transparency steps for a floating window. The constructor
 * snapshots seven stream volumes. On each change notification onChange finds the last active
 * window that is not the video player, sums each stream's change against the snapshot, puts every
 * stream back to its snapshot value and moves the window's transparency one step in the direction
 * of the sum. It then takes a new snapshot, so the next notification is measured from the current
 * volumes.
 */
package com.pribevik.floatingapp;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

public class SettingsContentObserver extends ContentObserver
{
    /**
     * Index order is alarm, DTMF, music, notification, ring, system, voice call; the constructor,
     * onChange's delta and restore steps and the re-snapshot all rely on this same order.
     */
    int[] previousVolumes = new int[7];
    
    Context context;

    public SettingsContentObserver(Context c, Handler handler)
    {
        super(handler);
        context = c;
        
        AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        previousVolumes[0] = audio.getStreamVolume(AudioManager.STREAM_ALARM);
        previousVolumes[1] = audio.getStreamVolume(AudioManager.STREAM_DTMF);
        previousVolumes[2] = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        previousVolumes[3] = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        previousVolumes[4] = audio.getStreamVolume(AudioManager.STREAM_RING);
        previousVolumes[5] = audio.getStreamVolume(AudioManager.STREAM_SYSTEM);
        previousVolumes[6] = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    }

    @Override
    public boolean deliverSelfNotifications()
    {
        super.deliverSelfNotifications();
        return false;
    }

    @Override
    public void onChange(boolean selfChange)
    {
        super.onChange(selfChange);

        // Last active window that is not the video player
        Window w = null;
        // Later active windows overwrite earlier ones, so the last active window in list order
        // wins.
        for (Window tw : Window.windows)
        {
        	// If reading the window's app throws, the exception is swallowed and that window is
        	// still considered.
        	try{if (tw.ws.aplication.getInternal().equals("video_player")) continue;} catch (Exception e) {}
        	if (tw.active) w = tw;
        }
        AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (w != null)
        { 
        	// Sums changes over all streams. Music +1 alone gives delta = 1 and one step (10 of the
        	// window menu's 0..90) up. Music +1 with ring -1 gives 0, and the transparency is left
        	// unchanged.
        	int delta = 0;
        	delta += getDelta(audio, previousVolumes[0], AudioManager.STREAM_ALARM);
        	delta += getDelta(audio, previousVolumes[1], AudioManager.STREAM_DTMF);
        	delta += getDelta(audio, previousVolumes[2], AudioManager.STREAM_MUSIC);
        	delta += getDelta(audio, previousVolumes[3], AudioManager.STREAM_NOTIFICATION);
        	delta += getDelta(audio, previousVolumes[4], AudioManager.STREAM_RING);
        	delta += getDelta(audio, previousVolumes[5], AudioManager.STREAM_SYSTEM);
        	delta += getDelta(audio, previousVolumes[6], AudioManager.STREAM_VOICE_CALL);
            // Resetting to the snapshot cancels the volume change while a window is active; flag 0
            // shows no volume UI. If this reset causes another onChange, its delta is 0 because
            // the volumes then match the snapshot.
            audio.setStreamVolume(AudioManager.STREAM_ALARM, previousVolumes[0], 0);
            audio.setStreamVolume(AudioManager.STREAM_DTMF, previousVolumes[1], 0);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolumes[2], 0);
            audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, previousVolumes[3], 0);
            audio.setStreamVolume(AudioManager.STREAM_RING, previousVolumes[4], 0);
            audio.setStreamVolume(AudioManager.STREAM_SYSTEM, previousVolumes[5], 0);
            audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, previousVolumes[6], 0);
            // Only the sign of delta counts, so a delta of 3 also moves the transparency by 10.
            // Clamping keeps it in 0..90: 85 + 10 gives 90, and 5 - 10 gives 0.
            if (delta != 0)
            	w.setTransparency(Math.max(0, Math.min(90, w.getTransparency() + (delta > 0 ? 10 : -10))));
        
        }
        
        // Runs even when no window qualified, so in that case the volume change stands and becomes
        // the new baseline.
        previousVolumes[0] = audio.getStreamVolume(AudioManager.STREAM_ALARM);
        previousVolumes[1] = audio.getStreamVolume(AudioManager.STREAM_DTMF);
        previousVolumes[2] = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        previousVolumes[3] = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        previousVolumes[4] = audio.getStreamVolume(AudioManager.STREAM_RING);
        previousVolumes[5] = audio.getStreamVolume(AudioManager.STREAM_SYSTEM);
        previousVolumes[6] = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    }
    
    /**
     * Returns the current volume minus the stored one, so a rise from 4 to 5 gives 1, and logs
     * both values at error level on each call.
     */
    private int getDelta(AudioManager am, int pivot, int streamid)
    {
    	int v = am.getStreamVolume(streamid);
    	Log.e("DELTA"+streamid, "PIVOT = "+pivot+", NVALUE = "+v);
    	return v - pivot;
    }
    
}
