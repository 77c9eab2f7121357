/*
 * Bridges game-side calls to Firebase Analytics, Remote Config, Auth, Performance traces,
 * Crashlytics and Dynamic Links, passing results back as doubles and strings. Constructing the
 * object records it as the shared instance and runs firebase_init, which picks up the running
 * activity, starts an asynchronous Remote Config settings-then-fetch chain and an anonymous
 * sign-in. Nearly every analytics and Crashlytics method does nothing until that init has set
 * did_init. Remote Config getters return empty defaults until the fetch callback flags the config
 * as loaded, and traces live in a name-keyed map between start and stop.
 */
package com.zenlevio.dawnofcivilization;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static fields hold state shared by every instance, while remoteConfigLoaded and traceMap belong
 * to whichever instance was created.
 */
public class CWFirebase {
	// Device and system information
	public static int sdk;
	public static Handler viewHandler;
	public static Activity activity;
	public static View rootView;
	public static DemoGLSurfaceView glView;

	/**
	 * Last constructed instance; each constructor call overwrites it.
	 */
	private static CWFirebase me = null;
	/**
	 * Set once by firebase_init; the analytics and Crashlytics methods check it before doing
	 * anything.
	 */
	private static boolean did_init = false;
	private static boolean isAnonSignedIn = false;

	private static FirebaseAnalytics mFirebaseAnalytics;
	private static FirebaseRemoteConfig mFirebaseRemoteConfig;
	private FirebaseAuth mAuth;
	private boolean remoteConfigLoaded = false;
	
	/**
	 * Created lazily by the first start call, so stop and counter calls made before any start find
	 * it null and return 0.
	 */
	private Map<String, Trace> traceMap = null;

	/**
	 * Returns null until a constructor has run, so callers must check the result before use.
	 */
	public static CWFirebase getFirebase()
	{
		if (me != null)
		{
			Debug.show_debug("------- CWFirebase returning instance --------");
			return me;
		}
		else
		{
			Debug.show_debug("------- CWFirebase NOT READY --------");
			return null;
		}
		
	}

	public CWFirebase()
	{
		Debug.show_debug("------- CALL CWFirebase CREATE --------");
		// Registered before init so getFirebase works even when init is skipped because no
		// activity is current yet.
		me = this;
		if (!did_init)
		{
			Debug.show_debug("------- Firebase Force Init --------");
			firebase_init();
		}
	}
	
	public void firebase_init()
	{ 
		Debug.show_debug("SAKTI firebase_init did_init = "+did_init);
		// Init runs at most once, and only when an activity exists; with no current activity it
		// returns without setting did_init, so a later construction can retry.
		if (!did_init && RunnerActivity.CurrentActivity!=null)
		{
			did_init = true;
			Debug.show_debug("------- Firebase Init --------");
			sdk = android.os.Build.VERSION.SDK_INT;
			// Get activity, root view, etc.
			activity = RunnerActivity.CurrentActivity;
			rootView = activity.findViewById(android.R.id.content);
			glView = activity.findViewById(R.id.demogl);
			viewHandler = RunnerActivity.ViewHandler;
			// Reuses the activity's Analytics and Auth objects when it has them and falls back to
			// the library singletons otherwise.
			mFirebaseAnalytics = RunnerActivity.CurrentActivity.mFirebaseAnalytics;
			if ( mFirebaseAnalytics == null ) 
			{
				mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
			}

			mAuth = RunnerActivity.CurrentActivity.mAuth;
			if(mAuth == null)
			{
				mAuth = FirebaseAuth.getInstance();
			}
			
			// Turn on Remote Config
			mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
			// A 60-second minimum interval means a fetch made within a minute of the last
			// successful one is served from the cached values.
			FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
					.setMinimumFetchIntervalInSeconds(60)
					.build();
			mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
					.addOnCompleteListener(activity, new OnCompleteListener<Void>() {

						@Override
						public void onComplete(Task<Void> task) {
							if(task.isSuccessful()){
								fetchRemoteConfig();
								Debug.show_debug("Firebase setConfigSetting success");
							}
							else {
								Debug.show_debug("Firebase setConfigSetting failed");
							}
						}
					});

			signInAnonymously();
		}
	}

	private void signInAnonymously() {
		Debug.show_debug("------- Firebase Sign In Anonymous --------");
		// Skips a second request once a sign-in has succeeded; a failed attempt leaves the flag
		// false so a later call tries again.
		if(isAnonSignedIn)
			return;

		mAuth.signInAnonymously()
				.addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(Task<AuthResult> task) {
						if(task.isSuccessful()){
							isAnonSignedIn = true;
						}
						else {
							isAnonSignedIn = false;
						}
					}
				});
	}

	public void fetchRemoteConfig(){
		Debug.show_debug("------- Firebase Fetch Remote Config --------");
		// fetchAndActivate both downloads and applies values, so on success the getters below read
		// the new values at once.
		mFirebaseRemoteConfig.fetchAndActivate()
				.addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
					@Override
					public void onComplete(Task<Boolean> task) {
						if(task.isSuccessful()){
							setRemoteConfigLoaded(true);
							Debug.show_debug("Firebase fetch remote config succed");
						}
						else{
							Debug.show_debug("Firebase fetch remote config failed");
						}
					}
				});
	}

	private void setRemoteConfigLoaded(boolean b) {
		remoteConfigLoaded = b;
	}

	public void firebase_analytics_set_userproperty(String property, String value) {
		if (did_init)
		{
			Debug.show_debug("------- Firebase Set User Property --------");
			if ( mFirebaseAnalytics == null ) 
			{
				Debug.show_debug("------- Early Init --------");
				firebase_init();
			}
			
			if ( mFirebaseAnalytics != null ) 
			{
				mFirebaseAnalytics.setUserProperty(property, value);
			}
		}
	}

	/**
	 * Returns 1.0 once the fetch has succeeded and 0.0 before, letting the caller poll until the
	 * getters return real values.
	 */
	public double firebase_config_isloaded() {
		Debug.show_debug("------- Firebase Config IsLoaded --------");
		if(get_remoteConfigLoaded())
			return 1.0;
		else
			return 0.0;
	}

	private boolean get_remoteConfigLoaded() {
		return remoteConfigLoaded;
	}

	public String firebase_config_get_string(String key) {
		String value="";
		Debug.show_debug("------- Firebase Config Get String --------");
		// Before the fetch finishes the empty string is returned rather than any Remote Config
		// default.
		if(!get_remoteConfigLoaded()){
			return value;
		}
		else {
			return mFirebaseRemoteConfig.getString(key);
		}
	}

	public double firebase_config_get_real(String key) {
		double value = 0;
		Debug.show_debug("------- Firebase Config Get Real --------");
		// Returns 0 until loaded, so a caller cannot tell a missing config from a configured zero
		// without checking firebase_config_isloaded.
		if (!get_remoteConfigLoaded()){
			return value;
		}
		else {
			value = mFirebaseRemoteConfig.getDouble(key);
			return value;
		}
	}
	
	public void firebase_analytics_setuserid(String user_id) {
		if (did_init)
		{
			if ( mFirebaseAnalytics == null ) 
			{
				firebase_init();
			}
			
			if ( mFirebaseAnalytics != null ) 
			{
				mFirebaseAnalytics.setUserId(user_id);
				Debug.show_debug("DIMAS_ Firebase user_id: "+ user_id);
			}
		}
	}
	
	public void firebase_analytics_event_real(String  name, double value) {
		if (did_init)
		{
			Debug.show_debug("------------ Firebase Analytics ------------");
			Bundle params = new Bundle(); 
			if ( mFirebaseAnalytics == null ) 
			{
				Debug.show_debug("------- Early Init --------");
				firebase_init();
			}
			
			params.putDouble("value", value);
			if ( mFirebaseAnalytics != null ) 
			{
				mFirebaseAnalytics.logEvent(name, params);
			}
		}
	}
	
	public void firebase_analytics_event_string(String  name,  String value) {
		if (did_init)
		{
			Debug.show_debug("Firebase Event: " + value);
			Bundle params = new Bundle(); 
			// Dots become underscores before logging, so a value of "lvl.2" is sent as "lvl_2".
			String valueFormated = value.replace(".", "_");
			if ( mFirebaseAnalytics == null ) 
			{
				Debug.show_debug("------- Early Init --------");
				firebase_init();
			}
			
			params.putString("value", valueFormated);
			if ( mFirebaseAnalytics != null ) 
			{
				mFirebaseAnalytics.logEvent(name, params);
				// The same bundle is logged a second time under the formatted value as event name,
				// so one call records two events: name and, for example, "lvl_2".
				mFirebaseAnalytics.logEvent(valueFormated, params);
			}
		}
	}

	public void firebase_analytics_event_string(String event_name, String tag, String data, String username) {
		if (did_init) {
			Debug.show_debug("Firebase Event: " + tag);
			Bundle params = new Bundle();
			String valueFormated = tag.replace(".", "_");
			if (mFirebaseAnalytics == null) {
				Debug.show_debug("------- Early Init --------");
				firebase_init();
			}

			// Seconds since the epoch, sent as a string parameter.
			Long tsLong = System.currentTimeMillis() / 1000;
			params.putString("value", valueFormated);
			params.putString("data", data);
			params.putString("user_id", username);
			params.putString("timestamp", tsLong.toString());

			if (mFirebaseAnalytics != null) {
				mFirebaseAnalytics.logEvent(event_name, params);
			}
		}
	}

	public void firebase_analytics_event_minigame(String event_name, String action, String Id, String type, String level,
												  String level_loaded, String question_passed, String round_passed) {
		if (did_init) {
			Debug.show_debug("Firebase Minigame Event-> id: " + Id + " type: " + type);
			// Every argument is sent as a string parameter under its own key, plus a seconds
			// timestamp, in one event named by event_name.
			Long tsLong = System.currentTimeMillis() / 1000;
			Bundle params = new Bundle();
			if (mFirebaseAnalytics == null) {
				Debug.show_debug("------- Early Init --------");
				firebase_init();
			}

			params.putString("action", action);
			params.putString("Id", Id);
			params.putString("type", type);
			params.putString("level", level);
			params.putString("level_loaded", level_loaded);
			params.putString("question_passed", question_passed);
			params.putString("round_passed", round_passed);
			params.putString("timestamp", tsLong.toString());

			if (mFirebaseAnalytics != null) {
				mFirebaseAnalytics.logEvent(event_name, params);
			}
		}
	}

	public void firebase_analytics_event_params(String eventValue) {
		if (did_init) {
			Debug.show_debug("------------ Firebase Param Reporting ------------");
			String eventName = new String();
			Bundle params = new Bundle();
			// Dots are replaced across the whole JSON text, including inside values, so "1.5"
			// arrives as "1_5".
			String valueFormatted = eventValue.replace(".", "_");

			if (mFirebaseAnalytics == null) {
				Debug.show_debug("------- Early Init -------");
				firebase_init();
			}

			try {
				// Expected shape is an object of objects, such as {"level_end":{"score":"10"}},
				// which logs event "level_end" with parameter score=10. With several top-level
				// keys, parameters from all of them go into one bundle and the event takes the
				// last key iterated.
				JSONObject jsonObject = new JSONObject(valueFormatted);
				Iterator<String> mainEvent = jsonObject.keys();

				while (mainEvent.hasNext()) {
					String eventKey = mainEvent.next();
					eventValue = jsonObject.getString(eventKey);
					eventName = eventKey;

					JSONObject valueJson = new JSONObject(eventValue);
					Iterator<String> subEvent = valueJson.keys();
					Debug.show_debug("DIMAS_ Firebase Param: Event: " + eventKey);

					while (subEvent.hasNext()) {
						String subEventKey = subEvent.next();
						String subEventValue = valueJson.getString(subEventKey);
						params.putString(subEventKey, subEventValue);
						Debug.show_debug("DIMAS_ Firebase Param: SubEvent: " + subEventKey);
						Debug.show_debug("DIMAS_ Firebase Param: Value: " + subEventValue);
					}
				}
			} catch (Exception e) {
				Debug.show_debug("Error" + e.toString(), Debug.message_level.ERROR);
				// Text that is not JSON sends no event
				return;
			}

			mFirebaseAnalytics.logEvent(eventName, params);

			Debug.show_debug("------------ End of The Log ------------");
		}
	}
	
	public void firebase_analytics_screenview(String screenname) {
		if (did_init)
		{
			Debug.show_debug("Firebase Funnels: " + screenname);
			Bundle params = new Bundle(); 
			if ( mFirebaseAnalytics == null ) 
			{
				Debug.show_debug("------- Early Init --------");
				firebase_init();
			}
			
			params.putString("value", screenname);
			
			if ( mFirebaseAnalytics != null ) 
			{
				// The screen is reported against the current activity.
				mFirebaseAnalytics.setCurrentScreen(RunnerActivity.CurrentActivity, screenname, null);
			}
		}
	}

	/**
	 * Returns 1.0 when a new trace starts and 0.0 when a trace of that name was already running;
	 * in that case the old one is stopped and removed first, then a fresh one started, so starting
	 * "load" twice yields 1.0 then 0.0 with one live trace.
	 */
	public double firebase_perf_start_trace(String traceName){

		if(traceMap == null){
			traceMap = new HashMap<>();
		}

		double canStart = 1.0;
		if(traceMap.containsKey(traceName)){
			Debug.show_debug("Trace with name - " + traceName +" already running - restarting trace");
			firebase_perf_stop_trace(traceName);
			canStart = 0.0;
		}

		Trace trace = FirebasePerformance.getInstance().newTrace(traceName);
		traceMap.put(traceName, trace);
		trace.start();
		Debug.show_debug("------- Firebase Perf Start Trace -------- " + traceName);
		return canStart;
	}

	/**
	 * Returns 1.0 only when a running trace was stopped and removed; an unknown name or an empty
	 * map gives 0.0 with no change.
	 */
	public double firebase_perf_stop_trace(String traceName){
		if(traceMap != null){
			if(traceMap.containsKey(traceName)){
				Trace currentTrace = traceMap.get(traceName);
				currentTrace.stop();
				traceMap.remove(traceName);
				Debug.show_debug("Firebase Perf Stop - Stopping trace " + traceName );
			}
			else{
				Debug.show_debug("Firebase Pref Stop - Trace " + traceName +" is not running");
				return 0.0;
			}
		}
		else{
			Debug.show_debug("Firebase Perf Stop -- There's no Trace running to stop");
			return 0.0;
		}

		return 1.0;
	}

	public double firebase_perf_counter(String traceName){
		if(traceMap != null){
			if(traceMap.containsKey(traceName)){
				Debug.show_debug("------- Firebase Perf Counter Trace -------- " + traceName );
				Trace currentTrace = traceMap.get(traceName);
				// The metric shares the trace's name and grows by one per call, so three calls on
				// "load" give metric "load" a count of 3.
				currentTrace.incrementMetric(traceName, 1);
				return 1;
			}
			else{
				Debug.show_debug("Firebase Perf Counter Trace -- there's no trace with name " + traceName + "to count");
				return 0;
			}
		}
		else{
			Debug.show_debug("------- Firebase Perf not running a Trace to Counter --------");
			return 0;
		}
	}
		
	public void firebase_crashlytics_log(String message)
	{
		if (did_init)
		{
			// Messages logged while offline get an "_offline" suffix so they can be told apart in
			// reports.
			if(!Android_Stats_CW.isNetworkAvailable()) {
				message = message + "_offline";
			}

			FirebaseCrashlytics.getInstance().log(message);
		}
	}

	public void firebase_crashlytics_log_full(double level, String where, String message) {
		if (did_init) {

			if(!Android_Stats_CW.isNetworkAvailable()) {
				message = message + "_offline";
			}

			// The level and where arguments are not used; only the prefixed message is logged.
			FirebaseCrashlytics.getInstance().log("E/TAG: " + message);
		}
	}
	
	public void firebase_crashlytics_set_string(String key, String value)
	{
		if (did_init)
		{
			Debug.show_debug("------- Firebase Crashlytics Set String ---- " + key + " ---- " + value);
			FirebaseCrashlytics.getInstance().setCustomKey(key, value);
		}
	}
	
	public void firebase_crashlytics_set_real(String key, double value)
	{
		if (did_init)
		{
			Debug.show_debug("------- Firebase Crashlytics Set Real ---- " + key + " ---- " + value);
			FirebaseCrashlytics.getInstance().setCustomKey(key, value);
		}
	}

	public void firebase_crashlytics_set_userid(String userid)
	{
		if (did_init)
		{
			Debug.show_debug("------- Firebase Crashlytics Set Userid -------- " + userid);
			FirebaseCrashlytics.getInstance().setUserId(userid);
		}
	}
	
	/**
	 * The exception is thrown and caught at once so it carries a stack trace from this point
	 * before being recorded; a quit_after above 0.5, such as 1.0, then ends the process.
	 */
	public void firebase_crashlytics_exception_string(String human_message, double quit_after)
	{
		if (did_init)
		{
			try {
				throw (new UserException(human_message));
			} catch (UserException e) {
				firebase_crashlytics_exception(e);
				if (quit_after > 0.5)
				{
					System.exit(1);
				}
			}
		}
	}

	public void firebase_crashlytics_exception_http(String human_message, double quit_after)
	{
		if (did_init)
		{
			try {
				throw (new HTTPException(human_message));
			} catch (HTTPException e) {
				firebase_crashlytics_exception(e);
				if (quit_after > 0.5)
				{
					System.exit(1);
				}
			}
		}
	}

	public void firebase_crashlytics_exception_script(String human_message, double quit_after)
	{
		if (did_init)
		{
			try {
				throw (new ScriptException(human_message));
			} catch (ScriptException e) {
				firebase_crashlytics_exception(e);
				if (quit_after > 0.5)
				{
					System.exit(1);
				}
			}
		}
	}
	
	public void firebase_crashlytics_exception(Exception caller)
	{
		if (did_init)
		{
			Debug.show_debug("------- Firebase Crashalytics Exception -------- ");
			// The full stack trace text is captured for the debug output and the offline case
			// below.
			String desc = Log.getStackTraceString(caller);
			Debug.show_debug(desc);

			Exception passException;
			// Offline, the original exception is replaced by a plain Exception whose message is
			// the stack trace text plus "_offline", so the report keeps the original trace only as
			// text.
			if(!Android_Stats_CW.isNetworkAvailable()) {
				desc = desc + "_offline";
				passException = new Exception(desc);
			}
			else{
				passException = caller;
			}

			FirebaseCrashlytics.getInstance().recordException(passException);
		}
	}

	public void firebase_crashlytics_optin(){
		if(did_init)
		{
			// Turns collection on; this class has no call that turns it back off.
			FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
		}
	}

	// This function used for testing Crashlytics with divide by zero
	public void doCrashDivZero()
	{
		Debug.show_debug("------- Firebase Crash Div Zero --------");


		// Integer division by zero throws ArithmeticException, which is recorded before the
		// process exits.
		int test = 1;
		try
		{
			// we force a divide by zero
			int crash_result = test / 0;
		} catch (Exception e) {
			firebase_crashlytics_exception(e);
			System.exit(1);
		}
		
	}
	
	// This function used for testing Crashlytics with Out Of Memory Exception
	public void doCrashMem()
	{
		Debug.show_debug("------- Firebase Crash Mem --------");
		try
		{
			Debug.show_debug("...OOM test started...");
			// Array sizes grow fivefold each pass, 20, 100, 500, 2500 ints and so on, and each
			// array is touched at indexes 2 and 1.
			int alloc_mem_size = 20;
			for (int test_loop=1; test_loop<20; test_loop++)
			{
				Debug.show_debug("Iteration "+ test_loop +" Free Mem: "+Runtime.getRuntime().freeMemory());
				int alocLoop=0;
				int intVal[] = new int[alloc_mem_size];
				for (alocLoop=2; alocLoop>0; --alocLoop)
				{
				    intVal[alocLoop] = 0;
				}
				alloc_mem_size*=5;
				Debug.show_debug("Required Memory for next loop: "+alloc_mem_size);
			}
		}
		catch (OutOfMemoryError e)
		{
			try
			{
				// An OutOfMemoryError is an Error, not an Exception, so it is rewrapped as an
				// IOException to pass to the recording method.
				throw (new IOException("Out Of Memory Error"));
			}
			catch (IOException ee)
			{
				firebase_crashlytics_exception(ee);
				System.exit(1);
			}
		}
	}

	// This function used for testing Crashlytics with Null Reference
	public void doCrashNullReference() {
		Debug.show_debug("------- Firebase Crash NULL Pointer --------");
		
		// Calling a method on this null reference throws NullPointerException, which is recorded
		// before exit.
		Handler nullref_test = null;
		try
		{
			// we force a Null Reference Exception on Handler
			nullref_test.getLooper();
		}
		catch (Exception e) {
			firebase_crashlytics_exception(e);
			System.exit(1);
		}
	}

	// This function used for testing Crashlytics crash function
	public void doCrashCrashalytics() {
		Debug.show_debug("------- Firebase Crashalytics Crash --------");
		try {
			throw new RuntimeException("Test Crash");
		} catch (Exception e) {
			firebase_crashlytics_exception(e);
			System.exit(1);
		}
	}

	/**
	 * Exposes the activity's loop-test flag as 1.0 or 0.0.
	 */
	public double isUseTestLoop() {
		if (RunnerActivity.CurrentActivity.isLoopTest) {
			return 1.0;
		} else {
			return 0.0;
		}
	}

	/**
	 * Returns an empty string when the activity holds no deep link.
	 */
	public String firebase_get_deep_link() {
		Uri deepLink = RunnerActivity.CurrentActivity.getFirebaseDeepLink();
		if(deepLink != null ) {
			return deepLink.toString();
		}

		return "";
	}

	public String firebase_generate_dynamic_link (String UriPrefix, String dynamicLink){

		// Skipped entirely, returning an empty string, when Macros.IS_JIO is set, except on API
		// level 29 (Android 10).
		if(Macros.IS_JIO && Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) {
			return "";
		}

		Debug.show_debug("firebase_generate_dynamic_link UriPrefix: " + UriPrefix);
		Debug.show_debug("firebase_generate_dynamic_link Link: " + dynamicLink);

		// buildDynamicLink assembles the long link from these parts without a network request, so
		// the result is returned directly.
		Uri dynamicLinkUri = FirebaseDynamicLinks.getInstance()
				.createDynamicLink()
				.setLink(Uri.parse(dynamicLink))
				.setDomainUriPrefix(UriPrefix)
				// Open links with this app on Android
				.setAndroidParameters(new DynamicLink.AndroidParameters.Builder().build())
				// Open links with com.example.ios on iOS
				.setIosParameters(new DynamicLink.IosParameters.Builder("com.example.ios").build())
				.buildDynamicLink()
				.getUri();

		Debug.show_debug("firebase_generate_dynamic_link dynamicLinkUri: "+dynamicLinkUri.toString());
		return dynamicLinkUri.toString();
	}

	/**
	 * Clears the stored link so firebase_get_deep_link returns an empty string until a new one
	 * arrives; the return value is always 0.0.
	 */
	public double firebase_reset_deep_link(){
		RunnerActivity.CurrentActivity.resetDeepLink();

		return 0.0;
	}
}
