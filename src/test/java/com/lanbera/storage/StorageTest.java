package com.lanbera.storage;

import static org.junit.Assert.*;

import com.lanbera.quest.trie.WordTree;

import java.io.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StorageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void appendedBlobsAndLongStringsReadBack() throws Exception {
        RandomAccessStore file = new RandomAccessStore(tmp.newFile());
        BlobStore store = new BlobStore(file);
        long a = store.append("first".getBytes("UTF-8"));
        long b = store.appendStream(new ByteArrayInputStream(new byte[1300]), 700);
        long c = store.append("third".getBytes("UTF-8"));
        assertEquals("first", new String(store.read(a), "UTF-8"));
        assertEquals(700, store.read(b).length);
        assertEquals("third", new String(store.read(c), "UTF-8"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String longText = "a text much longer than its twenty byte field";
        RecordCodec.writeStringRef("short", out, store, 20);
        RecordCodec.writeStringRef(longText, out, store, 20);
        assertEquals(40, bytes.size());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("short", RecordCodec.readStringRef(in, store, 20));
        assertEquals(longText, RecordCodec.readStringRef(in, store, 20));
        file.close();
    }

    @Test
    public void wordTreeKeepsWholeWordsAcrossWriteAndRead() throws Exception {
        WordTree words = new WordTree();
        words.add("abc");
        words.add("abd");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        words.writeTo(new DataOutputStream(bytes));
        WordTree read = new WordTree();
        read.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertTrue(read.contains("abc"));
        assertTrue(read.contains("abd"));
        assertFalse(read.contains("ab"));
        assertFalse(read.contains("abcd"));
    }
}
