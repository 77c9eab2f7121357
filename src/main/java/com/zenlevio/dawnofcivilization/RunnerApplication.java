/*
 * Application class that initialises the native runner library when the process starts.
 */
package com.zenlevio.dawnofcivilization;

import androidx.multidex.MultiDexApplication;

import com.yoyogames.runner.RunnerJNILib;

public class RunnerApplication extends MultiDexApplication
{


    public RunnerApplication()
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Init is skipped when loading the native library failed.
        if (!RunnerJNILib.ms_loadLibraryFailed)
        {
            RunnerJNILib.Init();
        }
    }
}
