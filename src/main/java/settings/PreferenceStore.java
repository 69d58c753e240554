/*
 * Wraps one SharedPreferences file. Each getter starts from an in-code default, or from zero,
 * false or an empty string when the key has no default, and returns the stored value when one
 * exists. Each setter writes a single key and commits synchronously. Change notifications from the
 * file are passed on to PreferenceListener objects: the store registers itself with the file when
 * the first listener is added and unregisters when the list becomes empty. If opening the file
 * fails, prefs stays null, so reads return defaults and writes do nothing.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PreferenceStore
implements android.content.SharedPreferences.OnSharedPreferenceChangeListener
{

    private ArrayList listeners;
    private Context context;
    private SharedPreferences prefs;
    /**
     * Built once by createDefaults. A key must be read with the getter that matches the boxed type
     * stored here, or the cast throws ClassCastException.
     */
    private Map defaults;

    public PreferenceStore(Context context) {
        this.context = null;
        prefs = null;
        defaults = null;
        // The application context outlives any activity, so holding it here does not keep an
        // activity alive.
        this.context=context.getApplicationContext();
        try
        {
            String m_packageName = context.getApplicationContext().getPackageName();
            // The file is named after the package unless the name is null, empty or contains a
            // fixed marker string; in those cases a fixed file name is used.
            if(m_packageName != null && !m_packageName.equals("") && !m_packageName.contains("com.lantavia.tuneup"))
                prefs = this.context.getSharedPreferences(m_packageName, 0);
            else
                prefs = this.context.getSharedPreferences("bd.tuneup", 0);
        }
        catch (Exception exception) { }
        listeners = new ArrayList();
        defaults = createDefaults();
    }

    public boolean getBoolean(String key)
    {
        boolean result = false;
        if(defaults.containsKey(key))
            result = ((Boolean)defaults.get(key)).booleanValue();
        // SharedPreferences also throws ClassCastException if the stored value has a different
        // type.
        if(prefs != null)
            result = prefs.getBoolean(key, result);
        return result;
    }

    public Long getLong(String key)
    {
        long result = 0L;
        if(defaults.containsKey(key))
            result = ((Long)defaults.get(key)).longValue();
        if(prefs != null)
            result = prefs.getLong(key, result);
        // Returned boxed but never null: a missing key yields the default or 0.
        return Long.valueOf(result);
    }

    public int getInt(String key)
    {
        int result = 0;
        if(defaults.containsKey(key))
            result = ((Integer)defaults.get(key)).intValue();
        if(prefs != null)
            result = prefs.getInt(key, result);
        return result;
    }

    public String getString(String key)
    {
        String result = "";
        if(defaults.containsKey(key))
            result = (String)defaults.get(key);
        if(prefs != null)
            result = prefs.getString(key, result);
        return result;
    }

    public void putBoolean(String key, boolean value)
    {
        Editor edit;
        if(prefs != null)
        {
            edit = prefs.edit();
            edit.putBoolean(key, value);
            // commit writes synchronously and its boolean result is ignored, so a failed write
            // goes unreported.
            edit.commit();
        }
    }

    public void putLong(String key, Long value)
    {
        Editor edit;
        if(prefs != null)
        {
            edit = prefs.edit();
            // A null value throws NullPointerException when unboxed.
            edit.putLong(key, value.longValue());
            edit.commit();
        }
    }

    public void putInt(String key, int value)
    {
        Editor edit;
        if(prefs != null)
        {
            edit = prefs.edit();
            edit.putInt(key, value);
            edit.commit();
        }
    }

    public void putString(String key, String value)
    {
        Editor edit;
        if(prefs != null)
        {
            edit = prefs.edit();
            edit.putString(key, value);
            edit.commit();
        }
    }
    
    public void remove(String key)
    {
        Editor edit;
        if(prefs != null)
        {
            edit = prefs.edit();
            edit.remove(key);
            edit.commit();
        }
    }

    /**
     * Called for every change to the file while registered; each listener receives only the key.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedpreferences, String key) {
        for(int i=0;i<listeners.size();i++)
        	((PreferenceListener)listeners.get(i)).onKeyChanged(key);
    }

    public void addListener(PreferenceListener listener)
    {
        // The store registers with the file only when the list goes from empty to one listener, so
        // several listeners share one registration.
        if(listeners.size() == 0)
            registerListener();
        listeners.add(listener);
    }

    public void removeListener(PreferenceListener listener)
    {
        // Removes only the first listener equal to the argument; a listener added twice needs two
        // calls.
        for(int i = 0; i < listeners.size(); i++)
		{
			if(((PreferenceListener)listeners.get(i)).equals(listener))
			{
				listeners.remove(i);
				break;
			}
		}

        // Runs even if the listener was not found, so a call on an empty list just unregisters
        // again.
        if(listeners.size() == 0)
            unregisterListener();
    }

    /**
     * Called from the constructor. Autoboxing decides each value's type, so 0L becomes Long and 0
     * becomes Integer, and that type fixes which getter may read the key.
     */
    protected Map createDefaults()
    {
        Map defaults = new HashMap();
           
       
        defaults.put("dataplan.enabled", Boolean.valueOf(false));
        defaults.put("dataplan.rx", Long.valueOf(-1L));
        defaults.put("dataplan.tx", Long.valueOf(-1L));
        defaults.put("dataplan.rsize", Long.valueOf(900000L));
        defaults.put("dataplan.itype", Long.valueOf(1L));
        defaults.put("dataplan.isize", Long.valueOf(1L));
        defaults.put("dataplan.disable.3g", Boolean.valueOf(false));

        defaults.put("battery.discharged", Boolean.valueOf(false));
        defaults.put("battery.brightness.type", Integer.valueOf(1));
        defaults.put("battery.brightness.value", Integer.valueOf(40));

        // Same key and value as above; the second put changes nothing.
        defaults.put("battery.discharged", Boolean.valueOf(false));
        defaults.put("battery.economy", Boolean.valueOf(false));
        defaults.put("battery.autoeconomy", Boolean.valueOf(true));
        defaults.put("battery.autoeconomylow", Boolean.valueOf(true));
        defaults.put("battery.systray.display", Boolean.valueOf(true));
        defaults.put("battery.autoeconomy.level", Integer.valueOf(30));
        defaults.put("battery.autoeconomy.start_hour", Integer.valueOf(23));
        defaults.put("battery.autoeconomy.end_hour", Integer.valueOf(6));
        defaults.put("battery.autoeconomy.start_minute", Integer.valueOf(0));
        defaults.put("battery.autoeconomy.end_minute", Integer.valueOf(0));
        defaults.put("battery.autoairplane", Boolean.valueOf(false));
        defaults.put("battery.airplane.start", Integer.valueOf(0));
        defaults.put("battery.airplane.end", Integer.valueOf(6));
        // HashMap.put replaces the earlier value of 40, so the default brightness value read is
        // -1.
        defaults.put("battery.brightness.value", Integer.valueOf(-1));
        defaults.put("battery.timeout", Integer.valueOf(-1));

        defaults.put("eula.accepted", Boolean.valueOf(false));
        defaults.put("cleanup.runned", Boolean.valueOf(false));
        defaults.put("getting.started", Boolean.valueOf(false));

        // Stored as Long and read with getLong; cleanup.auto and the extra values below are
        // Integer and read with getInt.
        defaults.put("battery.delta.time", 0L);
        defaults.put("battery.delta.time.charge", 0L);
        defaults.put("cleanup.auto", 0);
        defaults.put("extra.mintemperature", 10000);
        defaults.put("extra.maxtemperature", 0);
        defaults.put("extra.totalcapacity", 0);
        
        defaults.put("aur.firsttime", true);
		// Evaluated when the store is constructed: the current time in seconds, stored as Long,
		// while the intervals next to it are Integer.
		defaults.put("aur.lastsubmit", System.currentTimeMillis()/1000);
		defaults.put("aur.submit.interval", 86400000);
		defaults.put("aur.battery.interval", 1800000); // 30 minutes

        // 60 * 60 * 1000 = 3,600,000 as a Long; the duration below works out to 300,000 and the
        // screen timeout to 15,000.
        defaults.put("battery.smart.sync.frequency.interval", 60L * 60L *1000L);
        defaults.put("battery.smart.sync.duration.interval", 5L * 60L * 1000L);
        defaults.put("battery.smart.sounds.replace.with.vibrations.battery.level", 30);
        defaults.put("battery.smart.sounds.when.close.haptic.battery.level", 30);
        defaults.put("battery.smart.sounds.when.close.keytones.battery.level", 30);
        defaults.put("battery.smart.sounds.when.close.touch.sounds.battery.level", 40);
        defaults.put("battery.smart.sounds.when.close.screen.lock.sounds.battery.level", 40);
        defaults.put("battery.smart.display.not.used.screen.timeout", 15L * 1000L);

        // Every backup entry defaults to -1, stored as Integer.
        defaults.put("backup.settings.profile.wifi", -1);
        defaults.put("backup.settings.profile.bluetooth", -1);
        defaults.put("backup.settings.profile.mobile.data", -1);
        defaults.put("backup.settings.profile.autosync", -1);
        defaults.put("backup.settings.profile.sounds", -1);
        defaults.put("backup.settings.profile.brightness", -1);   
        defaults.put("backup.settings.profile.screen.timeout", -1);
        defaults.put("backup.settings.profile.ringer", -1);
        defaults.put("backup.settings.profile.gps", -1);
        defaults.put("backup.settings.profile.autorotate", -1);
        defaults.put("backup.settings.profile.airplane", -1);


        defaults.put("bdt.settings.background", "main_background_bs");
        defaults.put("bdt.settings.battery.info", true);
        defaults.put("bdt.settings.battery.low", false);
        defaults.put("bdt.settings.custom.background", false);
        
        defaults.put("pt.profile.custom.name", "");   
        defaults.put("application.first.run", true); 
        defaults.put("bdt.profile.number", 0);
        
        defaults.put("EOL_NOTIFICATION_SHOWED", false);
        return defaults;
    }

    /**
     * Does nothing when the file could not be opened.
     */
    protected void registerListener()
    {
        if(prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    protected void unregisterListener()
    {
        if(prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

}
