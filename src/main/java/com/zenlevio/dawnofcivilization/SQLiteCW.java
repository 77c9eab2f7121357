package com.zenlevio.dawnofcivilization;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.yoyogames.runner.RunnerJNILib;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQLiteCW extends RunnerSocial {

    private static int EVENT_OTHER_SYSTEM = 75;

    /**
     * Static fields are set when the class loads, so RunnerActivity.CurrentActivity must already
     * be set by then.
     */
    private static Activity activity = RunnerActivity.CurrentActivity;
    private static String TAG = "yoyo";
    private static String documentPath = (activity.getApplicationContext().getFilesDir()+"/");
    private static SQLiteDatabase db;
    private Cursor m_currentCursor = null;
    private String m_currentTable = "";

    // Value of the "type" key in every async event sent to GM
    private static String ASYNC_TYPE = "sqlite_async_callback";
    /**
     * Rows per page for parseToJson, and the divisor for the page number it reports.
     */
    private static int DISPLAYS_PER_PAGE = 100;


    // Returns a JSON text with the return status and a message
    public String SQLiteOpenDB(String dbName){

        //check if database name has an extension
        if (dbName.indexOf(".") != -1){
            // Everything from the first dot on is removed, e.g. "save.db" gives "save" and
            // "save.v2.db" also gives "save".
            dbName = dbName.replace(dbName.substring(dbName.indexOf("."), dbName.length() ), "");
        }

        String IDEReturn = "FAILED";
        String failure_reason = "";

        // Fall back to the app files directory when no document path is set
        if(documentPath == null || documentPath == "")
            documentPath = (activity.getApplicationContext().getFilesDir()+"/");


        String databasePath = (documentPath+dbName);
        ShowDebug("SQLiteOpenDB: "+databasePath);

        DBHelper dbHelper = DBHelper.getInstance(activity.getApplicationContext(), databasePath);
        failure_reason = "Database success opened or created at: "+(documentPath+dbName);


        // db is static and shared by all instances. A second open keeps the earlier database and
        // still returns SUCCESS, with only the text telling the cases apart.
        if(db == null)
            db = dbHelper.getWritableDatabase();
        else
            failure_reason = "SQLiteOpenDB error, current database is still open";

        if(db == null){
            IDEReturn = "FAILED";
            failure_reason = "SQLiteOpenDB error, can't open database";
        }
        else
            IDEReturn = "SUCCESS";

        ShowDebug(failure_reason);

        return jsonBuilder(IDEReturn, failure_reason, null);

    }

    public String SQLiteCloseDB(){
        ShowDebug("SQLiteCloseDB");
        String IDEReturn = "";
        String failure_reason = "";

        if(isDatabaseExists()){
            if(isTableOpened()){
                m_currentCursor.close();
                m_currentCursor = null;
            }
            db.close();
            db = null;
            DBHelper.closeInstance();
            IDEReturn = "SUCCESS";
            failure_reason = "Current opened database closed successfully";
        }else{
            IDEReturn = "FAILED";
            failure_reason = "SQLiteCloseDB ERROR, Null database";
        }

        ShowDebug(failure_reason);
        return jsonBuilder(IDEReturn, failure_reason, null);
    }

    // Open a cursor from a query and move it to the first item
    public String SQLiteQueryOpen(String sql, String tableName){

        ShowDebug("SQLiteQueryOpen: "+sql);

        String IDEReturn = "";
        String failure_reason = "";
        // Remembered so the column getters can query this table again by name.
        m_currentTable = tableName;

        if(isDatabaseExists()) {
            try{
                Cursor nCursor = db.rawQuery(sql, null);
                m_currentCursor = nCursor;
                // An empty result still returns SUCCESS; only the text tells the caller there is
                // no first row.
                if(!m_currentCursor.moveToFirst()) {
                    failure_reason = "SQLiteQueryOpen opened table is empty";
                    ShowDebug("SQLiteQueryOpen opened table is empty");
                }
                IDEReturn = "SUCCESS";
            } catch (SQLException ex) {
                failure_reason = "SQLiteExecuteSQL SQLException e: "+ex;
                ShowDebug(failure_reason);
                IDEReturn = "ERROR";
            }
        }else{
            failure_reason = "SQLiteExecuteSQL Error, Null database";
            ShowDebug(failure_reason);
            IDEReturn = "FAILED";
        }

        return jsonBuilder(IDEReturn, failure_reason, null);
    }

    // Set the current Opened table cursor move to the next cursor entry
    public String SQLiteQueryGetNext(){
        // Check if there's actually table opened
        ShowDebug("SQLiteQueryGetNext");
        String IDEReturn = "";
        String failure_reason = "";

        if(isTableOpened()) {
            if(m_currentCursor.moveToNext()){
                IDEReturn = "SUCCESS";
                failure_reason = "SQLiteQueryGetNext current cursor moved to the next entry";
            }else{
                // Reaching the end also reports SUCCESS; callers must read the text to tell it
                // apart from a successful move.
                IDEReturn = "SUCCESS";
                failure_reason = "SQLiteQueryGetNext FAILED, current cursor reach the end of the opened table";
                ShowDebug("SQLiteQueryGetNext FAILED, current cursor reach the end of the opened table");
            }
        }else{
            IDEReturn = "FAILED";
            failure_reason = "SQLiteQueryGetNext FAILED, no table opened";
            ShowDebug("SQLiteQueryGetNext FAILED, no table opened");
        }

        return jsonBuilder(IDEReturn, failure_reason, null);
    }

    // Return a cursor over one column of a table, or null when the query fails
    private Cursor queryGetColumnData(SQLiteDatabase requestDatabase, String requestTable, String requestColum){

        // Stays null when the query throws, so callers receive null instead of a cursor.
        Cursor tempCursor = null;

        try{
            tempCursor = requestDatabase.rawQuery("SELECT "+requestColum+" FROM "+requestTable, null);
        }catch (SQLException ex){
            ShowDebug("QueryGetColumnData FAILED SQLException e: "+ex);
        }

        return tempCursor;

    }

    // Return a json data directly and return as a Map event
    public String SQLiteQueryGetDataAsync(String dataKey2Retrieve){
        String IDEReturn = "";
        String call_id = "";

        if(isTableOpened()){
            if(m_currentCursor.getColumnIndex(dataKey2Retrieve)!=-1) {
                call_id = generateUniqueCallId();
                Cursor columnCursor = queryGetColumnData(db, m_currentTable, dataKey2Retrieve);
                // The column is checked against the current cursor, which is then replaced by a
                // single-column cursor over the whole of m_currentTable. Later column checks see
                // only that one column. Without such a cursor (a column that the table lacks, such
                // as an alias) no event follows and the current cursor is kept.
                if(columnCursor != null){
                    m_currentCursor = columnCursor;
                    getJsonDataTypeAsync(call_id, columnCursor);
                    ShowDebug("SQLiteQueryGetDataAsync call_id: "+call_id);
                    IDEReturn = "SUCCESS";
                }else
                    IDEReturn = "ERROR";
            }else{
                ShowDebug("SQLiteQueryGetDataAsync FAILED, column with name: "+dataKey2Retrieve+", doesn't exist in current opened table, table_name: "+m_currentTable);
                IDEReturn = "FAILED";
            }
        }else{
            ShowDebug("SQLiteQueryGetDataAsync FAILED, no table opened");
        }
        // With no table opened the "return" field is left empty rather than FAILED.
        return jsonBuilder(IDEReturn, call_id, null);
    }

    // Return json data directly from identifier, e.g SQLiteQueryGetData("player_name");
    public String SQLiteQueryGetData(String dataKey2Retrieve){

        ShowDebug("SQLiteQueryGetData: "+dataKey2Retrieve);
        String result = "";

        if(isTableOpened()){
            if(m_currentCursor.getColumnIndex(dataKey2Retrieve)!=-1) {

                // The result covers that column for every row of the table (first page only), not
                // just the row the cursor was on.
                Cursor columnCursor = queryGetColumnData(db, m_currentTable, dataKey2Retrieve);
                // A column that the query has but the table lacks, such as an alias, gives no
                // cursor: the result stays "" and the current cursor is kept.
                if(columnCursor != null){
                    result = parseToJson(columnCursor, null);

                    // Always set the cursor to current cursor
                    m_currentCursor = columnCursor;
                }

                ShowDebug("SQLiteQueryGetData result: "+result);
            }else{
                ShowDebug("SQLiteQueryGetData FAILED, column with name: "+dataKey2Retrieve+", doesn't exist in current opened table, table_name: "+m_currentTable);
            }

        }else{
            ShowDebug("SQLiteQueryGetData FAILED, no table opened");
        }

        return result;
    }

    // Get column count in the currentOpenedTable
    public String SQLiteQueryGetColumnCount(){
        ShowDebug("SQLiteQueryGetColumnCount");
        String IDEResult = "";
        int column_count =  0;

        boolean isTableOpened = isTableOpened();

        if(isTableOpened){
            column_count = m_currentCursor.getColumnCount();
            IDEResult = "SUCCESS";

        }else{
            ShowDebug("SQLiteQueryGetData FAILED, no table opened");
            IDEResult = "FAILED";
        }

        // The column count travels in the "text" field as a string and is 0 when no table is
        // opened.
        return jsonBuilder(IDEResult, Integer.toString(column_count), null);
    }

    // Get all rows count in table
    public String SQLiteQueryGetRowCount(String tableName){
        ShowDebug("SQLiteQueryGetRowCount");
        String IDEResult = "";
        String failureReason = "";
        long rows = 0;

        // Check database (including null db), then return rows count (long result)
        if(db != null) {
            // Counts rows of the named table directly, independent of any cursor opened by
            // SQLiteQueryOpen. The count stays 0 when there is no database or no such table.
            try{
                rows = DatabaseUtils.queryNumEntries(db, tableName);
                IDEResult = "SUCCESS";
            }catch (SQLException ex){
                failureReason = "SQLiteQueryGetRowCount SQLException e: "+ex;
                ShowDebug(failureReason);
                IDEResult = "ERROR";
            }
        }else{
            failureReason = "FAILED, Null database";
            ShowDebug(failureReason);
            IDEResult = "FAILED";
        }

        // The row count travels in the "text" field as a string.
        return jsonBuilder(IDEResult, Long.toString(rows), null);
    }

    // Close the current opened cursor
    public String SQLiteQueryClose(){
        ShowDebug("SQLiteQueryClose");
        String IDEResult = "";
        String failure_reason = "";
        // Check if table cursor opened, then close it
        if(isTableOpened()){
            // Close current cursor
            m_currentCursor.close();
            m_currentCursor = null;
            IDEResult = "SUCCESS";
            failure_reason = "SQLiteQueryClose current opened cursor successfully closed";
        }else{
            IDEResult = "FAILED";
            failure_reason = "FAILED, no table opened";
            ShowDebug("FAILED, no table opened");
        }

        return jsonBuilder(IDEResult, failure_reason, null);
    }


    // Check table cursor exists or not
    private boolean isTableOpened(){
        boolean result = false;
        // Only checks that a cursor is held, not whether it is still open.
        if(m_currentCursor!=null)
            result = true;
        return result;
    }

    // Check database exists or not
    private boolean isDatabaseExists(){
        boolean result = false;
        if(db!=null)
            result = true;
        return result;
    }

    // Executes SQL directly (for creating tables and such)
    public String SQLiteExecuteSQL(String exeSQL){
        ShowDebug("SQLiteExecuteSQL: "+exeSQL);
        String IDEReturn = "";
        String failure_reason = "";

        if(isDatabaseExists()) {
            try{
                db.execSQL(exeSQL);

                IDEReturn = "SUCCESS";
                failure_reason = "SQLiteExecuteSQL success executing query";
            }catch (SQLException ex){
                failure_reason = "SQLiteExecuteSQL SQLException e: "+ex;
                ShowDebug(failure_reason);
                IDEReturn = "ERROR";
            }
        }else{
            failure_reason = "FAILED, Null database";
            ShowDebug(failure_reason);
            IDEReturn = "FAILED";
        }

        return jsonBuilder(IDEReturn, failure_reason, null);
    }

    // Executes SQL using Map event
    public String SQLiteExecuteSQLAsync(String exeSQL){
        ShowDebug("SQLiteExecuteSQLAsync: "+exeSQL);
        // The call_id is returned at once and repeated in the async event so the game can match
        // the two.
        final String call_id = generateUniqueCallId();
        String IDEReturn = "ERROR";

        if(isDatabaseExists()){
            try{
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // The statement runs later on the UI thread, so its errors are caught here
                        String asyncResult = "SUCCESS";
                        try{
                            db.execSQL(exeSQL);
                        }catch (SQLException ex){
                            ShowDebug("SQLiteExecuteSQLAsync error sql exception: "+ex);
                            asyncResult = "ERROR";
                        }
                        // Data setup for jni
                        ArrayList<String> keyList = new ArrayList<String>();
                        ArrayList<String> dataList = new ArrayList<String>();
                        keyList.add("call_id");
                        dataList.add(call_id);
                        keyList.add("async_result");
                        dataList.add(asyncResult);

                        passAsyncDataMap(ASYNC_TYPE, keyList, dataList);
                    }

                });
                // SUCCESS here only means the statement was queued. Its outcome arrives later in
                // an async event carrying call_id and async_result.
                IDEReturn = "SUCCESS";
            }catch (SQLException ex){

                // Data setup for jni
                ArrayList<String> keyList = new ArrayList<String>();
                ArrayList<String> dataList = new ArrayList<String>();
                keyList.add("call_id");
                dataList.add(call_id);
                keyList.add("async_result");
                dataList.add("ERROR");

                passAsyncDataMap(ASYNC_TYPE, keyList, dataList);
                ShowDebug("SQLiteExecuteSQLAsync error sql exception: "+ex);
            }
        }else{
            ShowDebug("SQLiteExecuteSQLAsync FAILED NULL database");
            IDEReturn = "FAILED";
        }

        return jsonBuilder(IDEReturn, call_id, null);
    }

    // Query Getting all Tables in current opened database
    public String SQLiteGetAllTableName(){
        ShowDebug("SQLiteGetAllTableName");
        String sqlResult = "";
        if(isDatabaseExists()) {
            try{
                Cursor sqlCursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name", null);
                sqlResult = parseToJson(sqlCursor, null);
                sqlCursor.close();
            }catch (SQLException ex){
                ShowDebug("SQLiteGetAllTableName FAILED SQLException e: "+ex);
            }
        }else{
            ShowDebug("SQLiteGetAllTableName FAILED Null database");
        }
        ShowDebug("SQLiteGetAllTableName result: "+sqlResult);
        return sqlResult;
    }

    // Query Select from ...
    public String SQLiteQuerySelect(String exeSQL){
        ShowDebug("SQLiteQuerySelect: "+exeSQL);
        String jsonStr = "";
        if(isDatabaseExists()) {
            try{
                Cursor sqlCursor = db.rawQuery(exeSQL, null);
                jsonStr = parseToJson(sqlCursor, null);
                sqlCursor.close();
            }catch (SQLException ex){
                ShowDebug("SQLiteQuerySelect FAILED SQLException e: "+ex);
            }
        }else{
            ShowDebug("SQLiteQuerySelect FAILED Null database");
        }
        ShowDebug("SQLiteQuerySelect result: "+jsonStr);
        return jsonStr;
    }

    // Query Select from ...
    public String SQLiteQuerySelectAsync(String exeSQL){
        ShowDebug("SQLiteQuerySelectAsync: "+exeSQL);
        String IDEReturn = "";
        String call_id = "";
        if(isDatabaseExists()) {
            try{
                call_id = generateUniqueCallId();
                Cursor sqlCursor = db.rawQuery(exeSQL, null);
                // Pass to async type function as return
                getJsonDataTypeAsync(call_id, sqlCursor);
                IDEReturn = "SUCCESS";

            }catch (SQLException ex){
                ShowDebug("SQLiteQuerySelectAsync FAILED SQLException e: "+ex);
                IDEReturn = "ERROR";
            }
        }else{
            ShowDebug("SQLiteQuerySelectAsync FAILED Null database");
            IDEReturn = "FAILED";
        }
        ShowDebug("SQLiteQuerySelectAsync result: "+call_id);
        return jsonBuilder(IDEReturn, call_id, null);
    }

    // Function to get SQLite version (test purpose)
    public String SQLiteGetLibVersion(){
        ShowDebug("SQLiteGetLibVersion");
        String IDEReturn = "ERROR";
        String failure_reason = "";
        String sql_version = "";

        if(!isDatabaseExists()){
            ShowDebug("SQLiteGetLibVersion FAILED Null database");
            return jsonBuilder("FAILED", "SQLiteGetLibVersion FAILED, Null database", null);
        }

        try{
            Cursor cursor = db.rawQuery("select sqlite_version() AS sqlite_version", null);
            if(cursor.moveToNext()){
                // The version string is returned in the "text" field.
                sql_version = cursor.getString(0);
                ShowDebug("SUCCESS, sql_version: "+sql_version);
                failure_reason = sql_version;
            }
            cursor.close();
            IDEReturn = "SUCCESS";

        }catch(SQLException ex){
            ShowDebug("FAILED, "+ex);
            IDEReturn = "ERROR";
        }

        return jsonBuilder(IDEReturn, failure_reason, null);
    }


    // Return Mobile document path for database file access
    public String MobileGetDocumentsPath(){
        ShowDebug("MobileGetDocumentsPath");
        String IDEReturn = "FAILED";
        String failure_reason = "";

        // Fall back to the app files directory when no document path is set
        if(documentPath == null || documentPath == "")
            documentPath = (activity.getApplicationContext().getFilesDir()+"/");

        failure_reason = documentPath;
        IDEReturn = "SUCCESS";
        ShowDebug("SUCCESS documentPath: "+failure_reason);

        return jsonBuilder(IDEReturn, failure_reason, null);
    }

    // Return Mobile available space with unit "MB"
    public String MobileCheckSystemStorage(){
        ShowDebug("MobileCheckSystemStorage");
        String IDEReturn = "FAILED";
        String failure_reason = "";
        Context context = RunnerActivity.CurrentActivity.getApplicationContext();
        // Get mobile document path
        File f = new File(context.getFilesDir().getAbsoluteFile().toString());
        long bytesAvailable = f.getUsableSpace();
        // Integer division rounds down to whole megabytes before the double cast, e.g. 1,572,864
        // bytes gives "1.0MB".
        long megAvailable = bytesAvailable / (1024 * 1024);

        failure_reason = ((double)megAvailable) + "MB";
        IDEReturn = "SUCCESS";
        ShowDebug("SUCCESS freeMBSpace: "+failure_reason);

        return jsonBuilder(IDEReturn, failure_reason, null);

    }

    // Parsing current opened table all left data (except the one that already be processed)
    public String MobileRetrieveCurrentTableDataLeft(String call_id){
        String IDEReturn = "FAILED";
        String failure_reason = "";
        // Reuses the caller's call_id so the remaining rows arrive under the same id as the first
        // page. Each call sends at most one more page.
        Cursor tempCursor = m_currentCursor;
        if(tempCursor != null) {
            getJsonDataTypeAsync(call_id, tempCursor);
            IDEReturn = "SUCCESS";
            failure_reason = "Start retreiving curren opened data table left";
        }
        else{
            failure_reason = "MobileRetrieveTableDataLeft failed, there's no opened table";
            ShowDebug("MobileRetrieveTableDataLeft FAILED there's no opened table");

        }

        return jsonBuilder(IDEReturn, failure_reason, null);

    }

    // Parse cursor data and send to JNI as a type Map event
    private void getJsonDataTypeAsync(final String call_id, final Cursor cursor){

        // Parsing and the event are posted to the UI thread, so this returns before any row is
        // read. From here on the posted task owns the cursor and either keeps it as the current
        // cursor or closes it.
        if(cursor != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String jsonStr = parseToJson(cursor, call_id);

                    // Keep the cursor open while rows are left, so the rest can be retrieved later,
                    // and while it is the current cursor, which later column calls read
                    if (!cursor.isAfterLast())
                        m_currentCursor = cursor;
                    else if (cursor != m_currentCursor){
                        ShowDebug("getJsonDataTypeAsync cursor reachs afterLast closing now");
                        cursor.close();
                    }

                    // Data setup for jni
                    ArrayList<String> keyList = new ArrayList<String>();
                    ArrayList<String> dataList = new ArrayList<String>();
                    keyList.add("call_id");
                    dataList.add(call_id);
                    keyList.add("json_data");
                    dataList.add(jsonStr);


                    // The map holds type, call_id and json_data. The call_id lets the game match
                    // each page to the request that started it.
                    passAsyncDataMap(ASYNC_TYPE, keyList, dataList);
                }

            });
        }else{
            ShowDebug("getJsonDataTypeAsync ERROR there's no opened table");
        }

    }

    /**
     * Every public call returns this shape: {"return": status, "text": message, "data": object or
     * ""}. Returns an empty string if the JSON cannot be built.
     */
    private String jsonBuilder(String IDEReturn, String failure_reason, JSONObject objValue){
        String returnStr = "";
        JSONObject mainObj = new JSONObject();
        try{
            mainObj.put("return", IDEReturn);
            mainObj.put("text", failure_reason);
            if(objValue==null)
                mainObj.put("data", "");
            else
                mainObj.put("data", objValue);
            returnStr = mainObj.toString();

        }catch(Exception ex){
            ShowDebug("jsonBuilder FAILED Exception: "+ex);
        }
        return returnStr;
    }

    /**
     * Serialises rows from the cursor's current position onward into the jsonBuilder shape, at
     * most one page per call. "data" holds "column_names", "row_count" and "rows". A cursor that
     * has not started is moved to its first row. A cursor that has already moved on is continued
     * from where it stands.
     */
    private String parseToJson(Cursor cursor, String paginationNote){
        if(cursor.isBeforeFirst())
            cursor.moveToFirst();

        String rtnValue = "";
        String rtnName = "SUCCESS";
        String rtnStatus = "FAILED";
        JSONObject rows = new JSONObject();
        JSONArray rowValue = new JSONArray();
        int row_index = 0;
        // Do not using do while on parsing column data into JSON because we already on the first cursor entry
        while(!cursor.isAfterLast()) {
            // Stop once a page of rows is reached and report the page in progress
            if (row_index>=DISPLAYS_PER_PAGE){
                ShowDebug("parseToJson already reach display per page, return the current json then continue again");
                // The page number is the cursor position divided by DISPLAYS_PER_PAGE with integer
                // division, e.g. position 100 gives page 1 and position 250 gives page 2.
                rtnName = "INPROGRESS displaying data at page: "+(cursor.getPosition()/DISPLAYS_PER_PAGE);
                break;
            }

            int total_column = cursor.getColumnCount();
            JSONObject res = new JSONObject();
            for (int i = 0; i < total_column; i++) {
                if (cursor.getColumnName(i) != null) {
                    try {
                        // A column holding SQL NULL is left out of that row's object rather than
                        // written as an empty value.
                        if ( cursor.getString(i) != null )
                            res.put(cursor.getColumnName(i), cursor.getString(i));
                    }catch ( Exception ex ){
                        ShowDebug("parseToJson put rowObject Exception "+ex+"at columName: "+cursor.getColumnName(i)+", row_index = "+row_index);
                        // One bad column marks the whole result FAILED, but parsing goes on with
                        // the remaining columns and rows.
                        rtnName = "FAILED";
                    }

                }
            }
            rowValue.put(res);
            cursor.moveToNext();
            row_index++;
        }

        try

        {   // Make sure the pagination info isn't null
            if(paginationNote==null)
                paginationNote = "";
            // Parse cursor column name
            String temp = "";
            String columnName = "";
            String[] columnNameList = cursor.getColumnNames();
            if(columnNameList.length>0) {
                StringBuilder sb = new StringBuilder();
                for (String s : columnNameList) {
                    sb.append(s).append(",");
                }
                // Drops the trailing comma, e.g. columns id and name give "id,name". With no
                // columns the text stays empty.
                temp = sb.deleteCharAt(sb.length() - 1).toString();
            }

            columnName = temp;
            rows.put("column_names", columnName);
            rows.put("row_count", Integer.toString(row_index));
            try
            {
                rows.put("rows", rowValue);
                // The status takes rtnName only once the rows array is stored; otherwise it stays
                // FAILED.
                rtnStatus = rtnName;
            } catch( Exception ex )
            {
                ShowDebug("parseToJson put row into mainObject Exception e: " + ex);
            }

            // paginationNote becomes the "text" field, so async results carry their call_id there
            // and synchronous ones an empty string.
            rtnValue = jsonBuilder(rtnStatus, paginationNote, rows);

        } catch ( Exception ex )
        {
           ShowDebug("parseToJson finalize mainObject Exception e: "+ex);
        }

        // Empty string when building the JSON throws.
        return rtnValue;
    }

    /**
     * Keys and values are paired by index, with "type" added before them, so both lists must have
     * the same length; a mismatch sends no event.
     */
    private void passAsyncDataMap(String eventType, ArrayList<String> keyList, ArrayList<String> dataList){
        // Create map list
        int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null );

        if(keyList.size() == dataList.size()){
            // add the type of map event
            RunnerJNILib.dsMapAddString( dsMapIndex, "type", eventType );
            for(int i=0; i<keyList.size(); i++){
                // insert all data into the map
                RunnerJNILib.dsMapAddString( dsMapIndex, keyList.get(i), dataList.get(i) );
            }
            // Sent out the map list
            RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SYSTEM);
        }else{
            ShowDebug("passAsyncDataMap error, data key and value not match");
        }

    }

    /**
     * A random UUID string in the usual 36-character form, used to match an async event to the
     * call that started it.
     */
    private String generateUniqueCallId(){
        UUID uuid = UUID.randomUUID();
        String randomUUIDString = uuid.toString();
        return randomUUIDString;
    }

    private void ShowDebug(String message){
        Debug.show_debug(message);
    }


    // Convert json to table and load directly
    public String MobileJsonToTable(String json, String pageListName ){
        // Always reports SUCCESS once the JsonToTable object is constructed; this call returns
        // nothing about the conversion itself.
        new JsonToTable(pageListName, json, true);
        String IDEReturn = "SUCCESS";
        String failureReason = "SUCCESS calling SQLite JsonToTable";

        return jsonBuilder(IDEReturn, failureReason, null);
    }

    // Convert json to table
    public String MobileDirectJsontToTable(String json, String pageListName ){
        new JsonToTable(pageListName, json, false);
        String IDEReturn = "SUCCESS";
        String failureReason = "SUCCESS calling SQLite JsonToTable";

        return jsonBuilder(IDEReturn, failureReason, null);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////
//  EXTENSION ACTIONS  | EXTENSION ACTIONS  | EXTENSION ACTIONS  | EXTENSION ACTIONS  | EXTENSION ACTIONS   /
///////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onStart() {

        ShowDebug("- - Create SQLite Extension Engine - - " );

        super.onStart();
    }

    @Override
    public void onStop() {
        ShowDebug("- - Stop SQLite Extension Engine - - " );

        super.onStop();
    }

}
