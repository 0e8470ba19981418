/*
 * Android entry point that passes a new SolitaireAppConfig up to LorveraLauncher's constructor.
 */
package com.lorvera.solitairepack;

import com.LibAndroid.Utils.Application.LorveraLauncher;

public class AndroidLauncher extends LorveraLauncher {
	public AndroidLauncher() {
		super(new SolitaireAppConfig());
	}
}
