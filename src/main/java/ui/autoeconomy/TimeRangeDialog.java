/*
 * Lets the user pick a start time and an end time, each as separate hour and minute fields.
 * onCreate reads the four saved values from PreferenceStore and shows them zero-padded. It gives
 * the plus, minus and edit views of each reused row their own IDs and attaches a watcher that
 * clears out-of-range two-digit entries. onClick steps a field up or down with wraparound, or on
 * Set parses all four fields and hands them to the context through TimeSetListener before closing.
 * The dialog only reads the settings; chosen values leave it through that callback.
 */
package ui.autoeconomy;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lantavia.smartbattery.R;

import settings.PreferenceStore;

public class TimeRangeDialog extends Dialog implements android.view.View.OnClickListener {

	private View startHourRow = null;
	private View startMinuteRow = null;
	private View endHourRow = null;
	private View endMinuteRow = null;
	
	private TextView startHourPlus = null;
	private TextView startHourMinus = null;
	/**
	 * The four edit fields are package-private because each watcher clears its field through the
	 * owner reference.
	 */
	EditText startHourEdit = null;
	
	private TextView startMinutePlus = null;
	private TextView startMinuteMinus = null;
	EditText startMinuteEdit = null;
	
	private TextView endHourPlus = null;
	private TextView endHourMinus = null;
	EditText endHourEdit = null;
	
	private TextView endMinutePlus = null;
	private TextView endMinuteMinus = null;
	EditText endMinuteEdit = null;
	
	/**
	 * Filled from the settings in onCreate and overwritten by the Set handler before being passed
	 * to the listener.
	 */
	private int startHour = 0;
	private int startMinute = 0;
	
	private int endHour = 0;
	private int endMinute = 0;
	
	/**
	 * Also serves as the result receiver: the Set handler casts it to TimeSetListener.
	 */
	private Context context = null;
	
	private PreferenceStore settings = null;

	public TimeRangeDialog(Context context) {
		super(context);
		
		this.context = context;
		
		this.settings = new PreferenceStore(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before content is set, so this call has to precede
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.profile_set_time_dialog);
		
		startHour = settings.getInt("battery.autoeconomy.start_hour");
		endHour = settings.getInt("battery.autoeconomy.end_hour");
		
		
		startMinute = settings.getInt("battery.autoeconomy.start_minute");
		endMinute = settings.getInt("battery.autoeconomy.end_minute");
		
		// Set and Cancel are handled by this dialog's onClick, like every plus and minus view.
		findViewById(R.id.id_profile_set_nt_container).setOnClickListener(this);
		findViewById(R.id.id_profile_cancel_nt_container).setOnClickListener(this);
			
		// Set Start Time.
		startHourRow = findViewById(R.id.id_profile_nt_1);
		
		// All four rows share the same child IDs, so each child is looked up inside its own row
		// and then given a unique ID. onClick reads that ID when the view is clicked, so setting
		// it after the listener still works.
		startHourPlus = (TextView)startHourRow.findViewById(R.id.id_profile_nt_plus);
		startHourPlus.setOnClickListener(this);
		startHourPlus.setId(R.id.profile_nt_starthour_plus);
		
		startHourMinus = (TextView)startHourRow.findViewById(R.id.id_profile_nt_minus);
		startHourMinus.setOnClickListener(this);
		startHourMinus.setId(R.id.profile_nt_starthour_minus);
		
		startHourEdit = (EditText) startHourRow.findViewById(R.id.id_profile_nt_edit);
		startHourEdit.setId(R.id.profile_nt_starthour_edit);
		
		// Pads one-digit values to two characters, e.g. 7 becomes "07"; values of 10 or more are
		// shown unchanged.
		String startHourTxt = Integer.toString(startHour);
		if(1 == startHourTxt.length())
		{
			startHourTxt = "0" + startHourTxt;
		}
		
		startHourEdit.setText(startHourTxt);
	
		// The watcher is attached after the initial setText, so the loaded value is not checked by
		// it.
		startHourEdit.addTextChangedListener(new StartHourWatcher(this));
		
		startMinuteRow = findViewById(R.id.id_profile_nt_2);
		
		startMinutePlus = (TextView)startMinuteRow.findViewById(R.id.id_profile_nt_plus);
		startMinutePlus.setOnClickListener(this);
		startMinutePlus.setId(R.id.profile_nt_startminute_plus);
		
		startMinuteMinus = (TextView)startMinuteRow.findViewById(R.id.id_profile_nt_minus);
		startMinuteMinus.setOnClickListener(this);
		startMinuteMinus.setId(R.id.profile_nt_startminute_minus);
		
		startMinuteEdit = (EditText) startMinuteRow.findViewById(R.id.id_profile_nt_edit);
		startMinuteEdit.setId(R.id.profile_nt_startminute_edit);
		String startMinuteTxt = Integer.toString(startMinute);
		if(1 == startMinuteTxt.length())
		{
			startMinuteTxt = "0" + startMinuteTxt;
		}
		startMinuteEdit.setText(startMinuteTxt);
		
		startMinuteEdit.addTextChangedListener(new StartMinuteWatcher(this));
		
		// Set End Time.
		endHourRow = findViewById(R.id.id_profile_nt_3);
		
		endHourPlus = (TextView)endHourRow.findViewById(R.id.id_profile_nt_plus);
		endHourPlus.setOnClickListener(this);
		endHourPlus.setId(R.id.profile_nt_endhour_plus);
		
		endHourMinus = (TextView)endHourRow.findViewById(R.id.id_profile_nt_minus);
		endHourMinus.setOnClickListener(this);
		endHourMinus.setId(R.id.profile_nt_endhour_minus);
		
		endHourEdit = (EditText) endHourRow.findViewById(R.id.id_profile_nt_edit);
		endHourEdit.setId(R.id.profile_nt_endhour_edit);
		
		String endHourTxt = Integer.toString(endHour);
		if(1 == endHourTxt.length())
		{
			endHourTxt = "0" + endHourTxt;
		}
		
		endHourEdit.setText(endHourTxt);
		
		endHourEdit.addTextChangedListener(new EndHourWatcher(this));
		
		endMinuteRow = findViewById(R.id.id_profile_nt_4);
		
		endMinutePlus = (TextView)endMinuteRow.findViewById(R.id.id_profile_nt_plus);
		endMinutePlus.setOnClickListener(this);
		endMinutePlus.setId(R.id.profile_nt_endminute_plus);
		
		endMinuteMinus = (TextView)endMinuteRow.findViewById(R.id.id_profile_nt_minus);
		endMinuteMinus.setOnClickListener(this);
		endMinuteMinus.setId(R.id.profile_nt_endminute_minus);
		
		endMinuteEdit = (EditText) endMinuteRow.findViewById(R.id.id_profile_nt_edit);
		endMinuteEdit.setId(R.id.profile_nt_endminute_edit);
		
		String endMinuteTxt = Integer.toString(endMinute);
		if(1 == endMinuteTxt.length())
		{
			endMinuteTxt = "0" + endMinuteTxt;
		}
		endMinuteEdit.setText(endMinuteTxt);
		
		endMinuteEdit.addTextChangedListener(new EndMinuteWatcher(this));
	}

	@Override
	public void onClick(View v) {
		// Each plus/minus case strips one leading zero, treats an empty field as 0, steps the
		// value, re-pads it and writes it back.
		switch(v.getId())
		{
			case R.id.profile_nt_starthour_plus:
			{
				// Next Hour.
				String s1 = startHourEdit.getText().toString();
				
				// Removes one leading zero: "07" becomes "7" and "0" becomes "", which the next
				// check turns into "0".
				if(s1.startsWith("0"))
				{
					s1 = s1.substring(1);
				}
				
				if(s1.equals(""))
				{
					s1 = "0";
				}
				
				// Example: "23" parses to 23, and nextHour returns "0", which is padded to "00".
				s1 = nextHour(Integer.parseInt(s1));
				
				if(1 == s1.length())
				{
					s1 = "0" + s1;
				}
				
				startHourEdit.setText(s1);
			}
			break;
			
			case R.id.profile_nt_starthour_minus:
			{
				// Previous Hour.
				String s1 = startHourEdit.getText().toString();
				
				if(s1.startsWith("0"))
				{
					s1 = s1.substring(1);
				}
				
				if(s1.equals(""))
				{
					s1 = "0";
				}
				
				// Example: "00" becomes "0", then previousHour(0) returns "23" and no padding is
				// needed.
				s1 = previousHour(Integer.parseInt(s1));
				
				if(1 == s1.length())
				{
					s1 = "0" + s1;
				}
				
				startHourEdit.setText(s1);
			}
			break;
			
			case R.id.profile_nt_startminute_plus:
			{
				// Next Minute.
				String s1 = startMinuteEdit.getText().toString();
				
				if(s1.startsWith("0"))
				{
					s1 = s1.substring(1);
				}
				
				if(s1.equals(""))
				{
					s1 = "0";
				}
				
				// Example: "09" becomes "9", nextMinute gives "10", which is already two
				// characters.
				s1 = nextMinute(Integer.parseInt(s1));
				
				if(1 == s1.length())
				{
					s1 = "0" + s1;
				}
				
				startMinuteEdit.setText(s1);
			}
			break;
			
			case R.id.profile_nt_startminute_minus:
			{
				// Previous Minute.
				String s1 = startMinuteEdit.getText().toString();
				
				if(s1.startsWith("0"))
				{
					s1 = s1.substring(1);
				}
				
				if(s1.equals(""))
				{
					s1 = "0";
				}
				
				// Example: "00" becomes "0", previousMinute(0) returns "59".
				s1 = previousMinute(Integer.parseInt(s1));
				
				if(1 == s1.length())
				{
					s1 = "0" + s1;
				}
				
				startMinuteEdit.setText(s1);
			}
			break;
			
			case R.id.profile_nt_endhour_plus:
			{
				// Next Hour.
				String s1 = endHourEdit.getText().toString();
				
				if(s1.startsWith("0"))
				{
					s1 = s1.substring(1);
				}
				
				if(s1.equals(""))
				{
					s1 = "0";
				}
				
				// Same steps as the start-hour plus case, applied to the end-hour field.
				s1 = nextHour(Integer.parseInt(s1));
	
				if(1 == s1.length())
				{
					s1 = "0" + s1;
				}
				
				endHourEdit.setText(s1);
			}
			break;
			
			case R.id.profile_nt_endhour_minus:
			{
				// Previous Hour.
				String s1 = endHourEdit.getText().toString();
				
				if(s1.startsWith("0"))
				{
					s1 = s1.substring(1);
				}
				
				if(s1.equals(""))
				{
					s1 = "0";
				}
				
				// Same steps as the start-hour minus case, applied to the end-hour field.
				s1 = previousHour(Integer.parseInt(s1));
				
				if(1 == s1.length())
				{
					s1 = "0" + s1;
				}
				
				endHourEdit.setText(s1);
			}
			break;
			
			case R.id.profile_nt_endminute_plus:
			{
				// Next Minute.
				String s1 = endMinuteEdit.getText().toString();
				
				if(s1.startsWith("0"))
				{
					s1 = s1.substring(1);
				}
				
				if(s1.equals(""))
				{
					s1 = "0";
				}
				
				// Same steps as the start-minute plus case, applied to the end-minute field.
				s1 = nextMinute(Integer.parseInt(s1));
				
				if(1 == s1.length())
				{
					s1 = "0" + s1;
				}
				
				endMinuteEdit.setText(s1);
			}
			break;
			
			case R.id.profile_nt_endminute_minus:
			{
				// Previous Minute.
				String s1 = endMinuteEdit.getText().toString();
				
				if(s1.startsWith("0"))
				{
					s1 = s1.substring(1);
				}
				
				if(s1.equals(""))
				{
					s1 = "0";
				}
				
				// Same steps as the start-minute minus case, applied to the end-minute field.
				s1 = previousMinute(Integer.parseInt(s1));
				
				if(1 == s1.length())
				{
					s1 = "0" + s1;
				}
				
				endMinuteEdit.setText(s1);
			}
			break;
			
			case R.id.id_profile_set_nt_container:
			{
				try
				{
					String s1 = startHourEdit.getText().toString();
					String s2 = startMinuteEdit.getText().toString();
					
					String s3 = endHourEdit.getText().toString();
					String s4 = endMinuteEdit.getText().toString();
					
					// If any field is empty, the handler returns without a message, so the dialog
					// stays open and nothing is reported.
					if(s1.length() == 0 ||
						s2.length() == 0||
						s3.length() == 0||
						s4.length() == 0)
					{
						return;
					}
						
					if(s1.length() > 0)
					{
						// Here the empty check sits inside the zero check, so "0" becomes "" then
						// "0", while "05" becomes "5".
						if(s1.startsWith("0"))
						{
							s1 = s1.substring(1);
							
							if(s1.equals(""))
							{
								s1 = "0";
							}
						}
							
						startHour = Integer.parseInt(s1);
					}
						
					if(s2.length() > 0)
					{
						if(s2.startsWith("0"))
						{
							s2 = s2.substring(1);
							
							if(s2.equals(""))
							{
								s2 = "0";
							}
						}
						
						startMinute = Integer.parseInt(s2);
					}
	
	
					if(s3.length() > 0)
					{
						if(s3.startsWith("0"))
						{
							s3 = s3.substring(1);
							
							if(s3.equals(""))
							{
								s3 = "0";
							}
						}
							
						endHour = Integer.parseInt(s3);
					}
						
					if(s4.length() > 0)
					{
						if(s4.startsWith("0"))
						{
							s4 = s4.substring(1);
							
							if(s4.equals(""))
							{
								s4 = "0";
							}
						}
						
						endMinute = Integer.parseInt(s4);
					}
					
					// Identical start and end times are rejected with a toast and the dialog stays
					// open. An interval that crosses midnight, such as 23:00 to 06:00, is
					// accepted.
					if(startHour == endHour &&
						startMinute == endMinute)
					{
						Toast.makeText(context, context.getString(R.string.str_Scheduler_InvalidInterval), Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Hides the soft keyboard before the dialog is dismissed.
					InputMethodManager imm = (InputMethodManager)context.getSystemService(
						      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				
				catch(Exception ex)
				{
					// Any exception in the parsing block, such as a NumberFormatException from
					// non-digit text, replaces all four values with 23:00 to 06:00. The listener
					// then receives these values and the dialog closes.
					startHour = 23;
					startMinute = 0;
					
					endHour = 6;
					endMinute = 0;
				}
			
				((TimeSetListener)context).onTimeSet(startHour, startMinute, endHour, endMinute);
				
				// Runs only after the context, cast to TimeSetListener, has received the four
				// values. A context that does not implement that interface throws
				// ClassCastException before this point.
				dismiss();
			}
			break;
			
			case R.id.id_profile_cancel_nt_container:
			{
				InputMethodManager imm = (InputMethodManager)context.getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				// Cancel hides the keyboard and closes the dialog without calling the listener, so
				// the chosen values are discarded.
				imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				dismiss();
			}
			break;
		}
	}
	
	/**
	 * Returns the unpadded following hour, wrapping 23 to "0". Values above 23 or below 0 also
	 * give "0", e.g. 5 gives "6".
	 */
	private String nextHour(int hour)
	{
		if(hour >= 23)
			return "0";
		
		if(hour < 0)
			return "0";
		
		return Integer.toString(hour + 1);
	}
	
	/**
	 * Returns the unpadded previous hour, wrapping 0 to "23". Negative values and values above 23
	 * also give "23".
	 */
	private String previousHour(int hour)
	{
		if(hour <= 0)
			return "23";
		
		if(hour > 23)
			return "23";
		
		return Integer.toString(hour - 1);
	}
	
	/**
	 * Returns the unpadded following minute, wrapping 59 to "0". Out-of-range values also give
	 * "0", e.g. 30 gives "31".
	 */
	private String nextMinute(int minute)
	{
		if(minute >= 59)
			return "0";
		
		if(minute < 0)
			return "0";
		
		return Integer.toString(minute + 1);
	}
	
	/**
	 * Returns the unpadded previous minute, wrapping 0 to "59". Negative values and values above
	 * 59 also give "59".
	 */
	private String previousMinute(int minute)
	{
		if(minute <= 0)
			return "59";
		
		if(minute > 59)
			return "59";
		
		return Integer.toString(minute - 1);
	}
}
