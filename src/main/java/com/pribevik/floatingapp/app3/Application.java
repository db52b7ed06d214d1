/*
 * Builds a phone keypad window whose number lives in one TextView, field. Digit, '#' and '*'
 * buttons append their symbol through OnDialerButtonClickListener, a long press on 0 appends '+',
 * and the back button removes the last character, repeating faster while it is held. The call
 * button starts an ACTION_CALL for a tel: URI. The context menu either sends the number to
 * FloatingService to add a contact or opens an SMS to it. getView must run before
 * processContextMenu or getCurrentDescription because it sets field and ctx.
 */
package com.pribevik.floatingapp.app3;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.FloatingService;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.Window;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.WindowMenuAction;

import java.util.Timer;
import java.util.TimerTask;

public class Application extends AbstractApplication {

	/**
	 * Holds the number being dialled. It is assigned in getView and read by the context menu, the
	 * description and the call button.
	 */
	private TextView field = null;
	private Context ctx = null;
	
	@Override
	public String getName(Context ctx) {
		return ctx.getString(R.string.app_dialer);
	}

	@Override
	public WindowMenu getContextMenu(Context ctx)
	{
		WindowMenu ret = new WindowMenu(ctx, this);
		
		// Tags 0 and 1 choose the branch taken in processContextMenu.
		ret.add(new WindowMenuAction(WindowMenuAction.WMA_ADD, ctx.getString(R.string.app_dialer_addcontact)).setTag(0));
		ret.add(new WindowMenuAction(WindowMenuAction.WMA_GO, ctx.getString(R.string.app_dialer_sendsms)).setTag(1));
		
		ret.addWindowSet();
		
		return ret;
	}
	
	@Override
	public void processContextMenu(WindowMenuAction action) 
	{
		// The two checks are independent, and any other tag does nothing here. Tag 0 hands the
		// field's current text to FloatingService as APPDATA, with APPID "addcontact".
		if (action.getTag() == 0)
		{
			Intent intent = new Intent(this.ctx, FloatingService.class);
			intent.putExtra("APPID", "addcontact");
			intent.putExtra("APPDATA", this.field.getText());
			this.ctx.startService(intent);
		}
		if (action.getTag() == 1)
		{		
			// Tag 1 opens an sms: URI for the number with ACTION_VIEW and then closes the window.
			// FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that need not be an
			// Activity.
			Intent send = new Intent(Intent.ACTION_VIEW,Uri.fromParts("sms", this.field.getText().toString(), null));
			send.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.ctx.startActivity(send);
			closeWindow();
		}
	}
	
	@Override
	public int getIcon() {
		return R.drawable.ico_dialer;
	}

	@Override
	public void destroy() {}
	
	@Override
	public String getInternal()
	{
		return "dialer";
	}

	@Override
	public String getCurrentDescription()
	{
		// Reads the label through the service's resources and appends the current number, so a
		// field holding "123" yields the label, a space and "123".
		return getWindowSettings().service.getString(R.string.app_dialer_number) + " " + this.field.getText().toString(); 
	}

	@Override
	public CustomSettings getSettings()
	{
		return new CustomSettings(true);
	}
	
	@Override
	public int getID()
	{
		return 3;
	}
	
	@Override
	public View getView(Context context) {
		
		this.ctx = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		View ret = inflater.inflate(R.layout.app3_dialer, null);
		field = (TextView)ret.findViewById(R.id.app3_textView); 
		
		// Returns false so the key event still reaches the field's own handling after the refresh.
		field.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Window.refreshActives();
				return false;
			}
		});
		
		Button b = (Button)ret.findViewById(R.id.app3_button0);
		OnDialerButtonClickListener listener = new OnDialerButtonClickListener("0", this.field);
		b.setOnClickListener(listener);
		// Returning true consumes the long press, so holding 0 appends only "+" and not "0" as
		// well.
		b.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) 
			{
				field.setText(field.getText() + "+");
				Window.refreshActives();
				return true;
			}
		});
		
		b = (Button)ret.findViewById(R.id.app3_button1);
		listener = new OnDialerButtonClickListener("1", this.field);
		b.setOnClickListener(listener);
		
		b = (Button)ret.findViewById(R.id.app3_button2);
		listener = new OnDialerButtonClickListener("2", this.field);
		b.setOnClickListener(listener);		
		
		b = (Button)ret.findViewById(R.id.app3_button3);
		listener = new OnDialerButtonClickListener("3", this.field);
		b.setOnClickListener(listener);		
		
		b = (Button)ret.findViewById(R.id.app3_button4);
		listener = new OnDialerButtonClickListener("4", this.field);
		b.setOnClickListener(listener);
		
		b = (Button)ret.findViewById(R.id.app3_button5);
		listener = new OnDialerButtonClickListener("5", this.field);
		b.setOnClickListener(listener);		
		
		b = (Button)ret.findViewById(R.id.app3_button6);
		listener = new OnDialerButtonClickListener("6", this.field);
		b.setOnClickListener(listener);		
		
		b = (Button)ret.findViewById(R.id.app3_button7);
		listener = new OnDialerButtonClickListener("7", this.field);
		b.setOnClickListener(listener);
		
		b = (Button)ret.findViewById(R.id.app3_button8);
		listener = new OnDialerButtonClickListener("8", this.field);
		b.setOnClickListener(listener);		
		
		b = (Button)ret.findViewById(R.id.app3_button9);
		listener = new OnDialerButtonClickListener("9", this.field);
		b.setOnClickListener(listener);		
		
		b = (Button)ret.findViewById(R.id.app3_buttonSharp);
		listener = new OnDialerButtonClickListener("#", this.field);
		b.setOnClickListener(listener);
		
		b = (Button)ret.findViewById(R.id.app3_buttonStar);
		listener = new OnDialerButtonClickListener("*", this.field);
		b.setOnClickListener(listener);		
		
		ImageButton i = (ImageButton)ret.findViewById(R.id.app3_callButton); 
		i.setOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick(View v) 
            {
            	try
            	{
            		// Uri.fromParts encodes the number, so '#' and '*' stay part of it rather than
            		// starting a fragment. closeWindow runs only if startActivity succeeds;
            		// otherwise a long toast is shown and the window stays open.
            		Intent dial = new Intent(Intent.ACTION_CALL,Uri.fromParts("tel", field.getText().toString(), null));
            		dial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		context.startActivity(dial);
            		closeWindow();
            	}
            	catch (Exception e)
            	{
                    CharSequence text = context.getResources().getString(R.string.app_dialer_error_occured_while_dialing);
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                    e.printStackTrace();
            	}
            }
        });
		
		final Button bBack = (Button)ret.findViewById(R.id.app3_backButton);
		bBack.setOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick(View v) 
            {
                removeLastCharFromTextView(field);
            }
        });
		// Holding back deletes repeatedly. ACTION_DOWN schedules a RemoveDigitTask after the
		// long-press timeout, each task deletes one character and reschedules itself, and
		// ACTION_UP or ACTION_CANCEL cancels the timer. A quick tap is released before the first
		// task fires, so only the click listener deletes.
		bBack.setOnTouchListener(new View.OnTouchListener() {
		    private Timer timer = null;
		    private int longPress = ViewConfiguration.getLongPressTimeout();
		    private int delayFactor = 3;
		    private int delayMin = 30;
		    // 30 * 3 * 3 * 3 = 810 ms. The first task divides this to 270 before scheduling, so
		    // the waits run 270, 90, 30 ms and then stay at 30, since 30 is not above delayMin.
		    private int delayBase = delayMin * delayFactor * delayFactor * delayFactor;
		    private int delay = delayBase;

		    // Runs on the Timer's own thread. It computes the shortened text there and posts
		    // setText to the field's UI thread.
		    class RemoveDigitTask extends TimerTask 
		    {
		        @Override
		        public void run() 
		        {
		            CharSequence current = field.getText();
		            if (current.length() > 0) 
		            {
		                current = current.subSequence(0, current.length() - 1);
		            }
		            final String t = current.toString();
		            field.post(new Runnable() 
		            {
		                @Override
		                public void run() 
		                {
		                    field.setText(t);
		                }
		                    });

		            /* Set the listener to null to prevent double removal
		             * with both of onTouch and onClick listners. */
		            bBack.setOnClickListener(null);

		            /* accelerate the speed. */
		            if (delay > delayMin) 
		            {
		                delay /= delayFactor;
		            }

		            /* Fire the next task with updated delay, unless a release
		             * has cancelled the timer meanwhile. */
		            synchronized (bBack)
		            {
		                // This task and cancelTimer both lock bBack, so a task cannot schedule
		                // onto a timer while it is being cancelled. Calling schedule on a
		                // cancelled Timer would throw IllegalStateException.
		                if (timer != null) timer.schedule(new RemoveDigitTask(), delay);
		            }
		        }
		    }

		    // Stops any pending repeat and restores delay to delayBase, so each new hold
		    // accelerates from 810 ms again.
		    private void cancelTimer() 
		    {
		        synchronized (bBack)
		        {
		            if (timer != null) 
		            {
		                timer.cancel();
		                timer = null;
		            }
		        }

		        /* Reset the variable */
		        delay = delayBase;
		    }

		    @Override
		    public boolean onTouch(View v, MotionEvent event) 
		    {
		        switch (event.getAction()) 
		        {
		            case MotionEvent.ACTION_DOWN:

		                /* Cancel the previous timer if any. */
		                cancelTimer();

		                /* Restore the event listener, because it's been set to
		                 * null in timer task. Restored here and not on release,
		                 * so the click that follows a held release deletes nothing. */
		                bBack.setOnClickListener(new View.OnClickListener() 
		                {
		                    @Override
		                    public void onClick(View v) 
		                    {
		                        removeLastCharFromTextView(field);
		                    }
		                });

		                /* Start the timer. The first event is fired after
		                 * the long-press timeout. */
		                timer = new Timer();
		                timer.schedule(new RemoveDigitTask(), longPress);

		                break;
		            case MotionEvent.ACTION_UP:
		            case MotionEvent.ACTION_CANCEL:

		                /* Cancel the timer. */
		                cancelTimer();
		                break;
		        }

		        /* Return false to let further event processing. */
		        return false;
		    }

		    });

		return ret;
	}
	
	/** remove the last character from the display */
    private void removeLastCharFromTextView(TextView tv) 
	{
		// Drops one character, so "123" becomes "12". Empty text is set back unchanged.
		CharSequence current = tv.getText();
		if (current.length() > 0) 
		{
			current = current.subSequence(0, current.length() - 1);
			
		}
		tv.setText(current);
		Window.refreshActives();
    }
	
    /**
     * Each instance holds one keypad symbol and appends it to the shared field, so "12" followed
     * by the "3" button becomes "123".
     */
    private class OnDialerButtonClickListener implements View.OnClickListener
    {
		private TextView text;
		private String buttonText;
		
		public OnDialerButtonClickListener (String buttonText, TextView text) 
		{
			this.text = text;
			this.buttonText = buttonText;
		}
		
		@Override
		public void onClick(View arg0) 
		{
			text.setText(text.getText() + buttonText);
			Window.refreshActives();
		}
    }

}
