/*
 * Service that also serves as activity-lifecycle and memory-trim callbacks, tracking a three-value
 * state that starts and stops TQ. An activity start from any state other than ACTIVE hands the
 * activity to TQ and starts it. A trim at UI-hidden level or above marks BACKGROUND and stops TQ.
 * onBind sets the starting state from whether TQ already has an activity, starting TQ if it does,
 * and returns a binder that exposes this instance.
 */
package nornedex.android.sdk.common;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import nornedex.android.sdk.TQ;

public class TQLifecycleListener extends Service implements
        Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private ApplicationState mState;
    
    private enum ApplicationState {
        INACTIVE,
        ACTIVE,
        BACKGROUND
    };
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Tells the system not to recreate the service after it is killed.
        return Service.START_NOT_STICKY;
    }

    public TQLifecycleListener() {
        super();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // mState starts as null, which also counts as not ACTIVE, so the first start always runs.
        if (mState != ApplicationState.ACTIVE) {
            TQ.shared().setActivity(activity);
            TQ.shared().start();
            mState = ApplicationState.ACTIVE;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Either way the next start restarts TQ; this only moves BACKGROUND to INACTIVE.
        if (mState == ApplicationState.BACKGROUND) {
            mState = ApplicationState.INACTIVE;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // UI_HIDDEN and every higher trim level mean no activity of the app is visible.
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            mState = ApplicationState.BACKGROUND;
            TQ.shared().stop();
        }
        
        super.onTrimMemory(level);
    }
    
    // Binder given to clients
    IBinder mBinder = new LocalBinder();
    
    // Definition of the class which the client will receive
    public class LocalBinder extends Binder {
        public TQLifecycleListener getInstance() {
            return TQLifecycleListener.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (TQ.shared().hasActivity()) {
            mState = ApplicationState.ACTIVE;
            TQ.shared().start();
        } else {
            mState = ApplicationState.INACTIVE;
        }
        
        return mBinder;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // After unbinding, a later onBind on this instance returns null.
        mBinder = null;
        return super.onUnbind(intent);
    }

}
