/*
 * Fills SQLite tables from a main JSON, taken either from a file or from text passed in. A second
 * JSON describes the tables: each key is a table name mapped to a spec with fields such as
 * column_names and object_name. The constructor parses both JSONs and starts the AsyncTask.
 * onPreExecute creates the SQLiteCW helper, doInBackground hands each table to a filler chosen by
 * name, and onPostExecute posts a JsonToTable_callback event with the result. A JSONException in
 * any filler sets fillFailed, so the result is reported as failed, but the remaining tables are
 * still filled.
 */
package com.zenlevio.dawnofcivilization;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.yoyogames.runner.RunnerJNILib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requires SQLiteCW instance
 * Fills the tables described by the tables json with data from a json file or json content
 * and reports the result as an async event.
 */

public class JsonToTable extends AsyncTask<String, String, String> {

    /**
     * Event code used when posting the result to the runner.
     */
    private static final int EVENT_OTHER_SOCIAL = 70;
    private String sourcePath;
    /**
     * Sent as json_name in the result event. loadJsonFile sets it to the cleaned path, which may
     * later gain the files-directory prefix. fillLocalizationTable sets it to the table name. If
     * JSON text was given and there is no Localization table, it stays null.
     */
    private String jsonName;
    private JSONObject main_json;
    private JSONObject tables_data;
    private SQLiteCW SQLHelper = null;
    /**
     * Becomes true only at the end of doInBackground, and only if no filler failed.
     */
    private boolean parsingSuccess = false;
    private boolean fillFailed = false;


    /**
     * With skipCheck true, jsonSource is a filename and is read through loadJsonFile; with false,
     * it is the JSON text itself. If the file cannot be found, loadJsonFile returns an empty
     * string, new JSONObject throws, and the catch reports the failure.
     */
    public JsonToTable(String tablesJson, String jsonSource, boolean skipCheck){
        try {
            tables_data = new JSONObject(tablesJson);
            //check is jsonSource filename or Json Content
            if (skipCheck){
                sourcePath = jsonSource;
                //load json String from file
                main_json = new JSONObject(loadJsonFile(sourcePath));

            } else {
                main_json = new JSONObject(jsonSource);

            }
            // Called last, after main_json and tables_data are set, because the background work
            // reads both.
            execute();

        } catch (JSONException e) {
            // The task never starts in this case; onPostExecute runs on the caller's thread with
            // parsingSuccess still false.
            Debug.show_debug("JsonToTable ERROR tables_data " + e);
            // Nothing to run: report parsing_failed at once.
            onPostExecute(null);
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The helper is created here so that it exists before doInBackground runs any insert.
        SQLHelper  = new SQLiteCW();
        Debug.show_debug("JsonToTable parsing " + sourcePath);
    }

    @Override
    protected String doInBackground(String... args) {
        try {
            // Each top-level key of the tables JSON is one table name, and its value must be a
            // JSON object.
            for(String tableName: iterate(tables_data.keys())){
                fillTableByName(tableName, tables_data.getJSONObject(tableName));
            }
            parsingSuccess = !fillFailed;

        }catch (JSONException e) {
            Debug.show_debug("JsonToTable doInBackground exception: " + e.toString());
        }
        return null;

    }

    @Override
    protected void onPostExecute(String strFromDoInBg) {
        // Runs on the main thread after doInBackground, or directly from the constructor on a
        // parse error.
        Debug.show_debug("JsonToTable parsing file " + sourcePath + " finished, parsingSuccess: " + parsingSuccess);
        int map = RunnerJNILib.jCreateDsMap(null, null, null);
        RunnerJNILib.dsMapAddString(map, "type", "JsonToTable_callback");
        RunnerJNILib.dsMapAddString(map,"json_name", jsonName);
        RunnerJNILib.dsMapAddString(map,"result", (parsingSuccess) ? "parsing_success" : "parsing_failed");
        RunnerJNILib.CreateAsynEventWithDSMap(map, EVENT_OTHER_SOCIAL);
    }


    /**
     * Determine how to fill the table
     */
    private void fillTableByName(String tableName, JSONObject tableJson){

        // An unknown name is only logged and does not make the parse fail.
        switch (tableName){

            case "Learning_Unit":
            case "Question":
            case "Post_Test_Question":
                fillTableWithJsonArray(tableJson, tableName);
                break;

            case "Minigames":
            case "Diff_Level_Conversion":
                fillDiffOrMinigameTable(tableJson, tableName);
                break;

            case "Localization":
            case "Localization_Setting":
                fillLocalizationTable(tableJson, tableName);
                break;

            case "Module":
            case "Subject":
                fillSubjectOrModuleTable(tableJson, tableName);
                break;

            default:
                Debug.show_debug("JsonToTable fillTableByName unrecognize table name: " + tableName);
        }
    }

    /**
     * main_json[object_name] must be an array of objects. Each element becomes one row, with
     * values taken in column_names order and quoted as SQL strings. Rows are sent in batches of up
     * to 10: for example, 23 elements give inserts of 10, 10 and 3 rows, and an empty array gives
     * no insert.
     */
    private void fillTableWithJsonArray(JSONObject tableJson, String tableName){
        try {
            String objectName = tableJson.getString("object_name");
            JSONArray json_array = main_json.getJSONArray(objectName);
            String columnNames = tableJson.getString("column_names");
            // The limit of -1 keeps trailing empty names, so "a,b," gives three items, and looking
            // up "" throws.
            String [] columnList = columnNames.split(",", -1);
            String insertHeader = "INSERT INTO " + tableName + " (" + columnNames + ") VALUES \n";
            String insertValues = "";
            Debug.show_debug("JsonToTable array_length: " + json_array.length());
            int i = 0;
            int count = 0;

            for(i = 0; i < json_array.length(); i++) {
                JSONObject object = json_array.getJSONObject(i);

                String val = "", tmpValue = "";
                for (int k = 0; k < columnList.length; k++) {
                    String item = columnList[k];
                    //custom columns
                    if (objectName.equalsIgnoreCase("units") && item.equalsIgnoreCase("excluded_minigame_ids")) {
                        item = "excluded_minigames";
                    }

                    // For questions, a non-empty Image_Location gets the spec's image_path as a
                    // prefix. The object is written back so that getString below serializes the
                    // updated question_data.
                    if (objectName.equalsIgnoreCase("questions") && item.equalsIgnoreCase("question_data")) {
                        JSONObject question_data = object.getJSONObject(item);

                        String image_locations = question_data.optString("Image_Location");

                        if(image_locations != null && !image_locations.equalsIgnoreCase("")){
                            question_data.put("Image_Location", tableJson.getString("image_path") + image_locations);
                            object.put(item, question_data);
                        }

                    }

                    //remove brackets [], but skip question data and question
                    tmpValue = object.getString(item);

                    // Removes every [ and ] from the value, so "[1,2]" becomes "1,2".
                    // question_data and question keep their brackets because they are stored as
                    // JSON text.
                    if(!item.equalsIgnoreCase("question_data") && !item.equalsIgnoreCase("question"))
                        tmpValue = tmpValue.replaceAll("\\[", "").replaceAll("\\]","");
                    //                              escape character
                    tmpValue = tmpValue.replace("'", "''");
                    //custom is_sample
                    if(tableName.equalsIgnoreCase("Post_Test_Question") && item.equalsIgnoreCase("is_sample") ){
                        // is_sample is stored as 1 for "true" (any case) and 0 for anything else.
                        tmpValue = tmpValue.equalsIgnoreCase("true") ? "1" : "0";
                    }

                    // Builds the row as 'v1','v2',... with single quotes doubled, so O'Neil
                    // becomes 'O''Neil'.
                    val = (val == "") ? "'" + tmpValue + "'" : val + ",'" + tmpValue + "'";
                }

                // Rows are joined with ",\n" to form a multi-row VALUES list.
                insertValues = (insertValues == "") ? "(" + val + ")" : insertValues + ",\n(" + val + ")";

                count += 1;
                //Insert each 10 items
                if (count >= 10 || i == json_array.length() - 1) {
                    // Sends the batch when it holds 10 rows or when the last array element has
                    // been added.
                    String SQLQuery = insertHeader + insertValues;
                    // The result string is only logged; a failed SQL statement does not set
                    // fillFailed.
                    String SQLExecuteRes = SQLHelper.SQLiteExecuteSQL(SQLQuery);
                    Debug.show_debug("JsonToTable fill " + tableName + " res: " + SQLExecuteRes);
                    count = 0;
                    insertValues = "";
                }

            }

        } catch (JSONException e) {
            // Batches already inserted stay in the table; the rows still pending in the current
            // batch are lost.
            Debug.show_debug("JsonToTable fillUnitOrQuestionTable exception e: " +e.toString());
            // A missing column or object fails the whole parse; the other tables are still filled
            fillFailed = true;
        }
    }

    /**
     * Every top-level key of main_json becomes one row (lang_id, key, value), so the insert always
     * carries three values, and column_names must name three columns. For example, lang_id "en"
     * and {"hello":"Hi"} give ('en','hello','Hi').
     */
    private void fillLocalizationTable(JSONObject tableJson, String tableName){
        try {
            jsonName = tableName;
            String langID = tableJson.getString("lang_id");
            String columnNames = tableJson.getString("column_names");
            String [] columnList = columnNames.split(",", -1);
            String insertHeader = "INSERT INTO " + tableName + " (" + columnNames + ") VALUES \n";

            String insertValues = "";
            int count = 0;
            //every key of the json is one localization entry
            Iterator<String> keys = main_json.keys();

            for(String key: iterate(keys)) {
                String val = "'" + langID.replace("'", "''") + "'" + "," + "'" + key.replace("'", "''") + "'" + "," + "'" + main_json.getString(key).replace("'", "''") + "'";
                insertValues = (insertValues.equalsIgnoreCase("")) ? "(" + val + ")" : insertValues + ",\n(" + val + ")";
                // The flush test below uses the shared iterator's hasNext, so the last partial
                // batch is sent when the keys run out.
                count += 1;
                //Insert every 10 records to limit length of insert query
                if (count >= 10 || !keys.hasNext()) {
                    // Sends the batch when it holds 10 rows or no keys remain.
                    String insertQuery = insertHeader + insertValues;
                    String SQLExecuteRes = SQLHelper.SQLiteExecuteSQL(insertQuery);
                    Debug.show_debug("JsonToTable fill " + tableName + " res: " + SQLExecuteRes);
                    count = 0;
                    insertValues = "";
                }
            }

        } catch (JSONException e) {
            Debug.show_debug("JsonToTable fillLocalizationTable exception " +e.toString());
            // A missing column or object fails the whole parse; the other tables are still filled
            fillFailed = true;
        }
    }


    /**
     * main_json[object_name] must be an object whose values are objects. Each inner object becomes
     * one row, with brackets removed from every column value and quotes doubled. Rows are batched
     * by 10 as in the other fillers.
     */
    private void fillDiffOrMinigameTable(JSONObject tableJson, String tableName){
        try {
            String objectName = tableJson.getString("object_name");
            JSONObject jsonObject = main_json.getJSONObject(objectName);
            String columnNames = tableJson.getString("column_names");
            String [] columnList = columnNames.split(",", -1);

            String insertHeader = "INSERT INTO " + tableName + " (" + columnNames + ") VALUES \n";

            String insertValues = "";
            int count = 0;
            Iterator<String> keys = jsonObject.keys();
            for(String key: iterate(keys)) {
                JSONObject object = jsonObject.getJSONObject(key);
                String val = "", tmpValue = "";
                for (int k = 0; k < columnList.length; k++) {
                    String item = columnList[k];
                    //remove brackets [] and escape single quotes
                    tmpValue = object.getString(item).replaceAll("\\[", "").replaceAll("\\]","").replace("'", "''");

                    val = (val == "") ? "'" + tmpValue + "'" : val + ",'" + tmpValue + "'";
                }//columnList Loop

                insertValues = (insertValues == "") ? "(" + val + ")" : insertValues + ",\n(" + val + ")";

                count += 1;
                //Insert each 10 items
                if (count >= 10  || !keys.hasNext()) {
                    // Sends the batch when it holds 10 rows or no keys remain.
                    String SQLQuery = insertHeader + insertValues;
                    String SQLExecuteRes = SQLHelper.SQLiteExecuteSQL(SQLQuery);
                    Debug.show_debug("JsonToTable fill " + tableName + " res: " + SQLExecuteRes);
                    count = 0;
                    insertValues = "";
                }//itemCount loop
                

            }//json keys loop

        } catch (JSONException e) {
            Debug.show_debug("JsonToTable fillDiffLevelConversionTable exception " +e.toString());
            // A missing column or object fails the whole parse; the other tables are still filled
            fillFailed = true;
        }
    }

    /**
     * Inserts exactly one row built from main_json[object_name]. For configs, the module_version
     * column is read from the key "version".
     */
    private void fillSubjectOrModuleTable(JSONObject tableJson, String tableName){
        try {
            String objectName = tableJson.getString("object_name");
            JSONObject jsonObject = main_json.getJSONObject(objectName);
            String columnNames = tableJson.getString("column_names");
            String[] columnList = columnNames.split(",", -1);

            String insertHeader = "INSERT INTO " + tableName;

            String insertValues = "";
            int i = 0;
            String val = "", tmpValue = "";
            for (i = 0; i < columnList.length; i++) {
                String item = columnList[i];
                //custom columns
                if (objectName.equalsIgnoreCase("configs") && item.equalsIgnoreCase("module_version"))
                    item = "version";

                tmpValue = jsonObject.getString(item).replace("'", "''");
                val = (val == "") ? "'" + tmpValue + "'" : val + ",'" + tmpValue + "'";
            }
            // Yields, for example, INSERT INTO Module(a,b) VALUES ('x','y'); the missing space
            // before "(" is still valid SQL.
            insertValues = "(" + columnNames + ") VALUES (" + val + ")";

            String SQLQuery = insertHeader + insertValues;

            String SQLExecuteRes = SQLHelper.SQLiteExecuteSQL(SQLQuery);
            Debug.show_debug("JsonToTable fillSubjectOrModuleTable res: " + SQLExecuteRes);
        } catch (JSONException e) {
            Debug.show_debug("JsonToTable fillSubjectOrModuleTable exception " +e.toString());
            // A missing column or object fails the whole parse; the other tables are still filled
            fillFailed = true;
        }

    }


    /**
     * Tries each source in turn. A name containing "/" is read as a file path; otherwise it is
     * read with openFileInput. On IOException it tries the assets, then the app files directory
     * plus the name. Each read takes available() bytes in one call and decodes them with the
     * default charset. An empty string is returned if all sources fail.
     */
    private String loadJsonFile(String filename) {
        String json_str = new String();
        AssetManager assetM = RunnerActivity.CurrentActivity.getAssets();
        Context context = RunnerActivity.CurrentActivity.getApplicationContext();

        try {
            //check filename if has Slashes, parse and handle
            jsonName = cleanFilename(sourcePath);

            InputStream is;

            if (jsonName.contains("/")){
                context.getDir("", Context.MODE_PRIVATE);
                File loc = new File(jsonName);
                Debug.show_debug("JsonToTable filename contain path, use FileInputStream");
                is = new FileInputStream(loc);
            }
            else{
                Debug.show_debug("JsonToTable filename only, use openFileInput");
                is = context.openFileInput(jsonName);
            }

            if (is != null) {
                int size = is.available();

                byte[] buffer = new byte[size];
                is.read(buffer);
                json_str = new String(buffer);

                is.close(); //Makes sure you close the InputStream once you are done
            }

            //throw the exception above if inputstream (is)  not found in context.
        } catch (IOException e) {

            //check in assets if json exists
            Debug.show_debug("JsonToTable not found in Application Context " + e.toString());
            try {
                Debug.show_debug("JsonToTable getStringFromFile TRY assetM.open " + jsonName);
                // The cleaned name, slashes included, is used as the asset path.
                InputStream in_s = assetM.open(jsonName);

                int size = in_s.available();

                byte[] buffer = new byte[size];
                in_s.read(buffer);
                json_str = new String(buffer);

                in_s.close(); //Makes sure you close the InputStream once you are done
            } catch (IOException e1) {
                Debug.show_debug("JsonToTable File not found in Asset Package " + e1.toString());

                //check in getFilesDir AppPackage  if file found
                try {
                    // jsonName now holds the full path, and that path is what the result event
                    // reports, even if this read fails too.
                    jsonName = context.getFilesDir() + "/" + jsonName;
                    Debug.show_debug("JsonToTable getStringFromFile try context files directory: " + jsonName);
                    InputStream is;

                    File baseDirectory = new File(jsonName);

                    is = new FileInputStream(baseDirectory);

                    int size = is.available();

                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    json_str = new String(buffer);

                    is.close(); //Makes sure you close the InputStream once you are done
                } catch (IOException e2) {
                    Debug.show_debug("JsonToTable File not found anywhere " + e2.toString());
                }
            }
        }
        return json_str;
    }

    private String cleanFilename(String sourcePath){
        String filename = sourcePath;

        if (filename.contains("\\")) {
            filename = filename.replace('\\', '/');
            Debug.show_debug("JsonToTable Replacing escape character // to /, filename now: " + filename);

        }

        return filename;
    }

    /**
     * Wraps an iterator as a single-use Iterable for for-each loops. Because the callers keep the
     * same iterator, they can call hasNext to detect the last batch.
     */
    private <T> Iterable<T> iterate(final Iterator<T> i) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() { return i; }
        };
    }


}
