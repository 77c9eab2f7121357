/*
 * Short-lived landscape activity that sends a Firebase analytics event when created and finishes
 * itself in onStart, so launching it briefly pauses the activity underneath.
 */
package com.zenlevio.dawnofcivilization;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class DummyActivity extends Activity
{
	public CWFirebase fireBase = new CWFirebase();
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		Debug.show_debug("Creating Dummy Activity to trigger onPause on MainActivity");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		fireBase.firebase_analytics_event_string("Event","DummyActivity created to simulate device interrupt");

        super.onCreate(savedInstanceState);
    }

    protected void onStart()
    {
    	super.onStart();
    	Debug.show_debug("DummyActivity onStart then finish");
    	// Finishing here returns control to the activity underneath straight after it starts.
    	finish();
    }

    protected void onStop()
    {
        super.onStop();
    }
    
    protected void onDestroy()
    {
    	super.onDestroy();
    }
}
