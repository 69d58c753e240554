package com.lantavia.smartbattery.logic;

/**
 * Debounces name edits: the name is applied only after it stays unchanged across a full one-second
 * sleep.
 */
class PendingNameThread extends Thread {

    final BatterySaverMain main;

    private volatile String pendingName;

    PendingNameThread(
            BatterySaverMain _main,
            String _pendingName) {

        main = _main;
        setPendingName(_pendingName);
    }

    /**
     * Calling this while the thread sleeps makes the next check fail, which starts another
     * one-second wait.
     */
    public void setPendingName(String _pendingName) {
        pendingName = _pendingName;
    }

    @Override
    public void run() {
        /**
         * As long as this changes.
         */

        String tempName;

        /**
         * Until 1 second without modification.
         */

        while (true) {

            /***
             * Make a copy.
             */

            tempName = pendingName;

            /**
             * Try to idle for one second.
             */

            try {
                // An interrupted sleep still falls through to the check, so the wait may end early
                // if the name is unchanged.
                sleep(1000);
            } catch (Exception e) {

            }

            /***
             * The name was not modified.
             */

            if (tempName.equals(pendingName)) {
                break;
            }
        }

        /**
         * Apply the settled name.
         */

        main.activateProfile(pendingName);
    }
}
