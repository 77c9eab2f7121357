/*
 * Gives every ISocial call an empty body, so an extension subclass overrides only the callbacks it
 * needs. The boolean callbacks answer false and onCreateDialog answers null. A caller that checks
 * those answers, as RunnerActivity's key handling does, reads false as not consumed and goes on
 * with its own handling.
 */
package com.zenlevio.dawnofcivilization;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

/**
 * The base of the extensions: every ISocial and IExtensionBase call does nothing here, and an
 * extension overrides the ones it needs.
 */
public class RunnerSocial implements ISocial {

    /**
     * Social calls: each does nothing here unless a subclass overrides it.
     */
    public void Init() {}
    public void Login() {}
    public void Logout() {}
    public void LoadPic(String imageURL) {}
    public void Show(int _wPos, String _text, int _time) {}
    public void Event(String _text) {}
    public void GetInfo(String _text) {}
    public void PostScore(String leaderboard, int score) {}
    public void LoadLeaderboard(String leaderboard, int leaderboardView, int scoreType, int width) {}
    public void LoadFriends() {}

    /**
     * Activity-style callbacks: the void ones do nothing, and a subclass overrides only the ones
     * it reacts to.
     */
    public void onDestroy() {}
    public Dialog onCreateDialog(int id) { return null; }
    public boolean onCreateOptionsMenu(Menu menu) { return false; }
    public void onStop() {}
    public void onStart() {}
    public void onRestart() {}
    public void onResume() {}
    public void onPause() {}
    /**
     * Returning false from the key callbacks means not consumed, so the activity falls back to its
     * default key handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) { return false; }
    public boolean onKeyUp(int keyCode, KeyEvent event) { return false; }
    public boolean onOptionsItemSelected(MenuItem item) { return false; }
    public boolean onKeyLongPress(int keyCode, KeyEvent event) { return false; }
    /**
     * Receives results for every request, so an override has to check requestCode before acting.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    public void onNewIntent(Intent intent) {}
    public boolean dispatchKeyEvent(KeyEvent event) { return false; }
    public void onConfigurationChanged(Configuration _newConfig) {}
    public boolean onTouchEvent(MotionEvent event) { return false; }
    public boolean onGenericMotionEvent(MotionEvent event) { return false; }
    public boolean dispatchGenericMotionEvent(MotionEvent event) { return false; }
    public void onWindowFocusChanged(boolean _hasFocus) {}
    public boolean performClick() { return false; }
    /**
     * An override has to match requestCode against its own request, since permission results for
     * every request come through here.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
}
