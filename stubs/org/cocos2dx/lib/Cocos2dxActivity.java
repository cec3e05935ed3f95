// Stand-in for the cocos2d-x engine's activity (the engine itself is not rebuilt here):
// it only keeps the running activity as the static context that getContext() returns.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * This onCreate only stores the context; cocos2d-x's also builds its GL view.
 */
public class Cocos2dxActivity extends Activity {

	private static Context sContext;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}
}
