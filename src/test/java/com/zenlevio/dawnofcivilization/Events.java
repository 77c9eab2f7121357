/*
 * Reads async events back from the log: each event is a line under the RunnerJNILib tag made of
 * async, the event code and the map as JSON. Reading and clearing first idle the main looper, so
 * work already posted has logged by then.
 */
package com.zenlevio.dawnofcivilization;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Reads the async events that the RunnerJNILib stand-in logs: "async <event> <map as JSON>". */
public class Events {

    public static void clear() {
        // Idling first makes posted work log before the clear rather than leak into the next read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLog.clear();
    }

    public static List<JSONObject> all(int event) {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> maps = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RunnerJNILib")) {
            // The trailing space keeps a request for code 7 from matching lines for code 70.
            String prefix = "async " + event + " ";
            if (!item.msg.startsWith(prefix)) continue;
            try {
                maps.add(new JSONObject(item.msg.substring(prefix.length())));
            } catch (JSONException e) {
                // A map that does not parse fails the test with the raw line as its message.
                throw new AssertionError(item.msg, e);
            }
        }
        return maps;
    }

    public static JSONObject last(int event) {
        List<JSONObject> maps = all(event);
        if (maps.isEmpty()) throw new AssertionError("no async event " + event);
        // The latest match in log order, which is the event sent last.
        return maps.get(maps.size() - 1);
    }
}
