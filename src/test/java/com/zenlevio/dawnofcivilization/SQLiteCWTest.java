package com.zenlevio.dawnofcivilization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

// SQLiteCW keeps the database folder of the run's first activity, so each test opens its own name.
@RunWith(RobolectricTestRunner.class)
public class SQLiteCWTest {

    private static String s(String call) throws Exception {
        return (String) Start.call("SQLiteCW." + call);
    }

    private static String r(String call) throws Exception {
        return new JSONObject(s(call)).getString("return");
    }

    private static String t(String call) throws Exception {
        return new JSONObject(s(call)).getString("text");
    }

    private static String rows(String sql) throws Exception {
        return new JSONObject(s("SQLiteQuerySelect \"" + sql + "\"")).getJSONObject("data").get("rows").toString();
    }

    // The page sent by the last sqlite_async_callback event, after checking its call_id.
    private static JSONObject page(String callId) throws Exception {
        assertEquals(callId, Events.last(75).getString("call_id"));
        return new JSONObject(Events.last(75).getString("json_data"));
    }

    private static String open(String name) throws Exception {
        Start.launch();
        Start.call("SQLiteCW.SQLiteCloseDB");
        Events.clear();
        return t("SQLiteOpenDB \"" + name + "\"");
    }

    @Test
    public void opensExecutesAndSelectsSyncAndAsync() throws Exception {
        assertTrue(open("cwtown.v2.db").endsWith("/files/cwtown"));
        s("SQLiteExecuteSQL \"CREATE TABLE town (name TEXT, people INTEGER)\"");
        assertEquals("SUCCESS", r("SQLiteExecuteSQL \"INSERT INTO town VALUES ('Ur', 1200), ('Uruk', 4000)\""));
        assertEquals("ERROR", r("SQLiteExecuteSQL \"INSERT INTO nowhere VALUES (1)\""));
        JSONObject queued = new JSONObject(s("SQLiteExecuteSQLAsync \"INSERT INTO town VALUES ('Eridu', 900)\""));
        assertEquals("SUCCESS", queued.getString("return"));
        JSONObject done = Events.last(75);
        assertEquals("sqlite_async_callback", done.getString("type"));
        assertEquals(queued.getString("text"), done.getString("call_id"));
        assertEquals("SUCCESS", done.getString("async_result"));
        s("SQLiteExecuteSQLAsync \"INSERT INTO nowhere VALUES (1)\"");
        assertEquals("ERROR", Events.last(75).getString("async_result"));

        assertEquals("[{\"name\":\"Eridu\"},{\"name\":\"Ur\"},{\"name\":\"Uruk\"}]", rows("SELECT name FROM town ORDER BY people"));
        String callId = t("SQLiteQuerySelectAsync \"SELECT COUNT(*) AS n FROM town\"");
        assertEquals("[{\"n\":\"3\"}]", page(callId).getJSONObject("data").get("rows").toString());
        assertTrue(s("SQLiteGetAllTableName").contains("{\"name\":\"town\"}"));
        assertTrue(t("SQLiteGetLibVersion").matches("3\\.\\d+\\.\\d+"));
        assertTrue(t("MobileGetDocumentsPath").endsWith("/files/"));
        assertTrue(t("MobileCheckSystemStorage").matches("\\d+\\.0MB"));
        assertEquals("SUCCESS", r("SQLiteCloseDB"));
    }

    @Test
    public void moreThan100RowsComeInPagesOf100() throws Exception {
        open("cwpages");
        s("SQLiteExecuteSQL \"CREATE TABLE n (id INTEGER)\"");
        s("SQLiteExecuteSQL \"WITH RECURSIVE c(x) AS (SELECT 1 UNION ALL SELECT x+1 FROM c WHERE x<101) INSERT INTO n SELECT x FROM c\"");
        JSONObject first = new JSONObject(s("SQLiteQuerySelect \"SELECT id FROM n\""));
        assertEquals("INPROGRESS displaying data at page: 1", first.getString("return"));
        assertEquals(100, first.getJSONObject("data").getJSONArray("rows").length());

        String callId = t("SQLiteQuerySelectAsync \"SELECT id FROM n\"");
        assertEquals(100, page(callId).getJSONObject("data").getJSONArray("rows").length());
        assertEquals("SUCCESS", r("MobileRetrieveCurrentTableDataLeft \"" + callId + "\""));
        JSONObject rest = page(callId);
        assertEquals("SUCCESS", rest.getString("return"));
        assertEquals("[{\"id\":\"101\"}]", rest.getJSONObject("data").get("rows").toString());
        s("SQLiteCloseDB");
    }

    @Test
    public void cursorWalksTheRowsAndReadsColumns() throws Exception {
        open("cwcursor");
        s("SQLiteExecuteSQL \"CREATE TABLE u (id INTEGER, name TEXT)\"");
        s("SQLiteExecuteSQL \"INSERT INTO u VALUES (1, 'a'), (2, 'b')\"");
        assertEquals("SUCCESS", r("SQLiteQueryOpen \"SELECT id, name FROM u\" \"u\""));
        assertEquals("2", t("SQLiteQueryGetColumnCount"));
        assertEquals("2", t("SQLiteQueryGetRowCount \"u\""));
        assertTrue(t("SQLiteQueryGetNext").contains("moved to the next entry"));
        assertTrue(t("SQLiteQueryGetNext").contains("reach the end"));
        assertEquals("", s("SQLiteQueryGetData \"nope\""));
        String names = "[{\"name\":\"a\"},{\"name\":\"b\"}]";
        assertEquals(names, new JSONObject(s("SQLiteQueryGetData \"name\"")).getJSONObject("data").get("rows").toString());
        assertEquals("1", t("SQLiteQueryGetColumnCount"));
        assertEquals(names, page(t("SQLiteQueryGetDataAsync \"name\"")).getJSONObject("data").get("rows").toString());
        assertEquals("SUCCESS", r("SQLiteQueryClose"));
        assertEquals("FAILED", r("SQLiteQueryClose"));
        assertEquals("ERROR", r("SQLiteQueryGetRowCount \"nowhere\""));
        s("SQLiteCloseDB");
    }

    @Test
    public void aColumnThatOnlyTheQueryHasGivesNoDataAndKeepsTheCursor() throws Exception {
        open("cwalias");
        s("SQLiteExecuteSQL \"CREATE TABLE u (id INTEGER, name TEXT)\"");
        s("SQLiteQueryOpen \"SELECT id AS k, name FROM u\" \"u\"");
        assertEquals("", s("SQLiteQueryGetData \"k\""));
        Events.clear();
        assertEquals("ERROR", r("SQLiteQueryGetDataAsync \"k\""));
        assertTrue(Events.all(75).isEmpty());
        assertEquals("2", t("SQLiteQueryGetColumnCount"));
        s("SQLiteCloseDB");
    }

    @Test
    public void callsFailWithoutDatabaseOrCursorAndASecondOpenKeepsTheFirst() throws Exception {
        Start.launch();
        Start.call("SQLiteCW.SQLiteCloseDB");
        Events.clear();
        for (String call : new String[] {"SQLiteExecuteSQL \"x\"", "SQLiteExecuteSQLAsync \"x\"", "SQLiteQuerySelectAsync \"x\"",
                "SQLiteQueryOpen \"x\" \"t\"", "SQLiteQueryGetRowCount \"t\"",
                "SQLiteCloseDB", "SQLiteQueryGetNext", "SQLiteQueryGetColumnCount", "MobileRetrieveCurrentTableDataLeft \"x\"",
                "SQLiteGetLibVersion"}) {
            assertEquals(call, "FAILED", r(call));
        }
        assertEquals("", s("SQLiteQuerySelect \"x\"") + s("SQLiteGetAllTableName") + s("SQLiteQueryGetData \"id\""));
        assertTrue(Events.all(75).isEmpty());

        s("SQLiteOpenDB \"cwfirst\"");
        assertEquals("SQLiteOpenDB error, current database is still open", t("SQLiteOpenDB \"cwsecond\""));
        s("SQLiteExecuteSQL \"CREATE TABLE kept (x)\"");
        s("SQLiteCloseDB");
        s("SQLiteOpenDB \"cwfirst\"");
        assertTrue(s("SQLiteGetAllTableName").contains("{\"name\":\"kept\"}"));
        s("SQLiteCloseDB");
    }

    @Test
    public void jsonFillsEachKindOfTable() throws Exception {
        open("cwtables");
        for (String table : new String[] {"Learning_Unit (id, name)", "Minigames (id, name)", "Module (id, module_version)", "Localization (lang, key, text)"}) {
            s("SQLiteExecuteSQL \"CREATE TABLE " + table + "\"");
        }
        File main = new File(RunnerActivity.CurrentActivity.getFilesDir(), "main.json");
        Files.write(main.toPath(), "{'units':[{'id':1,'name':'Fire'}],'games':{'g':{'id':7,'name':'[Hunt]'}},'configs':{'id':3,'version':'1.2'}}".getBytes());
        String units = "'Learning_Unit':{'object_name':'units','column_names':'id,name'}";
        s("MobileJsonToTable \"" + main.getPath() + "\" \"{" + units + ",'Minigames':{'object_name':'games','column_names':'id,name'},"
                + "'Module':{'object_name':'configs','column_names':'id,module_version'},'Nope':{}}\"");
        assertEquals("parsing_success", Events.last(70).getString("result"));
        s("MobileJsonToTable \"words.json\" \"{'Localization':{'lang_id':'en','column_names':'lang,key,text'}}\"");
        assertEquals("JsonToTable_callback", Events.last(70).getString("type"));
        s("MobileDirectJsontToTable \"{'units':[{'id':5,'name':'Bronze'}]}\" \"{" + units + "}\"");
        assertEquals(3, Events.all(70).size());
        s("MobileDirectJsontToTable \"{}\" \"{'Question':5}\"");
        assertEquals("parsing_failed", Events.last(70).getString("result"));
        s("MobileJsonToTable \"missing.json\" \"{" + units + "}\"");
        assertEquals(5, Events.all(70).size());
        assertEquals("parsing_failed", Events.last(70).getString("result"));
        s("MobileDirectJsontToTable \"{'units':[{'id':6}]}\" \"{" + units + "}\"");
        assertEquals("parsing_failed", Events.last(70).getString("result"));

        assertEquals("[{\"name\":\"Fire\"},{\"name\":\"Bronze\"}]", rows("SELECT name FROM Learning_Unit ORDER BY id"));
        assertEquals("[{\"id\":\"7\",\"name\":\"Hunt\"}]", rows("SELECT * FROM Minigames"));
        assertEquals("[{\"id\":\"3\",\"module_version\":\"1.2\"}]", rows("SELECT * FROM Module"));
        assertEquals("[{\"lang\":\"en\",\"key\":\"hi\",\"text\":\"Hello\"}]", rows("SELECT * FROM Localization"));
        s("SQLiteCloseDB");
    }
}
