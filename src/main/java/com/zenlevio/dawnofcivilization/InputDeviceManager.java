/*
 * Scans the connected input devices by name and returns a bit mask of what is attached: 0 for
 * none, 1 for a keyboard, 2 for a mouse, 3 for both. onStart caches the mask in kbm_state.
 * onHardwardeChangeCallback rescans, caches the mask and sends it to the game runner as an async
 * event together with the caller's callback type. Each scan also sets the keyboard_attached and
 * mouse_attached flags.
 */
package com.zenlevio.dawnofcivilization;

import android.view.InputDevice;

import com.yoyogames.runner.RunnerJNILib;

public class InputDeviceManager extends RunnerSocial {
    final static int EVENT_OTHER_SYSTEM = 75;

    private static int no_device_state = 0;
    private static int keyboard_state = 1;
    private static int mouse_state = 2;
    /**
     * Last mask from IsKeyboarMouseAttached; it is written only by onStart and
     * onHardwardeChangeCallback.
     */
    private static int kbm_state = no_device_state; // initiallize using
                                                    // no_device_state;
    private static boolean keyboard_attached = false;
    private static boolean mouse_attached = false;

    /**
     * Matching is a case-insensitive substring test on each device name. For example, "USB
     * Keyboard" and "Optical Mouse" give 1 | 2 = 3, while "Virtual Keyboard" adds nothing. Both
     * flags are reset first so that a removed device is cleared on the next scan.
     */
    public static int IsKeyboarMouseAttached() {
        int devstate = no_device_state;
        keyboard_attached = false;
        mouse_attached = false;
        int[] deviceIds = InputDevice.getDeviceIds();
        for (int i=0; i<deviceIds.length; i++) {
            int deviceId = deviceIds[i];

            // RunnerActivity.mInputManager must already be set before any scan runs.
            String device_name = RunnerActivity.mInputManager.getInputDevice(deviceId).getName();

            Debug.show_debug("InputDeviceManager IsKeyboarMouseAttached device_source_" + i + ": " + device_name);

            // virtual and test devices are not counted as attached hardware
            boolean device_virtual = device_name.toLowerCase().contains("virtual");
            boolean device_test = device_name.toLowerCase().contains("test");
            boolean is_keyboard = device_name.toLowerCase().contains("keyboard");
            boolean is_mouse = device_name.toLowerCase().contains("mouse");
            // A name containing both "keyboard" and "mouse" sets both bits.
            is_keyboard &= !device_virtual;
            is_keyboard &= !device_test;
            is_mouse &= !device_virtual;
            is_mouse &= !device_test;

            if (is_keyboard) {
                devstate |= keyboard_state;
                keyboard_attached = true;
                Debug.show_debug("InputDeviceManager keyboard_attached");
            }
            if (is_mouse) {

                devstate |= mouse_state;
                mouse_attached = true;
                Debug.show_debug("InputDeviceManager mouse_attached");
            }
        }

        Debug.show_debug("InputDeviceManager IsKeyboarMouseAttached  attached device_state: " + devstate);
        return devstate;
    }

    /**
     * Builds a ds map with type "InputDeviceListener", the mask as a decimal string and the
     * callback type, then posts it to the runner as event 75.
     */
    private static void gms_call_back(int state, String callback_type){
        int map = RunnerJNILib.jCreateDsMap(null, null, null);
        RunnerJNILib.dsMapAddString(map, "type", "InputDeviceListener");
        RunnerJNILib.dsMapAddString(map, "kbm_state", Integer.toString(state));
        RunnerJNILib.dsMapAddString(map, "callback_type", callback_type);
        RunnerJNILib.CreateAsynEventWithDSMap(map, EVENT_OTHER_SYSTEM);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStart() {
        kbm_state = IsKeyboarMouseAttached();
    }

    @Override
    public void onPause() {
    }

    /**
     * device_id is only logged; the mask always comes from a full rescan.
     */
    public static void onHardwardeChangeCallback(int device_id, String type) {
        kbm_state = IsKeyboarMouseAttached();
        gms_call_back(kbm_state, type);
        Debug.show_debug("InputDeviceManager onHardwardeChangeCallback  callback_type: "+ type + ", deviceId: " + device_id);

    }

}
