package com.lanbera.quest.query;

import static org.junit.Assert.*;

import com.lanbera.quest.QuestException;
import com.lanbera.quest.ResourceDescription;
import com.lanbera.quest.i18n.LanguageSettings;
import com.lanbera.quest.i18n.StemmingTermFilter;
import com.lanbera.quest.index.QueTestIndex;
import com.lanbera.quest.index.QueryException;
import com.lanbera.quest.index.QuestIndex;
import com.lanbera.quest.index.SortKey;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueryEngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    QuestIndex index;

    @Before
    public void build() throws Exception {
        QueTestIndex b = QueTestIndex.fruit(tmp.newFolder());
        b.stopWords = new String[] {"the"};
        index = b.write().load();
    }

    /** Titles found by the scan search; the index search (GraceSearch) must find the same. */
    List<String> titles(QuestIndex db, String query) throws Exception {
        List<String> scan = run(db, query, QueryEngine.MODE_SCAN);
        assertEquals(query, scan, run(db, query, QueryEngine.MODE_INDEX));
        return scan;
    }

    static List<String> run(QuestIndex db, String query, int mode) throws Exception {
        SearchQuery q = QueryParser.parse(db, query, "body");
        q.setMode(mode);
        List<String> out = new ArrayList<>();
        for (Enumeration e = new QueryEngine(db).search(q); e.hasMoreElements();) {
            out.add(((ResourceDescription) e.nextElement()).getString("title"));
        }
        return out;
    }

    static List<String> list(String... s) {
        return java.util.Arrays.asList(s);
    }

    @Test
    public void searchRanksResourcesByTermFrequency() throws Exception {
        assertEquals(list("Apple varieties", "Apple pie", "Banana bread"), titles(index, "apple"));
        SearchQuery q = QueryParser.parse(index, "apple", "body");
        Enumeration e = new QueryEngine(index).search(q);
        ResourceDescription top = (ResourceDescription) e.nextElement();
        assertEquals(5, top.getID());
        assertEquals(100, q.toPercent(top.getWeight()));
        assertEquals("/docs/fruit/varieties.html", top.getString("location"));
    }

    @Test
    public void booleanOperatorsAndGrouping() throws Exception {
        assertEquals(list("Apple pie"), titles(index, "apple and pie"));
        assertEquals(list("Apple pie"), titles(index, "apple pie"));
        assertEquals(list("Cherry tart", "Pie crust"), titles(index, "crust or cherry"));
        assertEquals(list("Pie crust"), titles(index, "pie not apple"));
        assertEquals(list("Banana bread"), titles(index, "(cherry or banana) and bread"));
        assertEquals(list(), titles(index, "cherry and banana"));
    }

    @Test
    public void phrasesKeepWordOrderAndNearCountsDistance() throws Exception {
        assertEquals(list("Apple pie"), titles(index, "\"apple pie\""));
        assertEquals(list(), titles(index, "\"pie apple\""));
        assertEquals(list("Apple pie"), titles(index, "apple near recipe"));
        assertEquals(list(), titles(index, "apple near recipe w/1"));
        assertEquals(list("Apple pie"), titles(index, "apple near recipe w/2"));
        // the only match in "A crust for every pie recipe" is the window that ends at its last word
        assertEquals(list("Pie crust"), titles(index, "every near recipe w/2"));
    }

    @Test
    public void fieldsPrefixesDotsAndStopWords() throws Exception {
        assertEquals(list("Cherry tart"), titles(index, "title=tart"));
        assertEquals(list("Cherry tart"), titles(index, "@title=tart"));
        assertEquals(list("Pie crust"), titles(index, "url=/docs/baking*"));
        assertEquals(list("Banana bread"), titles(index, "ban*"));
        assertEquals(list("Cherry tart"), titles(index, "cherry."));
        assertEquals(list("Apple pie"), titles(index, "the apple and pie"));
    }

    @Test
    public void badQueriesAreRefused() throws Exception {
        String[] bad = {"and apple", "apple or or pie", "*", "(apple", "apple)", "not not apple", "the", "."};
        for (String s : bad) {
            try {
                QueryParser.parse(index, s, "body");
                fail(s);
            } catch (SearchException expected) {
            }
        }
    }

    @Test
    public void languageModelsApplyToQueries() throws Exception {
        QueTestIndex b = new QueTestIndex(tmp.newFolder());
        b.model = new StemmingTermFilter();
        b.add("Running", "/run.html", "She runs daily to the café").add("Mail", "/mail.html", "Send an e-mail");
        QuestIndex db = b.write().load();
        assertEquals(list("Running"), titles(db, "running"));
        assertEquals(list("Running"), titles(db, "cafe"));
        assertEquals(list("Mail"), titles(db, "e-mail"));

        b = new QueTestIndex(tmp.newFolder());
        LanguageSettings cjk = new LanguageSettings();
        cjk.setBreakToDbcsChars(true);
        b.model = cjk;
        b.add("Japanese", "/ja.html", "\u65e5\u672c\u8a9e").add("Other", "/other.html", "\u672c\u65e5");
        db = b.write().load();
        assertEquals(list("Japanese"), titles(db, "\u65e5\u672c"));
    }

    @Test
    public void expiredIndexIsNotSearched() throws Exception {
        QueTestIndex b = QueTestIndex.fruit(tmp.newFolder());
        b.expiry = System.currentTimeMillis() - 1000;
        b.props.setProperty("ea", "1");
        QuestIndex db = b.write().load();
        SearchQuery q = QueryParser.parse(db, "apple", "body");
        try {
            new QueryEngine(db).search(q);
            fail();
        } catch (QueryException expected) {
        }
    }

    @Test
    public void volumesAndSharedStopWords() throws Exception {
        QueTestIndex b = QueTestIndex.fruit(tmp.newFolder());
        b.volumeSize = 7;
        b.sharedStopWords = new String[] {"with"};
        QuestIndex db = b.write().load();
        assertEquals(list("Cherry tart"), titles(db, "tart with sweet"));
        assertEquals(list("Apple varieties", "Apple pie", "Banana bread"), titles(db, "apple"));
    }

    @Test
    public void indexSearchReadsEveryRangeOfKeys() throws Exception {
        QueTestIndex b = new QueTestIndex(tmp.newFolder());
        for (int i = 1; i <= 5003; i++) {
            b.add("d" + i, "/d" + i, i == 2 || i == 5002 ? "rare word" : "common word");
        }
        QuestIndex db = b.write().load();
        SearchQuery q = QueryParser.parse(db, "rare and word", "body");
        List<String> found = new ArrayList<>();
        for (Enumeration e = new QueryEngine(db).search(q); e.hasMoreElements();) {
            found.add(((ResourceDescription) e.nextElement()).getString("title"));
        }
        assertEquals(list("d2", "d5002"), found);
        assertEquals(list("d5002"), run(db, "rare not title=d2", QueryEngine.MODE_INDEX));
    }

    /** Stemming filter whose configured suffixes include "ed". */
    public static class SuffixFilter extends StemmingTermFilter {
        public SuffixFilter() {
            removeSuffixes = new String[] {"ed"};
        }
    }

    @Test
    public void termEqualToASuffixIsSkipped() throws Exception {
        QueTestIndex b = QueTestIndex.fruit(tmp.newFolder());
        b.model = new SuffixFilter();
        QuestIndex db = b.write().load();
        assertEquals(list("Apple pie", "Pie crust"), titles(db, "pie or ed"));
    }

    @Test
    public void mergingTwoQueriesOnTheSameFieldLeavesTheFirstUnchanged() throws Exception {
        SearchQuery a = QueryParser.parse(index, "apple", "body");
        SearchQuery b = QueryParser.parse(index, "cherry", "body");
        String name = ((SubscriberList) a.clauseEnumeration().nextElement()).getName();
        String before = a.describeClause(name);
        SearchQuery merged = SearchQuery.mergeQueries(a, b, a.getRoot());
        assertEquals(before, a.describeClause(name));
        assertEquals(before + " " + b.describeClause(name), merged.describeClause(name));
    }

    @Test
    public void stopWakesAProducerWaitingOnAFullQueue() throws Exception {
        final EventQueue queue = new EventQueue(null);
        queue.setActive(true);
        for (int i = 1; i <= 15; i++) {
            assertTrue(queue.accepts(new SortKey(i, 1)));
        }
        final boolean[] accepted = {true};
        Thread producer = new Thread(() -> accepted[0] = queue.accepts(new SortKey(16, 1)));
        producer.setDaemon(true);
        producer.start();
        while (producer.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        queue.stop();
        producer.join(5000);
        assertFalse(producer.isAlive());
        assertFalse(accepted[0]);
    }
}
