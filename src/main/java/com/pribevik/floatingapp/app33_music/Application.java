/*
 * Runs a floating music player around one MediaPlayer. getView must run first: it stores the
 * context, restores the repeat and random flags from the "FLOAT" preferences and the playlist from
 * playlist.data, wires the buttons, starts a 250 ms seek-bar timer, takes a partial wake lock and
 * listens to call state; destroy releases these. Tracks start through play(MusicFile), which
 * records history, moves position and the highlighted row, then calls playFile to reset the player
 * and start the file synchronously. isPaused and isResumable decide whether the play button
 * resumes or restarts. Every playlist change is written back to playlist.data at once.
 */
package com.pribevik.floatingapp.app33_music;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.FloatingService;
import com.pribevik.floatingapp.L;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.WindowMenuAction;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Random;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.Vector;

public class Application extends AbstractApplication
{
	private boolean repeatOne=false;
	private boolean playRandom=false;
	private Context ctx=null;
	private ImageButton bPlay=null;
	private ImageButton bPrev=null;
	private ImageButton bNext=null;
	private SeekBar bSeek=null;
	private Vector<MusicFile> playlist=new Vector<MusicFile>();
	private MediaPlayer mp=null;
	private Timer timer=null;
	/**
	 * Index into playlist of the current track, or -1 before anything has been chosen; Previous
	 * and Next treat -1 as a starting case.
	 */
	private int position=-1;
	/**
	 * True while the user drags the seek bar, so the timer does not overwrite the thumb position.
	 */
	private boolean seekBarTouch=false;
	private PowerManager.WakeLock wake=null;
	private ListView list=null;
	/**
	 * Every play() appends here; Previous in random mode walks back through it.
	 */
	private LinkedList<MusicFile> history=new LinkedList<MusicFile>(); 
	private CallStateListener callStateListener=new CallStateListener();
	/**
	 * True when the window was opened with a file path in its settings data; on completion the
	 * player then stops instead of advancing.
	 */
	private boolean playOnlyMode=false;
	/**
	 * Path last passed to playFile; null means nothing loaded, which pauses timer updates and
	 * makes the play button do nothing.
	 */
	private String currentFile=null;
	/**
	 * Both flags are set by pause and cleared by stop, resume and playFile.
	 */
	private boolean isResumable=false;
	private boolean isPaused=false;
	/**
	 * Row shown highlighted in the list; the adapter compares it by identity.
	 */
	private MusicFile actual=null;	
	
	@Override
	public String getName(Context ctx) 
	{
		return ctx.getString(R.string.app_musicplayer);
	}

	public void destroy()
	{
		// stop() runs before mp is released and nulled because it uses mp. Each release below is
		// wrapped on its own so one failure does not skip the rest.
		stop();
		try 
		{
			mp.release();
		} 
		catch (Exception e) 
		{
			
		}
		mp=null;
		try 
		{
			timer.cancel();
		} 
		catch (Exception e) 
		{
			
		}
		try 
		{
			wake.release();
		} 
		catch (Exception e) 
		{
		
		}
		try
		{
			((TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener,PhoneStateListener.LISTEN_NONE);
		}
		catch (Exception e) 
		{
		}
	}
	
	public int getIcon() 
	{
		return R.drawable.ico_music;
	}

	@Override
	public WindowMenu getContextMenu(Context ctx)
	{
		WindowMenu wm=new WindowMenu(ctx,this);
		wm.add(new WindowMenuAction(WindowMenuAction.WMA_ADD,ctx.getString(R.string.app_music_ctx_addfiles)).setTag(0));
		wm.add(new WindowMenuAction(WindowMenuAction.WMA_CLEAR,ctx.getString(R.string.app_music_ctx_clear)).setTag(0));
		wm.add(new WindowMenuAction(WindowMenuAction.WMA_CHECKBOX,ctx.getString(R.string.app_music_ctx_repeat)).setTag(0).setEnabled(repeatOne));
		wm.add(new WindowMenuAction(WindowMenuAction.WMA_CHECKBOX,ctx.getString(R.string.app_music_ctx_random)).setTag(1).setEnabled(playRandom));
		wm.addWindowSet();		
		return wm;				
	}
	@Override
	public void processContextMenu(WindowMenuAction act)
	{
		if(act.getType()==WindowMenuAction.WMA_ADD)
		{
			// Adding opens a separate window that receives this player; it is registered with
			// FloatingService and shown as this window's dialog.
			com.pribevik.floatingapp.app33a_music.Application app=new com.pribevik.floatingapp.app33a_music.Application(this);
			FloatingService.runApp(app);
			this.getWindow().setDialog(app.getWindow());
		}
		if(act.getType()==WindowMenuAction.WMA_CLEAR)
		{
			// Saving after the clear writes a count of 0, so the emptied playlist persists.
			playlist.removeAllElements();
			history.clear();
			list.invalidateViews();
			savePlaylist();
			stop();
			this.setTitle(null);
		}
		if(act.getType()==WindowMenuAction.WMA_CHECKBOX)
		{
			// Tag 0 is repeat and tag 1 is random; both values are written on every change and
			// commit saves synchronously.
			if(act.getTag()==0) repeatOne=act.getEnabled();
			if(act.getTag()==1) playRandom=act.getEnabled();
			SharedPreferences.Editor edit=ctx.getSharedPreferences("FLOAT",Context.MODE_MULTI_PROCESS).edit();
			edit.putBoolean("MUSIC_SET_REPEATONE",repeatOne);
			edit.putBoolean("MUSIC_SET_PLAYRANDOM",playRandom);			
			edit.commit();
		}
	}
	
	public View getView(final Context ctx) 
	{
		// stop, setTitle, savePlaylist and playFile all rely on this context.
		this.ctx=ctx;
		final LayoutInflater inflater=(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		SharedPreferences shrd=ctx.getSharedPreferences("FLOAT",Context.MODE_MULTI_PROCESS);
		repeatOne=shrd.getBoolean("MUSIC_SET_REPEATONE",false);
		playRandom=shrd.getBoolean("MUSIC_SET_PLAYRANDOM",false);								
		
		final View view=inflater.inflate(R.layout.app33_layout,null);
	
		bPlay=(ImageButton)view.findViewById(R.id.app33_play);
		bPrev=(ImageButton)view.findViewById(R.id.app33_prev);
		bNext=(ImageButton)view.findViewById(R.id.app33_next);
		bSeek=(SeekBar)view.findViewById(R.id.app33_seek);
		list=(ListView)view.findViewById(R.id.app33_filelist);
		list.setDivider(null);
		list.setBackgroundColor(ctx.getResources().getColor(R.color.window_content));
		
		try
		{
			// The adapter is backed by the playlist Vector itself, so later adds and removes show
			// up after invalidateViews.
			PlaylistAdapter adapt=new PlaylistAdapter(ctx);
			list.setAdapter(adapt);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		setTitle(null);
		
		mp=new MediaPlayer();
		// On completion, play-only mode wins, then repeat, then random, then sequential order.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		{
            @Override
            public void onCompletion(MediaPlayer arg0) 
            {
            	if(playOnlyMode)
            	{
            		stop();
            	}
            	else
            	{
            		// Repeat replays currentFile directly, leaving history and position unchanged.
            		if(repeatOne) playFile(currentFile);
            		else if(playRandom)
            		{
            			if(playlist.size()>0)
            			{
            				try
            				{
            					Random rand=new Random();
            					// Picks a uniform index; play() then sets position to it, and the
            					// same track may come up again.
            					int rint=rand.nextInt(playlist.size());
            					rint=Math.abs(rint);
            					play(playlist.get(rint));
            				}
            				catch (Exception e) 
            				{
            					
            				}
            			}	
            		}
            		else
            		{
            			position++;
            			// Playback wraps to the start: with 3 entries, position 2 advances to 3
            			// and resets to 0, as does a position left past the end by deletions. On
            			// an empty list get() throws and the exception is caught.
            			if(position>=playlist.size()) position=0;
            			try
            			{
            				play(playlist.get(position));
            			}
            			catch (Exception e) 
                		{
                			
                		}
            		}
            	}
            }
       });
		
		bPrev.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// With nothing played yet, Previous starts at the last entry (index 3 of 4); on an
				// empty list position becomes -1, get throws and the exception is caught.
				if(position==-1)
				{
					position=playlist.size()-1;
					try
					{
						play(playlist.get(position));
					}
					catch (Exception e) 
            		{
            			
            		}
				}
				else if(playRandom)
				{
					try
					{
						// The last history entry is the current track, so it is dropped and the
						// one before is taken. That one is removed too because play() appends it
						// again: [A,B,C] becomes [A] and then [A,B] while B plays. With fewer than
						// two entries an exception is printed.
						history.removeLast();
						MusicFile last=history.getLast();
						history.removeLast();
						play(last);
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				else
				{
					// Sequential Previous wraps backwards: position 0 becomes -1 and then size-1.
					position--;
					if(position<0) position=playlist.size()-1;
					try
					{
						play(playlist.get(position));
					}
					catch (Exception e) 
            		{
            			
            		}
				}
			}
		});
		
		bNext.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				if(position==-1)
				{
					// With nothing played yet, Next starts at index 0.
					position=0;
					try
					{
						play(playlist.get(position));
					}
					catch (Exception e) 
            		{
            			
            		}
				}
				else
				{
					if(playRandom)
					{
						if(playlist.size()>0)
						{
							try
							{
								Random rand=new Random();
								int rint=rand.nextInt(playlist.size());
								rint=Math.abs(rint);
								play(playlist.get(rint));
							}
							catch (Exception e) 
		            		{
		            			
		            		}
						}
					}
					else
					{
						position++;
						if(position>=playlist.size()) position=0;
						try
						{
							play(playlist.get(position));
						}
						catch (Exception e) 
            			{
            				
            			}
					}
				}
			}
		});
		
		bPlay.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Playing means pause; paused and resumable means resume; otherwise currentFile
				// restarts from the beginning, and a null currentFile does nothing.
				if(mp.isPlaying())
				{
					pause();
				}
				else
				{
					if(isPaused)
					{
						if(isResumable) 
						{
							resume();
						}
						else
						{
							playFile(currentFile);
						}
					}
					else
					{
						playFile(currentFile);
					}
				}
			}
		});
		
		timer=new Timer();
		// Timer ticks run on a background thread after an initial 250 ms delay, so the updates are
		// posted to the view's UI thread. Exceptions from player states that have no duration are
		// swallowed.
		timer.scheduleAtFixedRate(new TimerTask() 
		{
			public void run() 
			{
				view.post(new Runnable() 
				{
					public void run() 
					{
						try
						{
							if(currentFile!=null)
							{
								if(!seekBarTouch)
								{
									bSeek.setMax(mp.getDuration());
									bSeek.setProgress(mp.getCurrentPosition());
								}
							}
						}
						catch (Exception e) 
						{
							
						}
					}
				});
			}
		},250,250);
		
		bSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{		
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				seekBarTouch=false;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				seekBarTouch=true;
			}		
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) 
			{
				// Only drags by the user seek; the timer's setProgress reports fromUser false, so
				// it never feeds back into seekTo.
				if(fromUser)
				{
					try
					{
						mp.seekTo(progress);
					}
					catch (Exception e) 
					{
											
					}
				}
			}
		});
		
		// The file holds an int count followed by path and name pairs, as savePlaylist writes
		// them. A missing file, as on first run, is printed and skipped; a truncated file keeps
		// the entries read so far.
		try (DataInputStream dis=new DataInputStream(new FileInputStream(new File(ctx.getFilesDir(),"playlist.data"))))
		{
			int size=dis.readInt();
			for(int n=0;n<size;n++)
			{
				playlist.add(new MusicFile(dis.readUTF(),dis.readUTF()));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Leaves the player idle; if the window settings carry a path, it is played at once in
		// play-only mode.
		stop();
		if(this.getWindowSettings().data!=null) playOnly(this.getWindowSettings().data);
		
		PowerManager pm=(PowerManager)ctx.getSystemService(Context.POWER_SERVICE);  
		try
		{
			// The partial wake lock keeps the CPU running with the screen off until destroy
			// releases it.
			wake=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,ctx.getString(R.string.app_musicplayer));
			wake.acquire();
		}
		catch (Exception e) 
		{
		}

		((TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener,PhoneStateListener.LISTEN_CALL_STATE);
		
		return view;
	}

	/**
	 * Only a null text has an effect: it clears currentFile, which stops seek-bar updates until
	 * another file is played.
	 */
	private void setTitle(String text)
	{
		if(text==null) 
		{
			currentFile=null;
			text=ctx.getString(R.string.app_music_nothing);
		}		
	}

	/**
	 * After stop, the play button restarts currentFile through playFile rather than resuming.
	 */
	private void stop()
	{
		try
		{
			bPlay.setImageResource(R.drawable.ic_action_playback_play);
			mp.stop();
			mp.reset();
			isResumable=false;
			isPaused=false;
		}
		catch (Exception e)
		{
		
		}
	}
	
	/**
	 * Acts only while playing, so a call that arrives during silence leaves the flags unchanged.
	 */
	private void pause()
	{
		try
		{
			if(mp.isPlaying())
			{
				isPaused=true;
				isResumable=true;
				bPlay.setImageResource(R.drawable.ic_action_playback_play);
				mp.pause();
			}
		}
		catch (Exception e) 
		{
		
		}
	}
	
	private void resume()
	{
		try
		{
			isPaused=false;
			isResumable=false;
			bPlay.setImageResource(R.drawable.ic_action_playback_pause);
			mp.start();
		}
		catch (Exception e)
		{
		
		}
	}
		
	/**
	 * stop and reset are wrapped separately because either can throw depending on the player
	 * state; reset is needed before setDataSource.
	 */
	private void playFile(String path)
	{
		L.p("PATH: "+path);
		if(path!=null)
		{
			bPlay.setImageResource(R.drawable.ic_action_playback_pause);
			isPaused=false;
			isResumable=false;
			try
			{
				mp.stop();
			}
			catch (Exception e) 
			{
				
			}
			try
			{
				mp.reset();
			}
			catch (Exception e) 
			{
				
			}
			try
			{
				String uri=path.contains("://")?path:"file://"+path;
				mp.setDataSource(ctx,Uri.parse(uri));
				mp.setLooping(false);
				mp.prepare();
				mp.start();	
			}
			catch (Exception e)
			{
				e.printStackTrace();
				setTitle(ctx.getString(R.string.common_error));
			}
			// Set even when preparing failed, so the play button retries the same path.
			currentFile=path;
		}
	}

	/**
	 * The title is the file name without its last extension: "/x/song.live.mp3" gives "song.live".
	 */
	private void playOnly(String path)
	{
		String name;
		try
		{
			File f=new File(path);
			name=f.getName();
			int dot=name.lastIndexOf(".");
			if(dot!=-1) name=name.substring(0,dot);
		}
		catch (Exception e) 
		{
			name=path;
		}
		setTitle(name);
		playOnlyMode=true;
		playFile(path);
	}
	
	private void play(MusicFile mf)
	{
		history.add(mf);
		// MusicFile does not override equals, so indexOf finds this exact instance.
		position=playlist.indexOf(mf);
		list.smoothScrollToPosition(position);
		actual=mf;
		list.invalidateViews();
		setTitle(mf.name);
		playOnlyMode=false;
		playFile(mf.path);
	}
	
	private void savePlaylist()
	{
		try (DataOutputStream dos=new DataOutputStream(new FileOutputStream(new File(ctx.getFilesDir(),"playlist.data"))))
		{
			dos.writeInt(playlist.size());
			for(MusicFile mf:playlist)
			{
				dos.writeUTF(mf.path);
				dos.writeUTF(mf.name);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Decodes Base64 from the UTF-8 bytes of the input, builds a String with the platform default
	 * charset and trims it.
	 */
	public static String decode(String in) throws UnsupportedEncodingException
	{
		return new String(Base64.decode(in.getBytes("UTF-8"),Base64.DEFAULT)).trim();
	}

	public String getInternal() 
	{
		return "music_player";
	}

	public CustomSettings getSettings() 
	{
		return new CustomSettings(220,250,true);
	}
	
	public int getID()
	{
		return 33;	
	}
	
	private class MusicFile
	{
		private String path=null;
		private String name=null;
		
		/**
		 * The display name drops the last extension; the two-argument constructor below restores
		 * saved entries as they were.
		 */
		public MusicFile(String fp)
		{
			path=fp;
			File file=new File(fp);
			name=file.getName();
			int dot=name.lastIndexOf(".");
			if(dot!=-1) name=name.substring(0,dot);
		}
		public MusicFile(String fp,String fn)
		{
			path=fp;
			name=fn;			
		}
	}
	
	private class CallStateListener extends PhoneStateListener
	{
		/**
		 * Remembers whether music was playing when a call began. RINGING then OFFHOOK keeps it
		 * true through the OR, since the player is already paused by OFFHOOK; IDLE resumes only
		 * when it is set.
		 */
		private boolean pausedForCall=false;
		public void onCallStateChanged(int state,String incomingNumber)
		{
			switch (state) 
			{
				case TelephonyManager.CALL_STATE_RINGING:
					pausedForCall=mp.isPlaying();
					pause();
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					pausedForCall=mp.isPlaying() || pausedForCall;
					pause();
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					if(pausedForCall) resume();
					pausedForCall=false;
					break;
				default:
					break;
			}
		}
	}

	
	/**
	 * Walks all subfolders; unreadable folders return null from listFiles and are skipped.
	 * Extensions are matched on the lowercased name, so "Track.MP3" counts. Canonical paths are
	 * appended unsorted.
	 */
	private void addFolderRecursively(File f)
	{
		File[] li=f.listFiles();
		if(li!=null) for(File path:li)
		{
			if(path.isDirectory())
			{
				addFolderRecursively(path);
			}
			else
			{
				String name=path.getName().toLowerCase();
				boolean music=false;
				if(name.endsWith(".aac")) music=true;
				if(name.endsWith(".ts")) music=true;
				if(name.endsWith(".flac")) music=true;
				if(name.endsWith(".mp3")) music=true;
				if(name.endsWith(".mid")) music=true;
				if(name.endsWith(".ogg")) music=true;
				if(name.endsWith(".wav")) music=true;
				if(music)
				{
					try
					{
						MusicFile mf=new MusicFile(path.getCanonicalPath());
						playlist.add(mf);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Refreshes the list and saves once, after the whole folder tree has been added.
	 */
	public void addFolder(String folder)
	{
		try
		{
			File f=new File(folder);
			addFolderRecursively(f);
			list.invalidateViews();
			savePlaylist();
		}
		catch (Exception e)
		{
		
		}
	}

	public void addFile(String path)
	{
		try
		{
			MusicFile mf=new MusicFile(path);
			playlist.add(mf);
			list.invalidateViews();
			savePlaylist();
		}
		catch (Exception e)
		{
		
		}
	}

	
	private class PlaylistAdapter extends ArrayAdapter<MusicFile>
	{
		public PlaylistAdapter(Context ctx) 
		{
			super(ctx,android.R.layout.simple_list_item_1,playlist);
			this.sort();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			final MusicFile item=getItem(position);
		    View view=convertView;
		    if(view==null)
		    {
		        LayoutInflater vi=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        view=vi.inflate(R.layout.app33_onefile, null);
		    }
		    TextView name=(TextView)view.findViewById(R.id.app1_name1);
		    name.setText(item.name);
		    // Highlights by identity, so only the instance last passed to play() turns green.
		    if(item==actual)
		    {
		    	name.setTextColor(0xFF00BB00);
		    }
		    else
		    {
		    	name.setTextColor(0xFF222222);
		    }
		    view.setOnClickListener(new View.OnClickListener()
		    {
				@Override
				public void onClick(View v)
				{
					play(item);
				}
			});
		    ImageView iv=(ImageView)view.findViewById(R.id.app1_delete);
		    iv.setOnClickListener(new View.OnClickListener() 
	    	{
				public void onClick(View v) 
				{
					// Compared by path, so deleting any entry whose path is currently loaded stops
					// playback.
					if(item.path.equals(currentFile))
					{
						stop();
						setTitle(null);
					}
					playlist.remove(item);
					// Removes every occurrence, because a track played several times appears in
					// history more than once.
					while(history.removeFirstOccurrence(item)) {}
					list.invalidateViews();
					savePlaylist();
				}
	    	});
		    return view;
		}
		
		private void sort()
		{	
			// Entries whose names compare equal collapse into one, so two files both named "intro"
			// leave a single row.
			SortedSet<MusicFile> sorted=new TreeSet<MusicFile>(new Comparator<MusicFile>() 
			{
			    public int compare(MusicFile first,MusicFile second)
			    {
			        return first.name.compareTo(second.name);
			    }
			});
			for (int n=0;n<getCount();n++) 
			{
			    sorted.add(getItem(n));
			}
			notifyDataSetChanged();
			// Clearing and refilling through the adapter rewrites the backing playlist Vector in
			// sorted order.
			clear();
			for(MusicFile mf:sorted)
			{
				add(mf);
			}
			notifyDataSetInvalidated();
			list.setSelection(0);
		}
	}
}
