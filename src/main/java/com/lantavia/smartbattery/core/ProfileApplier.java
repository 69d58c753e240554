/*
 * Applies a profile on a background thread. While holding the shared applier lock it applies the
 * requested name, then applies again if setProfileName changed the name meanwhile, so only the
 * latest request wins.
 */
package com.lantavia.smartbattery.core;

class ProfileApplier extends Thread{
	public ProfileApplier(ProfileManager m, String t) {
		profileManager = m;
		setProfileName(t);
	}
	public void setProfileName(String n) {
		profileName = n;
	}
	public void run() {
		// reapply while the requested profile changes during the apply
		synchronized (ProfileManager.applierLock) {
			String thisProf;
			do {
				thisProf = profileName;
				profileManager.applyProfileSafely(thisProf);	
			}
			while (!thisProf.equals(profileName));
		}
	}
	volatile String profileName="";
	final ProfileManager profileManager; // the creator
}
