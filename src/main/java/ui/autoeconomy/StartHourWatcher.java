/*
 * Clears the start-hour field when its text becomes exactly two characters that parse above 23,
 * such as "30". The empty text this produces skips the length check, so clearing does not repeat.
 */
package ui.autoeconomy;

import android.text.Editable;
import android.text.TextWatcher;

class StartHourWatcher implements TextWatcher
{
	final TimeRangeDialog owner;
	
	StartHourWatcher(TimeRangeDialog owner)
	{
		super();
		
		this.owner = owner;
	}
	
	@Override
	public void afterTextChanged(Editable s)
	{
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after)
	{
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		String t = s.toString();
		
		if(2 == t.length())
		{
			if(Integer.parseInt(t) > 23 )
			{
				owner.startHourEdit.setText("");
			}
		}
	}
}
