/*
 * Activity that notifies the game each time its window regains focus. It posts a ds map of type
 * "windows_focus_change" as event 70.
 */
package com.zenlevio.dawnofcivilization;

import com.yoyogames.runner.RunnerJNILib;

public class RunnerExtensionActivity extends RunnerActivity {
    private static final int EVENT_OTHER_SOCIAL =70;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Debug.show_debug("MARLO onWindowFocusChanged hasFocus "+hasFocus);

        super.onWindowFocusChanged(hasFocus);

        // Losing focus sends no event.
        if(hasFocus){
            refreshTown();
        }
    }



    public void refreshTown(){

        int map= RunnerJNILib.jCreateDsMap(null, null, null);

        Debug.show_debug("MARLO onResume refresh Town");
        RunnerJNILib.DsMapAddString(map,"type", "windows_focus_change");


        RunnerJNILib.CreateAsynEventWithDSMap(map, EVENT_OTHER_SOCIAL);
    }
}
