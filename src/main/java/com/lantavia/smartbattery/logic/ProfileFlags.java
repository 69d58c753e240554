package com.lantavia.smartbattery.logic;

/**
 * Six boolean flags tied to one BatterySaverMain; all start false.
 */
class ProfileFlags {

    final BatterySaverMain main;

    boolean firstFlag;
    boolean secondFlag;
    boolean thirdFlag;
    boolean fourthFlag;
    boolean fifthFlag;
    boolean sixthFlag;

    ProfileFlags(BatterySaverMain _main) {
        main = _main;
    }
}
