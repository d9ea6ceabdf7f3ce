package com.cyvinia.gururandhawa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and prints the tracks that the main screen
 * lists. Not part of the default test run: mvn -B -ntp -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void start() {
		AppHost host = new AppHost();
		Audio270281 activity = host.launch();
		host.runUntil(() -> activity.getListAdapter() != null);
		System.out.println("Tracks on the main screen:");
		for (AudioItem item : activity.tracks) {
			System.out.println("  " + item.title + " - " + item.description);
		}
	}
}
