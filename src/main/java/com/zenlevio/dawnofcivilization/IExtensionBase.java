/*
 * Declares callbacks whose names and parameters match the lifecycle, dialog, menu, key, touch,
 * motion, focus, activity-result and permission hooks of an Android Activity. Any extension type,
 * such as the ad and social contracts, must implement all of them.
 */
package com.zenlevio.dawnofcivilization;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

public interface IExtensionBase {

    public void onDestroy();

    public Dialog onCreateDialog(int id);

    public boolean onCreateOptionsMenu( Menu menu);

    public void onStop();

    public void onStart();

    public void onRestart();

    public void onResume();

    public void onPause();

    public boolean onKeyDown(int keyCode, KeyEvent event);


    public boolean onKeyUp(int keyCode, KeyEvent event);

    public boolean onOptionsItemSelected( MenuItem item );

    public boolean onKeyLongPress(int keyCode, KeyEvent event);

    public void  onActivityResult(int requestCode, int resultCode, Intent data);
    public void  onNewIntent(Intent intent);
    public boolean dispatchKeyEvent(KeyEvent event);

    public void onConfigurationChanged(Configuration _newConfig);

    public boolean onTouchEvent(MotionEvent event);
    public  boolean onGenericMotionEvent(MotionEvent event);

    public boolean dispatchGenericMotionEvent(MotionEvent event);

    /**
     * An abstract modifier on an interface method changes nothing; it is abstract like the others.
     */
    public abstract void onWindowFocusChanged(boolean _hasFocus);

    /**
     * Without a modifier this is still public, as every interface method is.
     */
    boolean performClick();

    /**
     * The C-style permissions[] declares the same String array type as String[] permissions.
     */
    public abstract void onRequestPermissionsResult(int requestCode,java.lang.String permissions[], int[] grantResults);
}
