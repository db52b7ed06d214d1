/*
 * Calculator window whose buttons append characters to a text field. The eval button sends the
 * whole expression to a hidden WebView, where JavaScript eval computes it and JsInterface writes
 * back either the result or an error message. An error is shown in small red text and is undone
 * after three seconds or by the next button press, through static flags that
 * CalcButtonclickListener and JsInterface share. The context menu stores the field in three memory
 * slots and appends them back. Holding the back button deletes characters at a rising rate until
 * release.
 */
package com.pribevik.floatingapp.app4;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.Window;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.WindowMenuAction;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Application extends AbstractApplication {
	/**
	 * Memory slots 0 to 2, keyed by menu tag; a missing key means the slot is empty, which fades
	 * its load entry.
	 */
	private HashMap<Integer, String> mem=new HashMap<Integer,String>();
	private TextView field=null;
	/**
	 * Shared by all calculator windows; showError sets it, and a click while an error is shown
	 * cancels it.
	 */
	static private Timer errorTimer;

	public Application() {;}
	
	@Override
	public String getName(Context ctx) {return(ctx.getString(R.string.app_calculator));}
	@Override
	public String getCurrentDescription() {return(getWindowSettings().service.getString(R.string.app_calculator_display)+": "+field.getText().toString());}
	@Override
	public int getID() {return(4);}
	@Override
	public String getInternal() {return("calculator");}
	
	@Override
	public CustomSettings getSettings() {return(new CustomSettings(true));}
	@Override
	public int getIcon() {return(R.drawable.ico_calc);}
	@Override
	public void destroy() {return;}
	@Override
	public WindowMenu getContextMenu(Context ctx) {
		WindowMenu m=new WindowMenu(ctx,this); 
		m.add(new WindowMenuAction(WindowMenuAction.WMA_ADD,ctx.getString(R.string.app_calculator_save1)).setTag(0));
		m.add(new WindowMenuAction(WindowMenuAction.WMA_ADD,ctx.getString(R.string.app_calculator_save2)).setTag(1));
		m.add(new WindowMenuAction(WindowMenuAction.WMA_ADD,ctx.getString(R.string.app_calculator_save3)).setTag(2));
		// Load entries start faded while their slot is still empty.
		m.add(new WindowMenuAction(WindowMenuAction.WMA_GO,ctx.getString(R.string.app_calculator_load1)).setTag(0).setFade(mem.get(0)==null));
		m.add(new WindowMenuAction(WindowMenuAction.WMA_GO,ctx.getString(R.string.app_calculator_load2)).setTag(1).setFade(mem.get(1)==null));
		m.add(new WindowMenuAction(WindowMenuAction.WMA_GO,ctx.getString(R.string.app_calculator_load3)).setTag(2).setFade(mem.get(2)==null));
		m.addWindowSet();
		return(m);
		
	}
	
	@Override
	public void processContextMenu(WindowMenuAction menu) {
		if (menu.getType()==WindowMenuAction.WMA_ADD) {
			// Text starting with "invalid" in any letter case is not stored, so an error message
			// does not end up in a slot.
			if (field.getText().toString().toLowerCase().startsWith("invalid")) return;
			mem.put(menu.getTag(), field.getText().toString());
			// Unfades the load entry in the open menu whose tag matches the slot just saved.
			for (WindowMenuAction item:menu.getWindowMenu().getItems()) if ((item.getType()==WindowMenuAction.WMA_GO) && (item.getTag()==menu.getTag())) item.setFade(false);
		}
		if (menu.getType()==WindowMenuAction.WMA_GO) {
			String text=mem.get(menu.getTag());
			// Loading appends rather than replaces: a field of "2+" and a slot holding "5" gives
			// "2+5".
			if (text!=null) field.setText(field.getText().toString()+text);
		}
	}
	@Override
	public View getView(Context ctx) {
		LayoutInflater lInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view=lInflater.inflate(R.layout.app4_calculator, null);
		field=(TextView)view.findViewById(R.id.app4_textView);
		field.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int arg1, KeyEvent arg2) {
				// Returning false lets the field still handle the key itself; only a refresh is
				// added.
				Window.refreshActives();
				return false;
			}
		});
		((Button)view.findViewById(R.id.app4_button0)).setOnClickListener(new OnCalcButtonClickListener("0",field));
		((Button)view.findViewById(R.id.app4_button1)).setOnClickListener(new OnCalcButtonClickListener("1",field));
		((Button)view.findViewById(R.id.app4_button2)).setOnClickListener(new OnCalcButtonClickListener("2",field));
		((Button)view.findViewById(R.id.app4_button3)).setOnClickListener(new OnCalcButtonClickListener("3",field));
		((Button)view.findViewById(R.id.app4_button4)).setOnClickListener(new OnCalcButtonClickListener("4",field));
		((Button)view.findViewById(R.id.app4_button5)).setOnClickListener(new OnCalcButtonClickListener("5",field));
		((Button)view.findViewById(R.id.app4_button6)).setOnClickListener(new OnCalcButtonClickListener("6",field));
		((Button)view.findViewById(R.id.app4_button7)).setOnClickListener(new OnCalcButtonClickListener("7",field));
		((Button)view.findViewById(R.id.app4_button8)).setOnClickListener(new OnCalcButtonClickListener("8",field));
		((Button)view.findViewById(R.id.app4_button9)).setOnClickListener(new OnCalcButtonClickListener("9",field));
		((Button)view.findViewById(R.id.app4_buttonPoint)).setOnClickListener(new OnCalcButtonClickListener(".",field));
		((Button)view.findViewById(R.id.app4_buttonBracketLeft)).setOnClickListener(new OnCalcButtonClickListener("(",field));
		((Button)view.findViewById(R.id.app4_buttonBracketRight)).setOnClickListener(new OnCalcButtonClickListener(")",field));
		((Button)view.findViewById(R.id.app4_buttonPlus)).setOnClickListener(new OnCalcButtonClickListener("+",field));
		((Button)view.findViewById(R.id.app4_buttonMinus)).setOnClickListener(new OnCalcButtonClickListener("-",field));
		((Button)view.findViewById(R.id.app4_buttonMulti)).setOnClickListener(new OnCalcButtonClickListener("*",field));
		((Button)view.findViewById(R.id.app4_buttonDiv)).setOnClickListener(new OnCalcButtonClickListener("/",field));
		((Button)view.findViewById(R.id.app4_buttonCE)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A plain listener, so it clears the field without the error-restore check the
				// other buttons go through.
				field.setText("");
			}
		});
		
		// Used only as a JavaScript engine and not added to the layout here; the empty page gives
		// javascript: URLs a document to run in.
		final WebView webView=new WebView(ctx);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadData("", "text/plain", "UTF-8");
		// Exposes JsInterface to page scripts as the global "Calculator".
		webView.addJavascriptInterface(new JsInterface(field), "Calculator");
		final Context context=ctx;
		((Button)view.findViewById(R.id.app4_buttonEval)).setOnClickListener(new CalcButtonclickListener(field) {
			@Override
			public void onClickBody() {
				String expression = Application.this.field.getText().toString();
				// The expression is quoted by toJsString and run through eval; the result goes to
				// setValue, and a thrown error sends the localized message to showError. An empty
				// field does nothing.
				if (expression.length() > 0) webView.loadUrl("javascript:try {" + "Calculator.setValue(eval(" + toJsString(expression) + "));" + "} catch (error) {" + "Calculator.showError(" + toJsString(context.getResources().getString(R.string.app_calculator_invalid_expression)) + ");" + "}");
			}
		});
		final Button bBack=(Button)view.findViewById(R.id.app4_backButton);
		bBack.setOnClickListener(new CalcButtonclickListener(field) {
			@Override
			public void onClickBody() {
				// A single tap removes one character.
				removeLastCharFromTextView(field);
				Window.refreshActives();
			}
		});
		bBack.setOnTouchListener(new View.OnTouchListener() {
			private Timer timer = null;
			private int longPress = ViewConfiguration.getLongPressTimeout();
			private int delayFactor = 3;
			private int delayMin = 30;
			// 30 * 3 * 3 * 3 = 810 ms. The first repeat fires after the long-press timeout, and
			// each later one divides the delay by 3, giving 270, 90, then 30 ms, which then stays
			// fixed.
			private int delayBase = delayMin * delayFactor * delayFactor * delayFactor;
			private int delay = delayBase;
			private void cancelTimer() {
				// Locks on bBack like the reschedule in RemoveDigitTask, so a cancel and a new
				// schedule cannot interleave.
				synchronized (bBack) {
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
				}
				// Each new press starts again from the slowest repeat rate.
				delay = delayBase;
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Always returns false, so the button still gets its normal click handling.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					cancelTimer();
					// A repeat run clears the click listener. The next press restores single-tap
					// deletion; restoring it on release would let that release's click delete one
					// more character.
					bBack.setOnClickListener(new CalcButtonclickListener(field) {
						@Override
						public void onClickBody() {
							removeLastCharFromTextView(field);
						}
					});
					timer = new Timer();
					// Deletion starts repeating only once the press has lasted the system
					// long-press timeout.
					timer.schedule(new RemoveDigitTask(), longPress);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					cancelTimer();
					break;
				}
				return false;
			}
		
			class RemoveDigitTask extends TimerTask {
				@Override
				public void run() {
					// Runs on the timer thread, so the shortened text is posted to the view's
					// thread for the actual update.
					CharSequence cs = field.getText();
					if (cs.length() > 0)
						cs = cs.subSequence(0, cs.length() - 1);
					final String string = cs.toString();
					field.post(new Runnable() {
						@Override
						public void run() {
							field.setText(string);
						}
					});
					bBack.setOnClickListener(null);
					// Worked values: 810 becomes 270, then 90, then 30; at 30 the test fails and
					// the delay stops shrinking.
					if (delay > delayMin)
						delay /= delayFactor;
					// Reschedules on the same timer, so deletion continues until cancelTimer runs;
					// once it has run, the timer is gone and the repeat ends here.
					synchronized (bBack) {
						if (timer != null) timer.schedule(new RemoveDigitTask(), delay);
					}
				}
			}
		});
		return(view);
	}
	
	private static String toJsString(String s) {
		StringBuilder sb = new StringBuilder("'");
		for (char c : s.toCharArray()) {
			if ((c < 128 && Character.isLetterOrDigit(c)) || " .+-*/()".indexOf(c) >= 0) sb.append(c);
			else sb.append(String.format(Locale.US, "\\u%04x", (int) c));
		}
		return sb.append('\'').toString();
	}

	private void removeLastCharFromTextView(TextView tv) {
		CharSequence cs = tv.getText();
		// Empty text is set back unchanged.
		if (cs.length() > 0)
			cs = cs.subSequence(0, cs.length() - 1);
		tv.setText(cs);
		Window.refreshActives();
	}
	
	/**
	 * Base for every button except CE. While an error is shown, a click only restores the
	 * expression; otherwise it runs onClickBody.
	 */
	private abstract static class CalcButtonclickListener implements View.OnClickListener {
		/**
		 * Static, so one flag and one saved expression are shared by all listeners and by
		 * JsInterface.
		 */
		public static boolean errorShown = false;
		public static String restoreExpression;
		protected TextView text;
		/**
		 * Text size when the listener was built, used to undo the error shrink.
		 */
		double valueSize;

		public CalcButtonclickListener(TextView tv) {
			text = tv;
			valueSize = text.getTextSize();
		}

		@Override
		public void onClick(View v) {
			// A press during an error cancels the pending restore and puts back size, colour and
			// expression; the button's own action is skipped, so pressing "5" then does not append
			// 5.
			if (errorShown) {
				if (errorTimer != null) {
					errorTimer.cancel();
					errorTimer = null;
				}
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) valueSize);
				text.setTextColor(Color.BLACK);
				text.setText(restoreExpression);
				errorShown = false;
				Window.refreshActives();
			} else {
				onClickBody();
			}
		}
		public abstract void onClickBody();
	}

	private class OnCalcButtonClickListener extends CalcButtonclickListener {
		private String buttonText;
		public OnCalcButtonClickListener(String buttonText, TextView tv) {super(tv); this.buttonText=buttonText;}
		@Override
		public void onClickBody() {
			// Appends this button's fixed text, such as "7" or "(".
			text.setText(text.getText()+buttonText);
			Window.refreshActives();
		}
	}
	
	/**
	 * Its methods are called from the WebView's JavaScript on a background thread, so every view
	 * change is posted to the view's thread.
	 */
	public class JsInterface {
		private TextView valueView;
		/**
		 * Captured in the posted error update before shrinking, and used by the timed restore.
		 */
		private double valueSize;

		public JsInterface(TextView textView) {valueView = textView;}

		@JavascriptInterface
		public void setValue(final String value) {
			Log.e("CALC", "VALUE");
			valueView.post(new Runnable() {
				@Override
				public void run() {
					valueView.setText(value);
					Window.refreshActives();
				}
			});
		}

		@JavascriptInterface
		public void showError(final String error) {
			Log.e("CALC", "ERROR");
			// Set at once, before the posted display change, so a click that arrives first already
			// restores the saved expression.
			CalcButtonclickListener.errorShown = true;
			CalcButtonclickListener.restoreExpression = valueView.getText().toString();
			valueView.post(new Runnable() {
				@Override
				public void run() {
					valueView.setTextColor(Color.RED);
					valueSize = valueView.getTextSize();
					// Shrinks the text to 70% for the message: a 40 px size becomes 28 px.
					valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (valueSize * 0.7));
					valueView.setText(error);
					Window.refreshActives();
				}
			});
			// Restores the expression after 3000 ms. The static timer is replaced on each error,
			// and ends its thread once the restore has run.
			final Timer restore = new Timer();
			Application.errorTimer = restore;
			restore.schedule(new TimerTask() {
				@Override
				public void run() {
					valueView.post(new Runnable() {
						@Override
						public void run() {
							valueView.setTextColor(Color.BLACK);
							valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) valueSize);
							valueView.setText(CalcButtonclickListener.restoreExpression);
							Window.refreshActives();
						}
					});
					// Cleared after the restore has been posted, so later clicks act normally
					// again.
					CalcButtonclickListener.errorShown = false;
					restore.cancel();
				}
			}, 3000);
		}
	}
}
