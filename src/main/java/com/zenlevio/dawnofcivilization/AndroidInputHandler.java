/*
 * Forwards D-pad key presses and releases from the activity to the GameMaker runner as
 * asynchronous events, except while an on-screen keyboard extension reports itself visible.
 * onKeyDown and onKeyUp turn the key code and action into text names and pass them to
 * Android_Input_gms_callback. That method builds a ds_map tagged "android_input_callback" and
 * posts it as EVENT_OTHER_SYSTEM. The GMKeyboard instance is found in RunnerActivity.mExtension
 * when first needed and then cached. The other IExtensionBase hooks do nothing and return false or
 * null.
 */
package com.zenlevio.dawnofcivilization;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.yoyogames.runner.RunnerJNILib;

public class AndroidInputHandler implements IExtensionBase {
    /**
     * Value stored under "type" in every posted map, so the game's async handler can tell these
     * events from other system events.
     */
    private static String ASYNC_TYPE = "android_input_callback";
    /**
     * Event kind passed to CreateAsynEventWithDSMap together with the map id.
     */
    private static int EVENT_OTHER_SYSTEM = 75;
    /**
     * Caches the keyboard extension. It stays null until one is found, so the array scan repeats
     * on every key while no GMKeyboard is registered.
     */
    private GMKeyboard gmKeyboard= null;

    /**
     * Returns the KeyEvent constant name for the nine D-pad codes. Any other code is logged and
     * yields an empty string, which onKeyDown and onKeyUp read as "not ours"; for example
     * KEYCODE_VOLUME_UP gives "".
     */
    private String getKeyName(int keyCode){
        final String keyDpadUp= "KEYCODE_DPAD_UP";
        final String keyDpadDown= "KEYCODE_DPAD_DOWN";
        final String keyDpadLeft= "KEYCODE_DPAD_LEFT";
        final String keyDpadRight= "KEYCODE_DPAD_RIGHT";
        final String keyDpadUpLeft= "KEYCODE_DPAD_UP_LEFT";
        final String keyDpadDownLeft= "KEYCODE_DPAD_DOWN_LEFT";
        final String keyDpadUpRight= "KEYCODE_DPAD_UP_RIGHT";
        final String keyDpadDownRight= "KEYCODE_DPAD_DOWN_RIGHT";
        final String keyDpadCenter= "KEYCODE_DPAD_CENTER";
        String keyName = "";
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                keyName= keyDpadUp;
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                keyName= keyDpadDown;
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                keyName= keyDpadLeft;
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                keyName= keyDpadRight;
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
                keyName= keyDpadCenter;
                break;


            case KeyEvent.KEYCODE_DPAD_UP_LEFT:
                keyName= keyDpadUpLeft;
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN_LEFT:
                keyName= keyDpadDownLeft;
                break;

            case KeyEvent.KEYCODE_DPAD_UP_RIGHT:
                keyName= keyDpadUpRight;
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN_RIGHT:
                keyName= keyDpadDownRight;
                break;

            default:
                Debug.show_debug("AndroidInputHandler getKeyName unknown keyCode: " + keyCode);
        }

        return keyName;
    }

    /**
     * Same pattern for the action: DOWN, UP or MULTIPLE by name, and an empty string for anything
     * else.
     */
    private String getActionName(int action){
        final String actionDown = "ACTION_DOWN";
        final String actionUp = "ACTION_UP";
        final String actionMultiple = "ACTION_MULTIPLE";
        String keyAction = "";
        switch (action) {
            case KeyEvent.ACTION_DOWN:
                keyAction = actionDown;
                break;

            case KeyEvent.ACTION_UP:
                keyAction = actionUp;
                break;

            case KeyEvent.ACTION_MULTIPLE:
                keyAction = actionMultiple;
                break;

            default:
                Debug.show_debug("AndroidInputHandler getKeyName unknown keyCode: " + action);
        }
        return keyAction;

    }

    /**
     * Returns early while the keyboard is visible, so keys meant for it are not also delivered to
     * the game as these events. Otherwise the map carries three strings (type, input_action,
     * keyCode) and its id is handed to the runner with the event.
     */
    public void Android_Input_gms_callback(String keyCode, String inputAction) {

        if (this.isKeyboardShown()) return;
        int id_dsmap = RunnerJNILib.jCreateDsMap(null,null,null);
        RunnerJNILib.dsMapAddString(id_dsmap,"type",ASYNC_TYPE);
        RunnerJNILib.dsMapAddString(id_dsmap,"input_action",inputAction);
        RunnerJNILib.dsMapAddString(id_dsmap,"keyCode",keyCode);
        RunnerJNILib.CreateAsynEventWithDSMap(id_dsmap, EVENT_OTHER_SYSTEM);
    }

    /**
     * Returns the first GMKeyboard in the runner's extension array, or null when the array is null
     * or holds none.
     */
    private GMKeyboard getGmKeyboard(){
        if(RunnerActivity.mExtension == null) return null;
        GMKeyboard keyboard = null;

        for (int i = 0; i < RunnerActivity.mExtension.length; i++)
        {
            if (RunnerActivity.mExtension[i] instanceof GMKeyboard){
                keyboard = (GMKeyboard) RunnerActivity.mExtension[i];
                break;
            }
        }

        return keyboard;
    }

    /**
     * The keyboard counts as shown only when gmkb_keyboard_is_visible returns more than zero. With
     * no keyboard extension it counts as hidden, so events still flow.
     */
    private boolean isKeyboardShown(){
        if(gmKeyboard == null) {
            gmKeyboard = this.getGmKeyboard();
        }

        double keyboardVisible = gmKeyboard != null ?
                gmKeyboard.gmkb_keyboard_is_visible():
                0;

        return keyboardVisible > 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The event is posted for every key, including unmapped ones with an empty name. Only the
        // return value depends on the mapping: true for D-pad keys, false otherwise.
        String keyName = getKeyName(keyCode);
        String action = getActionName(event.getAction());
        Debug.show_debug("AndroidInputHandler onKeyDown keyCode: " + keyCode + ", keyName: " + keyName + ", action: " + action);
        Android_Input_gms_callback(keyName, action);
        if(!keyName.isEmpty()) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Mirrors onKeyDown, so the game receives both the press and the release of each D-pad
        // key.
        String keyName = getKeyName(keyCode);
        String action = getActionName(event.getAction());
        Debug.show_debug("AndroidInputHandler onKeyUp keyCode: " + keyCode + ", keyName: " + keyName + ", action: " + action);
        Android_Input_gms_callback(keyName, action);
        if(!keyName.isEmpty()) {
            return true;
        }

        return false;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public Dialog onCreateDialog(int ID) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration _newConfig) {

    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        return false;
    }

    @Override
    public boolean performClick() {
        return false;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev)
    {
        return false;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

    }
}
