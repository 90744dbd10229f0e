package com.lanbera.quest.index;

import com.lanbera.quest.Block;
import com.lanbera.quest.DataFactory;
import com.lanbera.quest.DataValue;
import com.lanbera.quest.ResourceDescription;
import com.lanbera.quest.ResourceSpecImpl;
import com.lanbera.quest.config.SettingsStore;
import com.lanbera.quest.digest.Md5Digest;
import com.lanbera.quest.i18n.LanguageModel;
import com.lanbera.quest.index2.PrefixTrie;
import com.lanbera.quest.io.ResourceLoader;
import com.lanbera.storage.RecordCodec;

import java.io.*;
import java.util.*;

/**
 * Stand-in for the earlier indexer that wrote the .que indexes the 002/003 query engine reads; that
 * indexer is not part of this program. Writes a small .que index (format 30005002) with the
 * project's own writers (IndexEntry.save, the tries' writeTo, ResourceSpecImpl, SortKey.save,
 * Md5Digest) and loads it; used by the tests and the README's example. Fields: body and title
 * (text), url (path). The body's word codes go into the binary "body" property.
 */
public class QueTestIndex {
    public final File dir;
    public LanguageModel model;
    public long expiry;
    public Properties props = new Properties();
    public String[] stopWords = {};
    public String[] sharedStopWords;
    public long volumeSize;
    List<String[]> docs = new ArrayList<>();

    public QueTestIndex(File dir) {
        this.dir = dir;
    }

    /** Five documents about fruit and baking. */
    public static QueTestIndex fruit(File dir) {
        return new QueTestIndex(dir)
            .add("Apple pie", "/docs/fruit/apple.html", "The apple pie recipe with apple slices")
            .add("Banana bread", "/docs/fruit/banana.html", "Banana bread needs ripe banana and no apple")
            .add("Cherry tart", "/docs/fruit/cherry.html", "Cherry tart with sweet cherry filling")
            .add("Pie crust", "/docs/baking/crust.html", "A crust for every pie recipe")
            .add("Apple varieties", "/docs/fruit/varieties.html", "green apple, red apple, yellow apple");
    }

    public QueTestIndex add(String title, String url, String body) {
        docs.add(new String[] {title, url, body});
        return this;
    }

    public ResourceLoader loader() {
        return name -> new FileInputStream(new File(dir, name));
    }

    public QuestIndex load() throws Exception {
        QuestIndex index = new QuestIndex(loader());
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(dir, "x.que")))) {
            index.load(in);
        }
        return index;
    }

    List<String> terms(String text, int type) {
        List<String> out = new ArrayList<>();
        if (type == 2) {
            out.add(text);
            return out;
        }
        for (String w : text.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
            if (w.isEmpty() || Arrays.asList(stopWords).contains(w)
                || (sharedStopWords != null && Arrays.asList(sharedStopWords).contains(w))) continue;
            Object f = model == null ? w : model.filter(w);
            if (f instanceof String) out.add((String) f);
            else if (f instanceof String[]) for (String s : (String[]) f) if (s != null) out.add(s);
        }
        return out;
    }

    /** Writes one field's data file; returns the word codes of each resource. */
    byte[][] writeField(int field, int type, IndexEntry entry) throws IOException {
        TreeMap<String, TreeMap<Integer, Integer>> postings = new TreeMap<>();
        List<List<String>> seqs = new ArrayList<>();
        for (int d = 0; d < docs.size(); d++) {
            List<String> t = terms(docs.get(d)[field], type);
            seqs.add(t);
            for (String s : t) postings.computeIfAbsent(s, k -> new TreeMap<>()).merge(d + 1, 1, Integer::sum);
        }
        List<String> words = new ArrayList<>(postings.keySet());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Block block = entry.getFormat();
        for (int code = 1; code <= words.size(); code++) {
            DataValue key = DataFactory.createWithValue(type, words.get(code - 1));
            block.put(key, out.size());
            key.writeTo(out);
            out.writeInt(code);
            Map<Integer, Integer> p = postings.get(words.get(code - 1));
            RecordCodec.writeVarLong(out, p.size());
            for (Map.Entry<Integer, Integer> e : p.entrySet()) new SortKey(e.getKey(), e.getValue()).save(out);
        }
        String name = "qa" + Long.toString(entry.getOffset(), 36) + ".fit";
        byte[] data = bytes.toByteArray();
        if (volumeSize > 0) {
            for (int v = 0; v * volumeSize < data.length; v++) {
                int from = (int) (v * volumeSize), to = (int) Math.min(data.length, from + volumeSize);
                write(new QuestIndex().withSuffix(name, v + 1), Arrays.copyOfRange(data, from, to));
            }
        } else {
            write(name, data);
        }
        byte[][] codes = new byte[docs.size()][];
        for (int d = 0; d < docs.size(); d++) {
            ByteArrayOutputStream c = new ByteArrayOutputStream();
            for (String s : seqs.get(d)) RecordCodec.writeVarLong(new DataOutputStream(c), words.indexOf(s) + 1);
            codes[d] = c.toByteArray();
        }
        return codes;
    }

    void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(data);
        }
    }

    public QueTestIndex write() throws Exception {
        String[] fields = {"title", "url", "body"};
        int[] types = {1, 2, 1};
        IndexEntry[] entries = new IndexEntry[3];
        byte[][] bodyCodes = null;
        for (int f = 0; f < 3; f++) {
            entries[f] = new IndexEntry(fields[f], types[f], f + 1, DataFactory.createReader(types[f]));
            byte[][] codes = writeField(f, types[f], entries[f]);
            if (f == 2) bodyCodes = codes;
        }
        PrefixTrie stop = (PrefixTrie) entries[2].getOrCreateStream(true);
        for (String s : stopWords) stop.add(s);
        if (sharedStopWords != null) entries[2].setState(IndexEntry.TYPE_DIRECT);
        ResourceSpecImpl spec = new ResourceSpecImpl(new String[] {"title", "location", "size", "body"}, 2, 1, 1);
        ByteArrayOutputStream rds = new ByteArrayOutputStream();
        for (int d = 0; d < docs.size(); d++) {
            ResourceDescription desc = spec.createDescription();
            desc.setString("title", docs.get(d)[0]);
            desc.setString("location", docs.get(d)[1]);
            desc.setLong("size", docs.get(d)[2].length());
            desc.setBinary("body", bodyCodes[d]);
            desc.write(new DataOutputStream(rds));
        }
        write("qa.rds", rds.toByteArray());

        ByteArrayOutputStream que = new ByteArrayOutputStream();
        DigestingOutput out = new DigestingOutput(new DataOutputStream(que));
        out.writeInt(-824263970);
        out.writeLong(QuestIndex.getFormatVersion());
        out.writeLong(2);                  // read back by getCreated()
        out.writeLong(docs.size());        // read back by getLastModified(): the number of resources
        out.writeLong(0);
        out.writeInt(volumeSize > 0 ? 3 : 0);
        for (int f = 0; volumeSize > 0 && f < 3; f++) {
            out.writeUTF("qa" + (f + 1) + ".fit");
            out.writeLong(volumeSize);
        }
        out.writeLong(0);
        out.writeLong(expiry);
        out.writeInt(3);
        for (IndexEntry e : entries) e.save(out);
        out.writeInt(props.size());
        for (String k : props.stringPropertyNames()) {
            out.writeUTF(k);
            out.writeUTF(props.getProperty(k));
        }
        out.writeUTF(spec.getClass().getName());
        spec.write(out);
        out.writeUTF(model == null ? "" : model.getClass().getName());
        if (model != null) ((SettingsStore) model).writeSettings(out);
        out.writeInt(0);
        out.writeBoolean(sharedStopWords != null);
        if (sharedStopWords != null) {
            PrefixTrie shared = new PrefixTrie();
            for (String s : sharedStopWords) shared.add(s);
            shared.writeTo(out);
        }
        out.digest.finish();
        byte[] sum = out.digest.getDigest();
        out.out.writeInt(sum.length);
        out.out.write(sum);
        write("x.que", que.toByteArray());
        return this;
    }

    /** DataOutput that digests what DigestingDataInput digests when the same values are read back. */
    static class DigestingOutput implements DataOutput {
        final DataOutputStream out;
        final Md5Digest digest = new Md5Digest();

        DigestingOutput(DataOutputStream out) {
            this.out = out;
        }

        public void write(int b) throws IOException { out.write(b); digest.update((byte) b); }
        public void write(byte[] b) throws IOException { out.write(b); digest.update(b); }
        public void write(byte[] b, int o, int l) throws IOException { write(Arrays.copyOfRange(b, o, o + l)); }
        public void writeBoolean(boolean v) throws IOException { out.writeBoolean(v); }
        public void writeByte(int v) throws IOException { out.writeByte(v); digest.update((byte) v); }
        public void writeShort(int v) throws IOException { out.writeShort(v); digest.updateShort((short) v); }
        public void writeChar(int v) throws IOException { out.writeChar(v); }
        public void writeInt(int v) throws IOException { out.writeInt(v); digest.updateShort((short) v); }
        public void writeLong(long v) throws IOException { out.writeLong(v); digest.updateShort((short) v); }
        public void writeFloat(float v) throws IOException { out.writeFloat(v); }
        public void writeDouble(double v) throws IOException { out.writeDouble(v); }
        public void writeBytes(String s) throws IOException { throw new UnsupportedOperationException(); }
        public void writeChars(String s) throws IOException { throw new UnsupportedOperationException(); }
        public void writeUTF(String s) throws IOException { out.writeUTF(s); digest.update(s); }
    }
}
