/*
 * Sends log messages under the "yoyo" tag at a chosen Android log level, but only when
 * Macros.IS_DEBUG and the runtime switch are both true.
 */
package com.zenlevio.dawnofcivilization;

import android.util.Log;

public class Debug
{
    private static boolean enable_debug_message = true;

    public enum message_level
    {
        VERBOSE,
        INFO,
        DEBUG,
        WARNING,
        ERROR;
    }

    private static String DEBUG_TAG = "yoyo";

    public static void show_debug(String message,message_level level)
    {
        showDebug(message,level);

    }

    /**
     * Logs at INFO level.
     */
    public static void show_debug(String message)
    {
        showDebug(message, message_level.INFO);
    }
    
    /**
     * Can silence logging at run time but cannot turn it on while Macros.IS_DEBUG is false.
     */
    public static void setDebugMessage(boolean enable)
    {
    	enable_debug_message = enable ;
    }

    private static void showDebug(String message, message_level level)
    {
    	if(Macros.IS_DEBUG && enable_debug_message)
    	{
	        // Each level maps to the matching Log method: v, i, d, w or e.
	        switch(level)
	        {
	            case VERBOSE:
	                Log.v(DEBUG_TAG,message);
	                break;
	
	
	            case INFO:
	                Log.i(DEBUG_TAG, message);
	                break;
	
	            case WARNING:
	                Log.w(DEBUG_TAG, message);
	                break;
	
	            case DEBUG:
	                Log.d(DEBUG_TAG, message);
	                break;
	
	            case ERROR:
	                Log.e(DEBUG_TAG, message);
	                break;
	        }
    	}
    
    }


}
