package com.zenlevio.dawnofcivilization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    private Activity game;
    private File files;

    @Before
    public void launch() {
        game = Start.launch().get();
        files = game.getFilesDir();
        Events.clear();
    }

    // An archive in the files dir: "entry" holding "F", then pad stored bytes.
    private File zip(String name, String entry, int pad) throws Exception {
        File file = new File(files, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.setLevel(0);
            zip.putNextEntry(new ZipEntry(entry));
            zip.write('F');
            zip.putNextEntry(new ZipEntry("pad"));
            zip.write(new byte[pad]);
        }
        return file;
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(files, path).toPath()));
    }

    private String xml(String name) throws Exception {
        return (String) Start.call("CW_XML.CW_XML_StringFromXML \"" + name + "\"");
    }

    @Test
    public void readsTextFromPathFilesDirAndAssets() throws Exception {
        Files.write(new File(files, "top.xml").toPath(), "<a/>".getBytes());
        File deep = new File(files, "lv/one/two.xml");
        deep.getParentFile().mkdirs();
        Files.write(deep.toPath(), "<b/>".getBytes());
        assertEquals("<a/>", xml("top.xml"));
        assertEquals("<b/>", xml("lv/one/two.xml"));
        assertEquals("<b/>", xml("lv\\\\one\\\\two.xml"));
        assertEquals("<b/>", xml(deep.getPath()));
        assertEquals("hello-asset\n", xml("hello.txt"));
        assertEquals("", xml("none.xml") + xml(""));
        File plain = new File("cwxml-plain.xml"); // in the working directory
        Files.write(plain.toPath(), "<c/>".getBytes());
        try {
            assertEquals("<c/>", xml("cwxml-plain.xml"));
        } finally {
            plain.delete();
        }
    }

    @Test
    public void unzipsNestedFoldersFromFilesDirAndAssets() throws Exception {
        zip("big.zip", "d/e/f.txt", 1000);
        assertEquals(0.0, Start.call("ExtractZip.ext_zip_unzip \"big.zip\" \"levels\""));
        JSONObject done = Events.last(70);
        assertEquals("zipunzip_callback", done.getString("type"));
        assertEquals("extract_complete", done.getString("data"));
        assertEquals("F", read("levels/d/e/f.txt"));
        Start.call("ExtractZip.ext_zip_unzip \"nested.zip\" \"from/assets/\"");
        assertEquals("extract_complete", Events.last(70).getString("data"));
        assertEquals("hill", read("from/assets/maps/north/hill.txt"));
    }

    @Test
    public void smallMissingOrEscapingArchivesFail() throws Exception {
        Start.call("ExtractZip.ext_zip_unzip \"" + zip("small.zip", "s.txt", 0).getPath() + "\" \"s\"");
        List<JSONObject> events = Events.all(70);
        assertEquals(2, events.size());
        assertEquals("empty_zipfile", events.get(0).getString("data"));
        assertEquals("small.zip", events.get(0).getString("file_name"));
        assertEquals("extract_failed", events.get(1).getString("data"));
        assertFalse(new File(files, "s/s.txt").exists());

        Start.call("ExtractZip.ext_zip_unzip \"none.zip\" \"m\"");
        assertEquals("extract_failed", Events.last(70).getString("data"));
        zip("climb.zip", "../out.txt", 1000);
        Start.call("ExtractZip.ext_zip_unzip \"climb.zip\" \"c\"");
        assertEquals("extract_failed", Events.last(70).getString("data"));
        assertFalse(new File(files, "out.txt").exists());
    }

    @Test
    public void quitFinishesTheActivity() throws Exception {
        Start.call("CW_XML.CW_XML_Kill_App");
        assertTrue(game.isFinishing());
        Activity again = Start.launch().get();
        Start.call("ApiManager.ext_exit_app");
        assertTrue(again.isFinishing());
    }
}
