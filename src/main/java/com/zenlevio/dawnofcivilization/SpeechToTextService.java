/*
 * Runs speech recognition from a started service. onCreate stores the instance in a static field,
 * loads STTConfig.getTheConfig(), sets up an STTListener, starts a foreground-priority
 * HandlerThread and creates the SpeechRecognizer. Each onStartCommand posts a message to that
 * thread, and its handler posts a Runnable to the main looper. That Runnable builds the recognizer
 * intent from the config and starts listening, since SpeechRecognizer must be driven from the main
 * thread. onDestroy stops and destroys the recognizer, reports a timeout error to the listener
 * when a force close was requested, and quits the thread.
 */
package com.zenlevio.dawnofcivilization;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

public class SpeechToTextService extends Service {
    private boolean is_done = false;
    private final IBinder mBinder = new SpeechToTextService.LocalBinder();
    /**
     * Set in onCreate and used as the Context passed to createSpeechRecognizer.
     */
    private static SpeechToTextService theContext;
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    private STTListener stt_listener = null;
    private static STTConfig conf;
    /**
     * Guards startListening. Within this class only onDestroy clears it, so later start commands
     * on the same instance do not start listening again.
     */
    private boolean isListening = false;
    private static CWFirebase firebase;

    /**
     * Static, so it outlives any single instance. onDestroy nulls it and it is recreated lazily.
     */
    private static SpeechRecognizer sr = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Debug.show_debug("------- STT TEXT TO SPEECH SERVICE ONSTARTCOMMAND --------");
        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);

        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            Debug.show_debug("STT ------- CALL SPEECH SERVICE onHandleIntent --------");

            // Hops from the HandlerThread back to the main looper, where the recognizer is created
            // and started.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {

                    if (sr == null) {
                        InitSpeechRecognizer();
                    }

                    Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    try{
                        if (conf == null){
                            conf = new STTConfig();
                            conf = STTConfig.getTheConfig();
                        }
                        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                                conf.getLanguagePref());
                        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                conf.getLanguageModel());
                    }catch (NullPointerException e){
                        Debug.show_debug(" STT config might be null, try to reinvoke it");
                        firebase.firebase_crashlytics_exception(e);
                    }
                    i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "com.zenlevio.dawnofcivilization");
                    i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, conf.getMaxResults());
                    i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, conf.getPartialResults());
                    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, conf.getLanguagePref());
                    i.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE , conf.getOnlyPreferedLang());
                    // Complete silence is always sent. Minimum length and possibly-complete
                    // silence are added only when isUseDefault is false.
                    i.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", conf.getCompleteSilenceMills());
                    if(conf.isUseDefault() != true) {
                        Debug.show_debug("STT ------- USING CUSTOM INPUT TIMINGS --------");
                        i.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", conf.getMinimumLengthMills());
                        i.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", conf.getPossiblyCompleteSilenceMills());
                    }

                    if(!isListening) {
                        sr.startListening(i);
                        Debug.show_debug("STT ------- START LISTENING --------");
                        isListening = true;
                    }
                    Debug.show_debug("STT ------- START GATHER SPEECH SERVICE INPUT --------");
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    public static SpeechToTextService getTheContext() {
        return theContext;
    }

    public void killActivity() {
        is_done = true;
        stopSelf();
    }

    public class LocalBinder extends Binder {
        SpeechToTextService getService() {
            // Return this service instance so clients can call public methods
            return SpeechToTextService.this;
        }
    }

    public void InitSpeechRecognizer() {
        if (sr == null) {
            Debug.show_debug("------- STT Create SERVICE SpeechRecognizer --------");
            // The listener is attached at creation, before any startListening call, so every
            // session reports to stt_listener.
            sr = SpeechRecognizer.createSpeechRecognizer(getTheContext());
            sr.setRecognitionListener(stt_listener);
        }
    }

    @Override
    public void onCreate() {

            Debug.show_debug("------- STT CALL SPEECH SERVICE CREATE --------");
            firebase = CWFirebase.getFirebase();
            if (firebase == null){
                firebase = new CWFirebase();
            }

        theContext = this;
        conf = STTConfig.getTheConfig();
        stt_listener = new STTListener();
        stt_listener.setup(getTheContext(), true);

        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_FOREGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        // Creates the recognizer up front; the handler's null check covers the case where it has
        // since been nulled.
        InitSpeechRecognizer();

    }

    @Override
    public void onDestroy() {
        Debug.show_debug("------- STT CALL SPEECH SERVICE DESTROY --------");
        if (sr != null) {
            // stopListening and cancel run only if a session was started. destroy is always
            // attempted, and any exception it throws is logged and ignored.
            if(isListening) {
                sr.stopListening();
                isListening = false;
                sr.cancel();
            }

                try {
                    sr.destroy();
                } catch (java.lang.Exception e) {
                    Debug.show_debug("STT SpeechRecognizer trying destroy unregistered SpeechRecognizer service");
                }

            sr = null;
        }

        // The force-close flag is raised by SpeechToText_Stop. The listener then gets
        // ERROR_SPEECH_TIMEOUT (6) as if the session had timed out, and the flag is cleared so the
        // next destroy does not repeat it.
        if(conf != null && conf.getForceCloseStatus()){
            if(stt_listener != null) {
                stt_listener.onError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
                Debug.show_debug("STT force call STT_listener onError(6)");
            }
            conf.setForceCloseStatus(false);
        }



        if (mServiceHandler != null){
            Debug.show_debug("STT Service onDestroy stopping service Handler");
            stopSelf(mServiceHandler.obtainMessage().arg1);
            // Quitting the looper ends the HandlerThread started in onCreate.
            mServiceLooper.quit();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach this instance through LocalBinder.getService.
        return mBinder;
    }

}
