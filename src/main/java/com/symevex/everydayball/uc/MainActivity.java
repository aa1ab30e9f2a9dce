/*
 * Runs an update check through Cocos2dxUpdateManager each time the activity is created; the
 * activity does no other setup.
 */
package com.symevex.everydayball.uc;

import android.app.Activity;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxUpdateManager;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new Cocos2dxUpdateManager(this).checkUpdateInfo();
	}
}
