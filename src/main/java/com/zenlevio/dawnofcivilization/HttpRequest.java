/*
 * Sends one HTTPS request on a background thread and logs the outcome. The constructor starts the
 * task at once with the URL, method, a JSON header string and the body. doInBackground copies
 * these into fields, turns each header key into a request property, writes the body for POST or
 * PUT, and stores the body of a 200 response in server_response. onPostExecute then logs those
 * fields on the UI thread. The task's result is always null, so the outcome is seen only through
 * the fields and the debug log, and every failure is logged and swallowed.
 */
package com.zenlevio.dawnofcivilization;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends AsyncTask<String,String,String> {

    private String url = "";
    private String data = "";
    private String method = "POST";
    private String header = "";
    private String server_response = "";

    /**
     * Calling execute here means each instance runs exactly once, as soon as it is built, because
     * AsyncTask refuses a second execute on the same object.
     */
    public HttpRequest(String _url, String _method,String _header, String _data ){

        execute(_url,_method,_header,_data);
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }
    @Override
    protected String doInBackground(String... strings) {
        // Expects at least four strings in the order url, method, header, data; these reads sit
        // outside the try below.
        url = strings[0];
        method = strings[1];
        header = strings[2];
        data = strings[3];
        try {
            URL url_u = new URL(url);
            // Only https URLs give an HttpsURLConnection, so other schemes fail the cast and end
            // in the outer catch.
            HttpsURLConnection urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url_u.openConnection());
            urlConnection.setRequestMethod(method);

            // The header is a JSON object whose keys and values become request properties
            try {
                // A header string that is not valid JSON only logs, and the request still goes out
                // without extra properties.
                JSONObject jsonObject = new JSONObject(header);
                // iterate wraps the keys iterator so the for-each loop can walk it.
                for (String str : iterate(jsonObject.keys())) {
                    String strVal = jsonObject.getString(str);
                    urlConnection.setRequestProperty(str,strVal);
                }
            } catch (JSONException e) {
                Debug.show_debug("Android HttpRequest JSONException e"+e.toString());
            }

            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            // Only POST and PUT carry a body, which is written even when empty; opening the
            // output stream already connects, so connect() below adds nothing for them.
            boolean sendsBody = method.equals("POST") || method.equals("PUT");
            urlConnection.setDoOutput(sendsBody);

            if (sendsBody) {
                OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(data);
                writer.flush();
                writer.close();
                os.close();
            }

            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();

            Debug.show_debug("Android HttpRequest responseCode: " + responseCode);

            // Only status 200 reads the body; any other code, 201 or 204 included, leaves
            // server_response empty.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                server_response = readStream(urlConnection.getInputStream());
                Debug.show_debug("Android HttpRequest server_response: " + server_response);
            }
        } catch(Exception e) {
            Debug.show_debug("HttpRequest Exception e: "+e.toString());
        }
        return null;
    }

    /**
     * Joins lines with their line breaks dropped, so a body of "a\nb" comes back as "ab"; an
     * IOException mid-read returns what was read so far.
     */
    private String readStream(InputStream is) {
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            String line = "";
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer.toString();
    }
    @Override
    protected void onPostExecute(String s) {
        String msg = "Ext HttpRequest to url: "+url + " with header: "+header+ " And data: "+data+ "finished executed";
        Debug.show_debug(msg);
        Debug.show_debug("Android HttpRequest server_response: " + server_response);
    }



    /**
     * The Iterable hands back the same iterator on every call, so it can be walked only once.
     */
    private <T> Iterable<T> iterate(final Iterator<T> i) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return i;
            }
        };
    }
}
