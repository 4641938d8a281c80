/*
 * Custom Application that keeps a coarse lifecycle state in a static string and uses it to start
 * and stop TQ. onCreate registers the activity callbacks and sets "Launch". An activity start
 * coming from "Launch" or "Background" calls TQ start. A memory-trim callback arriving while the
 * state is "Pause" or "Stop" sets "Background" and calls TQ stop. Later pauses and stops do not
 * overwrite "Background", so the next activity start still sees it.
 */
package nornedex.android.sdk.common;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.os.Bundle;

import nornedex.android.sdk.TQ;

public class TQApplication extends Application implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2{

	private static String TAG = TQApplication.class.getName();

	public static String stateOfLifeCycle = "";
	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(this);
		stateOfLifeCycle = "Launch";
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Check the application state to avoid redundant calls to start()
		if (stateOfLifeCycle.equals("Background") || stateOfLifeCycle.equals("Launch")){
			// "Start", "Resume", "Pause", "Stop" and "Destroy" do not call start, so switching
			// between activities does not restart TQ.
			TQ.shared().start();	
		}
		stateOfLifeCycle = "Start";
	}

	@Override
	public void onActivityResumed(Activity activity) {
		stateOfLifeCycle = "Resume";	
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Keeps "Background" so the next onActivityStarted still restarts TQ.
		if(!stateOfLifeCycle.equals("Background")){
			stateOfLifeCycle = "Pause";	
		}	
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if(!stateOfLifeCycle.equals("Background")){
			stateOfLifeCycle = "Stop";
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity,
			Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// "Destroy" matches neither check, so a trim that follows it does not stop TQ.
		stateOfLifeCycle = "Destroy";	
	}

	@Override
	public void onTrimMemory(int level) {
		// Check the application state to avoid redundant calls to stop()
		if (stateOfLifeCycle.equals("Pause") || stateOfLifeCycle.equals("Stop")){
			stateOfLifeCycle = "Background";
			TQ.shared().stop();
		}

		super.onTrimMemory(level);
	}


}
