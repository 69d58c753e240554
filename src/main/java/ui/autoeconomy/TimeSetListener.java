/*
 * Receives the chosen start and end time as hour and minute values.
 */
package ui.autoeconomy;

public interface TimeSetListener {
	public void onTimeSet(int startHour, int startMinute, int endHour, int endMinute);
}
