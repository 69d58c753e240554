/*
 * Orders stored profiles for sorting. compare casts both raw objects to KeyedStore and leaves the
 * ordering to ProfileBatteryHelper.compareProfiles, together with the main screen.
 */
package com.lantavia.smartbattery.logic;

import settings.KeyedStore;

import java.util.Comparator;

class ProfileComparator implements Comparator {

    final BatterySaverMain main;

    ProfileComparator(BatterySaverMain _main) {
        main = _main;
    }

    @Override
    public int compare(
            Object obj1,
            Object obj2) {
        // An element that is not a KeyedStore throws ClassCastException here, so the sorted
        // collection must hold only stored profiles.
        KeyedStore store1 = (KeyedStore) obj1;
        KeyedStore store2 = (KeyedStore) obj2;

        return compareProfiles(store1, store2);
    }

    public int compareProfiles(
            KeyedStore store1,
            KeyedStore store2) {
        return ProfileBatteryHelper.compareProfiles(main, store1, store2);
    }

}
