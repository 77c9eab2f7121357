package com.zenlevio.dawnofcivilization;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: does the engine's part under Robolectric. It starts the launcher activity as Android
 * does, then reads a calls file, one call a line: Class.method arg arg ... (text in double quotes,
 * numbers bare). Each call goes to that class's instance in RunnerActivity.mExtension, or to its
 * static method, found by name and number of arguments; the async events that it causes and its
 * answer are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final Pattern ARG = Pattern.compile("\"([^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+)\"|(\\S+)");
    private static PausedExecutorService background;

    public static void main(String[] args) {
        System.setProperty("start.calls", args[0]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // The device's media decoder: every video source is a clip of 10 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        launch();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("start.calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            Object answer;
            try {
                answer = call(line);
            } catch (Exception e) {
                answer = "threw " + (e.getCause() != null ? e.getCause() : e);
            }
            System.out.println("> " + line + "\n= " + answer);
        }
    }

    /** Starts the launcher: created, started, resumed and focused. */
    public static ActivityController<RunnerExtensionActivity> launch() {
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<RunnerExtensionActivity> game = Robolectric.buildActivity(RunnerExtensionActivity.class).setup();
        game.windowFocusChanged(true);
        settle();
        return game;
    }

    /** Calls "Class.method arg ..." as the engine does, then lets the work that it started finish. */
    public static Object call(String line) throws Exception {
        List<String> args = new ArrayList<>();
        Matcher m = ARG.matcher(line.substring(line.indexOf(' ') < 0 ? line.length() : line.indexOf(' ')));
        while (m.find()) args.add(m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2));
        String name = line.split("\\s")[0];
        String className = name.substring(0, name.lastIndexOf('.'));
        String methodName = name.substring(name.lastIndexOf('.') + 1);

        Object found = null;
        for (Object extension : RunnerActivity.mExtension) {
            if (extension.getClass().getSimpleName().equals(className)) found = extension;
        }
        final Object target = found;
        Class<?> type = target != null ? target.getClass() : Class.forName(Start.class.getPackage().getName() + "." + className);
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.size()) continue;
            if (target == null && !Modifier.isStatic(method.getModifiers())) continue;
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                Class<?> p = method.getParameterTypes()[i];
                String a = args.get(i);
                values[i] = p == double.class ? (Object) Double.parseDouble(a)
                        : p == int.class ? (Object) (int) Double.parseDouble(a)
                        : p == boolean.class ? (Object) (a.equals("true") || a.equals("1")) : a;
            }
            // The engine calls from its own thread, while Android's main thread runs what is posted.
            FutureTask<Object> engineCall = new FutureTask<>(() -> method.invoke(target, values));
            new Thread(engineCall, "engine").start();
            while (!engineCall.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(1);
            }
            settle();
            try {
                return engineCall.get();
            } catch (ExecutionException e) {
                throw (Exception) e.getCause();
            }
        }
        throw new NoSuchMethodException(name + " with " + args.size() + " arguments");
    }

    /** Runs the main looper and the background tasks until neither has work left. */
    public static void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }
}
