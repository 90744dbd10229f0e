/*
 * Turns a working index into the final, searchable one, driven by a profile file named on the
 * command line. The constructor does all the work: it loads the profile and working index, then
 * for each field walks that field's word records and writes the words with their scored document
 * lists. It then records document offsets, splits each output file into parts of the profile's
 * chunk size, saves the new index, deletes temporary files and saves the profile back. The
 * per-field fields are shared state: the field loop sets them, and writeWord, computeRelevance and
 * readRankSize read them.
 */
package com.lanbera.quest;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

public class IndexOptimizer {
    IndexProfile profile;
    File inputFile;

    // discard words occurring in more than a specified fraction of documents
    double maxWordRatio = -1.0;
    /**
     * Working index read from the data directory; its fields, document count and properties drive
     * the whole pass.
     */
    IndexFile index;
    /**
     * Index built here and saved to the output directory; it collects the new word offsets, file
     * sizes, document offsets and properties.
     */
    IndexFile outputIndex;
    long documentCount;
    /**
     * Word index of the field being written; writeWord records in it the output offset of each
     * word it keeps.
     */
    WordIndex fieldIndex;
    String dataDirPath;
    String outputDirPath;
    String indexFileName;

    // binary file with rank sizes
    RandomAccessFile rankSizesFile;
    Vector fieldNames;
    /**
     * Set once per field in the constructor's field loop before that field's words are written.
     * computeRelevance and readRankSize read these, and fieldNumber tags each IndexEntry read.
     */
    String currentField;
    int fieldNumber;
    long fieldTermCount = 0;
    /**
     * Used when the profile names no ranking model.
     */
    RankingAlgorithm rankingAlgorithm = new TermFrequencyRanking();
    // maximum size of a partition
    long maxChunkBytes = -1;
    // list of temp or obsolete files to be deleted upon completion
    Vector tempFiles = new Vector();
    // delete temp files
    boolean deleteTempFiles = true;

    /**
     * All optimization runs here, in order: fields, then documents, then index save, cleanup and
     * profile save. Any IOException or IndexException ends the run part way.
     */
    public IndexOptimizer(File inputFile) throws IndexException, IOException {
        MessageBus.dispatch(new TypedValue("QuestEngine Optimizer (Build:" +
                                           ProgramConfig.getBuildNumber() +
                                           ")"));
        MessageBus.dispatch(new TypedValue(
                "Copyright 1997-1999, Example Corp. All rights reserved."));
        if (!ProgramConfig.getLicense().isCompact()) {
            MessageBus.dispatch(new TypedValue("UNREGISTERED"));
        }
        this.inputFile = inputFile;

        InputStream is = new FileInputStream(this.inputFile);
        profile = new IndexProfile();
        profile.load(is);
        is.close();
        System.gc();
        MessageBus.dispatch(new TypedValue(
                1, "Optimizing..."));
        // A limit of 20 percent becomes 0.2; -1 stays -1, and writeWord only rejects words when
        // the ratio is above 0.
        maxWordRatio = profile.getIgnoreLimitPercentage();
        if (maxWordRatio != -1) {
            maxWordRatio /= 100.0;
        }
        // The profile gives the chunk size in kilobytes, so 64 becomes 65536 bytes; 0 or less
        // means no splitting.
        maxChunkBytes = profile.getChunkSize();
        if (maxChunkBytes > 0) {
            maxChunkBytes *= 1024;
        }
        deleteTempFiles = profile.isDoCleanup();

        String rankingModel = profile.getRankingModel();
        // The named class must implement RankingAlgorithm and have a public no-argument
        // constructor. If it can't be loaded, the error is reported and the constructor returns
        // before any file is written.
        if (rankingModel != null) {
            try {
                rankingAlgorithm = (RankingAlgorithm) this.getClass()
                        .forName(rankingModel).newInstance();
            } catch (Exception e) {
                MessageBus.dispatch(new TypedValue(
                        "Failed to load ranking algorithm " + rankingModel));
                MessageBus.dispatch(new TypedValue(1024, e));
                return;
            }
        }
        // construct paths
        String parentPath = inputFile.getParent();
        // A profile path with no directory part gives no parent, so relative directories are
        // resolved against the current directory.
        if (parentPath == null) {
            parentPath = ".";
        }
        dataDirPath = IndexProfile.resolveFile(parentPath,
                                               profile.getWorkingDir()).
                getAbsolutePath();
        outputDirPath = IndexProfile.resolveFile(parentPath,
                                                 profile.getOutputDir()).
                getAbsolutePath();
        indexFileName = profile.getOutputFileName();

        File dir = new File(dataDirPath);
        if (!dir.exists() || !dir.isDirectory()) {
            throw new IndexException("Directory " + dir + " does not exist.");
        }
        dir = new File(outputDirPath);
        if (!dir.exists() || !dir.isDirectory()) {
            throw new IndexException("Directory " + dir + " does not exist.");
        }
        File indexFile = new File(dataDirPath, indexFileName);
        if (!indexFile.exists()) {
            throw new IndexException("Index file " + indexFile + " does not exist.");
        }
        // delete any old index files that might be in outputDirPath
        ContentIndexer.deleteIndexFiles(dir);
        // remember to delete indexFile at the end
        DataInputStream fr = new DataInputStream(new FileInputStream(indexFile));
        this.index = new IndexFile();
        try {
            index.load(fr);
        } finally {
            fr.close();
        }
        tempFiles.addElement(indexFile);
        // rsizes.bin is opened before the field loop because computeRelevance reads it for every
        // posting written.
        File rankFile = new File(dataDirPath, "rsizes.bin");
        rankSizesFile = new RandomAccessFile(rankFile, "r");
        try {
        // The order of these names fixes the column order that readRankSize uses within each
        // rsizes.bin record.
        this.fieldNames = new Vector(10);
        Enumeration fieldsEnum = index.fields();
        while (fieldsEnum.hasMoreElements()) {
            FieldEntry entry = (FieldEntry) fieldsEnum.nextElement();
            fieldNames.addElement(entry.getName());
        }
        outputIndex = new IndexFile(indexFileName);
        documentCount = index.getDocumentCount();
        MessageBus.dispatch(new TypedValue("Database " + indexFile));
        MessageBus.dispatch(new TypedValue(
                "Collection size: " + documentCount + " documents"));

        fieldsEnum = index.fields();
        while (fieldsEnum.hasMoreElements()) {
            FieldEntry entry = (FieldEntry) fieldsEnum.nextElement();
            currentField = entry.getName();
            // The field's term count is copied to the output index under "tc." plus the field
            // name. A missing or empty value counts as 0 for ranking.
            String key = "tc."+currentField;
            String value = index.getProperty(key);
            outputIndex.setProperty(key, value);
            if(value != null && value.length() > 0) {
                fieldTermCount = Long.parseLong(value);
            }
            else {
                fieldTermCount = 0;
            }
            String fileName = entry.getName();
            // build file names
            String inputFileName = index.getFieldFileName(fileName);
            File tempFile = new File(dataDirPath, inputFileName);
            RandomAccessFile f1 = new RandomAccessFile(tempFile, "r");

            // The output file has the same name as the input field file but sits in the output
            // directory.
            String destFileName = index.getFieldFileName(fileName);
            File outFile = new File(outputDirPath, destFileName);
            RandomAccessFile f2 = new RandomAccessFile(outFile, "rw");
            try {

            // register new index file
            fieldNumber = entry.getId();
            outputIndex.addField(fileName, fieldNumber, entry.getOptions());
            // The field must be added to the output index before its word index can be fetched for
            // writeWord.
            fieldIndex = outputIndex.getField(fileName).getIndex();

            WordIndex indexField = entry.getIndex();
            Enumeration wordsEnum = indexField.terms();

            // Each term's stored offset is the root of a record tree in the field file, which
            // writeWordTree writes out in tree order.
            while (wordsEnum.hasMoreElements()) {
                Term term = (Term) wordsEnum.nextElement();
                long treeRecNumber = indexField.getOffset(term);
                writeWordTree(f1, treeRecNumber, f2);
            }
            } finally {
                f2.close();
                f1.close();
            }
            fr.close();
            // The field output is split into part files and the unsplit copy deleted; the input
            // field file waits for cleanup.
            splitFile(outFile, true);
            tempFiles.addElement(tempFile);
        }
        } finally {
        rankSizesFile.close();
        }
        tempFiles.addElement(rankFile);
        rankFile = null;

        // process documents file
        String inputDocumentFileName = index.getDocumentFileName();
        File inputDocumentFile = new File(dataDirPath,
                                          inputDocumentFileName);
        // An offset is stored for every freq-th document: 2500 documents give freq 2, and 500 give
        // 0, raised to 1 so every document gets one.
        int freq = (int) (this.index.getDocumentCount() / 1000);
        if (freq == 0) {
            freq = 1;
        }
        String docClassName = index.getProperty("RDSC");
        Document doc = null;
        try {
            // The document class name comes from the "RDSC" property. On failure this throws with
            // field parts already written, and with neither the index nor the profile saved.
            doc = (Document) Class.forName(docClassName).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IndexException("Failed to load document class " + docClassName);
        }
        // set the index timestamp
        outputIndex.setTimestamp(System.currentTimeMillis());
        if (this.index.getUsageLimit() > 0) {
            // keep the previous value if set
            outputIndex.setUsageLimit(this.index.getUsageLimit());
        }
        else {
            outputIndex.setUsageLimit(ProgramConfig.getLicense().getUsageLimit());
        }
        // The document instance only reads records from the file to move past them, so the file
        // pointer reaches each next document.
        RandomAccessFile fileSrc = new RandomAccessFile(inputDocumentFile, "r");
        Vector docVec = new Vector();
        try {
        // The pointer is read before doc.read advances it, so each stored offset is the start of
        // document i. With freq 2 that is documents 1, 3, 5 and so on.
        for(int i = 1; i <= this.index.getDocumentCount(); i++) {
            if((i-1) % freq == 0) {
                docVec.addElement(new Long(fileSrc.getFilePointer()));
            }
            doc.read(fileSrc);
        }
        outputIndex.setDocumentOffsets(freq, docVec);
        } finally {
            fileSrc.close();
        }
        // The document file is split but not deleted here; it is queued for cleanup with the other
        // temp files.
        splitFile(inputDocumentFile, false);
        tempFiles.addElement(inputDocumentFile);
        // save index
        DataOutputStream indexStream = new DataOutputStream(new FileOutputStream(
                new File(outputDirPath, this.indexFileName)));
        try {
        // (re)set index properties
        outputIndex.setVersion(2L);
        outputIndex.setDocumentCount(this.index.getDocumentCount());
        outputIndex.setProperty("RDSC",
                       index.getProperty(
                               "RDSC"));
        // save partition size if set
        if(maxChunkBytes > 0) {
            outputIndex.setChunkSize(maxChunkBytes);
        }
        // save license properties
        CollectionSettings ls = ProgramConfig.getLicense();
        // License data goes into the index as properties: "ee" holds the keyword, and "qv" is
        // present with an empty value only when the license is active.
        if(ls.getKeyword() != null) {
            outputIndex.setProperty("ee", ls.getKeyword());
        }
        if(ls.isActive()) {
            outputIndex.setProperty("qv", "");
        }
        if(profile.getRemoveAccents()) {
            outputIndex.setRemoveAccents(true);
        }

        outputIndex.save(indexStream);
        } finally {
        indexStream.close();
        }
        indexStream = null;
        // delete temp files
        cleanupTempFiles();

        MessageBus.dispatch(new TypedValue(10,"Optimization finished."));
        // The time of this run goes into the profile, which is written back over the input file.
        profile.setLastOptimized(System.currentTimeMillis());

        System.gc();
        saveProfile(this.inputFile);
    }

    /**
     * Writes the profile to the given file and returns true; on an IOException it reports the
     * message and returns false.
     */
    protected boolean saveProfile(File profileFile) {
        try {
            FileOutputStream os = new FileOutputStream(profileFile);
            try {
                profile.save(os);
            } finally {
                os.close();
            }
            return true;
        }
        catch (IOException e) {
            MessageBus.dispatch(new TypedValue("Failed to save profile. " + e.getMessage()));
        }
        return false;
    }

    /**
     * Copies sourceFile into numbered part files of at most maxChunkBytes each, 1024 bytes per
     * read. A 2500-byte file with a 1024-byte chunk gives parts 1, 2 and 3 of 1024, 1024 and 452
     * bytes.
     */
    protected void splitFile(File sourceFile, boolean deleteSource) throws IOException {
        DataInputStream fi = new DataInputStream(new FileInputStream(sourceFile));
        try {
        final int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        long totalBytes = sourceFile.length();
        long copiedBytes = 0;
        // A chunk size of 0 or less (no ChunkSize in the profile) keeps the file in one part.
        long maxChunkBytes = (this.maxChunkBytes > 0) ? this.maxChunkBytes : Long.MAX_VALUE;
        // The full size is recorded under the original file name before the parts are written.
        outputIndex.addFileSize(
                sourceFile.getName(), sourceFile.length());
        int partNumber = 1;

        // An empty source file writes no part files.
        while (copiedBytes != totalBytes) {
            DataOutputStream fo = new DataOutputStream(new FileOutputStream(
                    new File(outputDirPath,
                             this.index.getPartFileName(sourceFile.getName(), partNumber))));
            long curBytes = 0;
            try {
            while (curBytes != maxChunkBytes) {
                // Each read is limited to the room left in the part: with 100 bytes left, only 100
                // bytes are read.
                int currentBufferSize = (bufferSize <= (maxChunkBytes - curBytes)) ?
                        bufferSize : (int) (maxChunkBytes - curBytes);
                int bytes = fi.read(buffer, 0, currentBufferSize);
                if (bytes != -1) {
                    fo.write(buffer, 0, bytes);
                    curBytes += bytes;
                }
                else {
                    break;
                }
             }
             } finally {
                 fo.close();
             }
             copiedBytes += curBytes;
             ++partNumber;
         }
        } finally {
            fi.close();
        }
        fi = null;
        // A failed delete is reported and does not stop the run.
        if(deleteSource) {
            if (!sourceFile.delete()) {
                MessageBus.dispatch(
                        new TypedValue(1024, "Can't delete file " + sourceFile));
            }
        }
    }

    /**
     * Deletes every queued file unless the profile turned cleanup off; failed deletes are ignored.
     */
    protected void cleanupTempFiles() {
        if(!deleteTempFiles) {
            return;
        }
        Enumeration tempEnum = tempFiles.elements();
        while (tempEnum.hasMoreElements()) {
            File f = (File)tempEnum.nextElement();
            f.delete();
        }
    }

    /**
     * Walks the record tree in order: startOffset is the subtree written before the entry,
     * endOffset the one after, and 0 means no subtree. Recursion goes as deep as the tree is tall.
     */
    protected void writeWordTree(RandomAccessFile fr, long offset, RandomAccessFile fw) throws IOException {
        fr.seek(offset);
        IndexEntry entry = new IndexEntry(fieldNumber);
        entry.read(fr);
        if (entry.startOffset != 0) {
            writeWordTree(fr, entry.startOffset, fw);
        }
        writeWord(fr, fw, entry);
        if (entry.endOffset != 0) {
            writeWordTree(fr, entry.endOffset, fw);
        }
    }

    /**
     * Skips inactive entries, then writes the word followed by one scored posting per document
     * record. It follows the chain of records through rec.timestamp until that is 0.
     */
    protected void writeWord(RandomAccessFile fr, RandomAccessFile fw,
                             IndexEntry entry) throws IOException {
        if (!entry.active) {
            return;
        }
        // A word found in 300 of 1000 documents has ratio 0.3; with a limit of 0.2 it is rejected
        // and gets no offset in fieldIndex.
        if (maxWordRatio > 0 &&
            (((double) entry.count * 1.0) / (double) this.index.getDocumentCount()) >
            maxWordRatio) {
            MessageBus.dispatch(new TypedValue(
                    "Rejecting word " + entry.item + " (" + entry.count + ")"));
            return;
        }
        // remember where this word starts in the output file
        fieldIndex.setOffset(entry.item, fw.getFilePointer());
        // write the word
        entry.item.write(fw);
        // offset of the first document record
        long nextOffset = entry.firstValue;
        StoredRecordHeader rec = new StoredRecordHeader();
        // write document positions
        while (nextOffset != 0) {
            fr.seek(nextOffset);
            rec.read(fr);
            writeEntry(fw, entry, rec);
            nextOffset = rec.timestamp;
        }
        // mark the end of the doc list
        fw.write(0);
    }

    /**
     * Each posting pairs the record's offset with its relevance from computeRelevance.
     */
    protected void writeEntry(DataOutput fw, IndexEntry entry,
                              StoredRecordHeader rec) throws IOException {
        int relevance = computeRelevance(entry, rec);
        ScoredPosting insEntry = new ScoredPosting(rec.offset,relevance);
        insEntry.write(fw);
    }

    /**
     * Gathers the record's weight and length, the word's document count, the field size and the
     * rank size from rsizes.bin, along with the collection document count and field term count.
     * The ranking algorithm turns these into one int.
     */
    protected int computeRelevance(IndexEntry entry, StoredRecordHeader rec) throws IOException {
        long docWeight = rec.version;
        long docLen = rec.count;
        long docFreq = entry.count;
        long tempRelevance = readRankSize(currentField, rec.offset);
        long fieldSize = entry.flags;
        long documentCount = this.documentCount;
        long fieldTermCount = this.fieldTermCount;
        int relevance = rankingAlgorithm.calcRelevance(docWeight, docLen, docFreq,
                        tempRelevance, fieldSize, documentCount, fieldTermCount);

        if (relevance % 128 == 0) {
            // avoid a value whose low seven bits are all zero
            ++relevance;
        }
        return relevance;
    }

    protected long readRankSize(String fieldName, long documentOffset) throws IOException {
        // The field's position in fieldNames picks the column. With 3 fields, document 5 and field
        // position 1, the seek is 4*3*8 + 8 = 104.
        int fieldIndex = this.fieldNames.indexOf(fieldName);
        if(fieldIndex == -1) {
            throw new RuntimeException("Wrong field.");
        }
        // rsizes.bin holds one record of fieldNames.size() longs per document, documents numbered
        // from 1.
        this.rankSizesFile.seek(((documentOffset-1)*fieldNames.size()*8) + fieldIndex * 8);
        return this.rankSizesFile.readLong();
    }

    /**
     * Stems a lowercased word with the English Snowball stemmer, as the search side does.
     */
    public static synchronized String stem(String word) {
        // A new stemmer is built for each call, so no state carries over between words.
        org.tartarus.snowball.ext.EnglishStemmer stemmer = new org.tartarus.snowball.ext.EnglishStemmer();
        stemmer.setCurrent(word);
        stemmer.stem();
        return stemmer.getCurrent();
    }

    /**
     * Expects exactly "-c" followed by the profile path; any other arguments print the usage line
     * and return.
     */
    public static void main(String[] args) {
        if (args.length != 2 || !args[0].equals("-c")) {
            System.out.println("Usage: Optimizer -c file.properties");
            return;
        }
        // The listener is registered before the optimizer starts, so its progress messages are
        // sent to it.
        MessageBus.addListener(new ConsoleMessageSink());
        try {
            new IndexOptimizer(
                    new File(args[1]));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
