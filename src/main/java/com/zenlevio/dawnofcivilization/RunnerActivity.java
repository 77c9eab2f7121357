/*
 * Hosts the game. onCreate publishes itself and a main-looper handler through static fields,
 * inflates the layout holding the GL view, and sets up Firebase analytics and auth. It also
 * records the deep link and whether this is a test-loop launch, listens for input devices and
 * builds the extension array. Later lifecycle, key, result and permission callbacks go to every
 * array element that implements IExtensionBase, so the array must exist before onStart. Each new
 * instance overwrites the static fields, so the last one created wins.
 */
package com.zenlevio.dawnofcivilization;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.yoyogames.runner.RunnerJNILib;

/**
 * The game's activity: it shows the GL view, creates the extensions that the game's scripts call
 * and passes them the activity's callbacks.
 */
public class RunnerActivity extends Activity implements InputManager.InputDeviceListener {
    /**
     * When a launch intent carries this action, isLoopTest is true for that instance.
     */
    public static final String ACTION_TEST_LOOP = "com.google.intent.action.TEST_LOOP";

    /**
     * Set in onCreate and never cleared in this class, so it keeps pointing at the last created
     * instance even after that instance is destroyed.
     */
    public static RunnerActivity CurrentActivity;
    public static InputManager mInputManager;
    /**
     * Rebuilt on every onCreate, so extension state does not carry over to a new activity; every
     * fan-out below skips entries that are not IExtensionBase.
     */
    public static Object[] mExtension;
    public static Handler ViewHandler;

    public FirebaseAnalytics mFirebaseAnalytics;
    public FirebaseAuth mAuth;
    public boolean isLoopTest = false;
    private Uri mDeepLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CurrentActivity = this;
        // Gives the engine library its context before any extension is constructed below.
        RunnerJNILib.ms_context = this;
        // Passed when the input listener is registered below, so device callbacks arrive on the
        // main thread.
        ViewHandler = new Handler(Looper.getMainLooper());
        setContentView(R.layout.main);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mAuth = FirebaseAuth.getInstance();
        // A null action compares false here, so ordinary launches are never loop tests.
        isLoopTest = ACTION_TEST_LOOP.equals(getIntent().getAction());
        // Null when the launch carries no data URI.
        mDeepLink = getIntent().getData();

        mInputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
        mInputManager.registerInputDeviceListener(this, ViewHandler);

        // Built after CurrentActivity and the engine context are set, so constructors can read
        // them; GoogleAccountSignIn's constructor records itself as the static instance.
        mExtension = new Object[] {
            new ApiManager(), new CWFirebase(), new AFApplication(), new CW_XML(), new ExtractZip(),
            new ImagePicker(), new InputDeviceManager(), new Sentry(), new SpeechToText(), new SQLiteCW(),
            new VideoPlayback(), new AndroidInputHandler(), new GMKeyboard(), new GoogleAccountSignIn()
        };
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so a destroyed activity stops getting device
        // callbacks.
        mInputManager.unregisterInputDeviceListener(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see the new one; the deep link
        // is overwritten even when the new intent has no data, which clears it.
        setIntent(intent);
        mDeepLink = intent.getData();
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        // The device id is passed on with a word for the change: added, removed or changed.
        InputDeviceManager.onHardwardeChangeCallback(deviceId, "added");
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        InputDeviceManager.onHardwardeChangeCallback(deviceId, "removed");
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        InputDeviceManager.onHardwardeChangeCallback(deviceId, "changed");
    }

    public Uri getFirebaseDeepLink() {
        return mDeepLink;
    }

    public void resetDeepLink() {
        // After this, the link reads as absent until a new intent brings one.
        mDeepLink = null;
    }

    public DemoGLSurfaceView getCurrentGLView() {
        return findViewById(R.id.demogl);
    }

    /** Hides the soft keyboard from the game's view. */
    public void RunnerKeyboardController_removeRunnerTextField() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs the GL view attached, since its window token names the window whose keyboard is
        // hidden; flags 0 hides it however it was shown.
        imm.hideSoftInputFromWindow(getCurrentGLView().getWindowToken(), 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (Object extension : mExtension) {
            if (extension instanceof IExtensionBase) ((IExtensionBase) extension).onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (Object extension : mExtension) {
            if (extension instanceof IExtensionBase) ((IExtensionBase) extension).onStop();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        for (Object extension : mExtension) {
            // Using |= instead of || evaluates every extension, so each one sees the key even
            // after an earlier one has consumed it.
            if (extension instanceof IExtensionBase) consumed |= ((IExtensionBase) extension).onKeyDown(keyCode, event);
        }
        // The platform default runs only when no extension consumed the key.
        return consumed || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed = false;
        for (Object extension : mExtension) {
            if (extension instanceof IExtensionBase) consumed |= ((IExtensionBase) extension).onKeyUp(keyCode, event);
        }
        return consumed || super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Object extension : mExtension) {
            // Every extension gets every result and has to filter by request code itself.
            if (extension instanceof IExtensionBase) ((IExtensionBase) extension).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Object extension : mExtension) {
            if (extension instanceof IExtensionBase) ((IExtensionBase) extension).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
