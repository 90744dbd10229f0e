package com.lanbera.quest.index;

import static org.junit.Assert.*;

import com.lanbera.quest.QuestException;
import com.lanbera.quest.ResourceSpecImpl;
import com.lanbera.quest.i18n.TermFilter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QuestIndexTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    QueTestIndex small() throws Exception {
        QueTestIndex b = new QueTestIndex(tmp.newFolder());
        b.model = new TermFilter();
        b.props.setProperty("HW", "1");
        return b.add("One", "/one.html", "first text").add("Two", "/two.html", "second text");
    }

    @Test
    public void loadReadsEntriesPropertiesAndClassesNamedInTheFile() throws Exception {
        QuestIndex index = small().write().load();
        assertEquals(3, index.getEntryCount());
        assertEquals(2, index.getEntry("URL").getId());
        assertEquals("qa3.fit", index.getEntryFileName("body"));
        assertEquals("1", index.getProperty("HW"));
        assertEquals(2, index.getLastModified());
        assertTrue(index.getLanguageModel() instanceof TermFilter);
        assertTrue(index.getResourceSpec() instanceof ResourceSpecImpl);
        assertTrue(index.getEntry("body").getFormat().lookup(new com.lanbera.quest.index2.StringKey("second"), false) > 0);
    }

    @Test
    public void changedIndexFileIsRefusedByItsDigest() throws Exception {
        QueTestIndex b = small().write();
        File que = new File(b.dir, "x.que");
        byte[] data = Files.readAllBytes(que.toPath());
        String text = new String(data, "ISO-8859-1");
        data[text.indexOf("HW") + 4] = '0';   // property HW: "1" becomes "0"
        Files.write(que.toPath(), data);
        try {
            b.load();
            fail();
        } catch (QuestException e) {
            assertEquals("Error reading field data.", e.getMessage());
        }
    }

    @Test
    public void expiredIndexLosesItsEntriesUnlessPropertyEaIsSet() throws Exception {
        QueTestIndex b = small();
        b.expiry = System.currentTimeMillis() - 1000;
        assertEquals(0, b.write().load().getEntryCount());
        b.props.setProperty("ea", "1");
        assertEquals(3, b.write().load().getEntryCount());
        b.props.remove("ea");
        b.expiry = System.currentTimeMillis() + 3600000;
        assertEquals(3, b.write().load().getEntryCount());
    }

    @Test
    public void indexesLoadedOnTwoThreadsAtOnceBothPassTheirDigest() throws Exception {
        final QueTestIndex b = small();
        for (int i = 0; i < 200; i++) {
            b.props.setProperty("p" + i, "value " + i);
        }
        b.write();
        final Exception[] failure = new Exception[1];
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                try {
                    for (int i = 0; i < 50 && failure[0] == null; i++) {
                        b.load();
                    }
                } catch (Exception e) {
                    failure[0] = e;
                }
            });
            threads[t].start();
        }
        for (Thread t : threads) {
            t.join();
        }
        assertNull(failure[0]);
    }
}
