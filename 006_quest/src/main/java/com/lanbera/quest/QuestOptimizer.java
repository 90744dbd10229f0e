/*
 * Rewrites an index from the working directory into the output directory, and the constructor does
 * the whole run. It loads the profile and the input index, then handles each field in turn. For
 * each field it walks every stored word tree in order, writes each active word with its scored
 * postings to a per-field output file, and splits that file into numbered parts. It then records
 * page offsets into the document file, splits that file, saves the new index file, deletes queued
 * intermediate files and stamps the profile. writeWordTree, writeWord, writeRecord and
 * computeRelevance rely on per-field state (fieldId, currentField, totalCount, wordIndex) that the
 * field loop sets first.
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

/**
 * Optimizes a quest index.
 *
 */
public class QuestOptimizer {

    int fieldId;

    IndexProfile profile;

    File questFile;

    /**
     * Fraction of documents above which writeWord drops a word; the profile percentage is divided
     * by 100, so 5 becomes 0.05, and any value of 0 or less turns the check off.
     */
    double maxWordRatio = -1;

    IndexFile inputIndex;

    IndexFile outputIndex;

    /**
     * Document count of the input index, passed to the ranking algorithm as the number of
     * documents.
     */
    long documentCount;

    /**
     * Word index of the output field being written; writeWord records here where each kept word
     * starts in the output data file.
     */
    WordIndex wordIndex;

    String indexDir;

    String outputDir;

    String indexFileName;


    /**
     * Table of longs with one row per document and one column per field, in fieldNames order;
     * readFieldValue reads it, and it is open only during the field loop.
     */
    RandomAccessFile fieldSizesFile;

    /**
     * List of all field names.
     */
    Vector fieldNames;

    /**
     * Current field name.
     */
    String currentField;

    /**
     * Total count for current field.
     */
    long totalCount = 0;

    /**
     * Used when the profile names no ranking model; otherwise it is replaced by an instance of the
     * named class.
     */
    RankingAlgorithm rankingAlgorithm = new TermFrequencyRanking();

    /**
     * Maximum size of each db piece
     */
    long blockSize = -1;

    /**
     * List of intermediate files that should be deleted later.
     */
    Vector tempFiles = new Vector();

    /**
     * If false, leave temporary files around.
     */
    boolean deleteTempFiles = true;

    public QuestOptimizer(File file) throws IndexException, IOException {
        MessageBus.dispatch(new TypedValue("QuestEngine Optimizer (Build:" + QuestConfig.getBuildNumber() + ")"));
        MessageBus.dispatch(new TypedValue("Copyright 1997-1999, Example Software. All rights reserved."));
        if (!QuestConfig.getLicense().isRegistered()) {
            MessageBus.dispatch(new TypedValue("UNREGISTERED"));
        }
        questFile = file;
        InputStream fs = new FileInputStream(questFile);
        profile = new IndexProfile();
        profile.load(fs);
        fs.close();
        System.gc();

        MessageBus.dispatch(new TypedValue(1, "Optimizing..."));
        // -1 means no limit, so only other values are turned from a percentage into a fraction.
        maxWordRatio = profile.getIgnoreLimitPercentage();
        if (maxWordRatio != -1) {
            maxWordRatio = maxWordRatio/100;
        }
        // The profile gives the chunk size in units of 1024 bytes, e.g. 64 becomes 65536 bytes; 0
        // or less leaves it unchanged, and splitFile then writes a single part.
        blockSize = profile.getChunkSize();
        if (blockSize > 0) {
            blockSize *= 1024;
        }
        deleteTempFiles = profile.isDoCleanup();

        String rankClass = profile.getRankingModel();
        if (rankClass != null) {
            try {
                // A failure here is reported and the constructor returns at once, so no directory
                // checks and no optimization take place.
                rankingAlgorithm = (RankingAlgorithm)
                        Class.forName(rankClass).newInstance();
            } catch (Exception rae) {
                MessageBus.dispatch(new TypedValue("Failed to load ranking algorithm " +
                        rankClass));
                MessageBus.dispatch(new TypedValue(1024, rae));
                return;
            }
        }
        // A file given without a directory has no parent, so "." makes the relative working and
        // output directories resolve against the current directory.
        String basePath = questFile.getParent();
        if (basePath == null) {
            basePath = ".";
        }
        indexDir = (IndexProfile.resolveFile(basePath, profile.getWorkingDir())).getAbsolutePath();
        outputDir = (IndexProfile.resolveFile(basePath, profile.getOutputDir())).getAbsolutePath();
        indexFileName = profile.getOutputFileName();

        // Check if necessary directories exist.
        File indexDirF = new File(indexDir);
        if (!indexDirF.exists() || !indexDirF.isDirectory()) {
            throw new IndexException("Directory " + indexDirF + " does not exist.");
        }

        File outputDirF = new File(outputDir);
        if (!outputDirF.exists() || !outputDirF.isDirectory()) {
            throw new IndexException("Directory " + outputDirF + " does not exist.");
        }

        File dbFile = new File(indexDir, indexFileName);
        if (!dbFile.exists()) {
            throw new IndexException("Index file " + dbFile + " does not exist.");
        }

        // Clean the destination index directory.
        IndexCreator.deleteIndexFiles(outputDirF);
        // The input index supplies fields, word trees, properties and the document count for
        // everything below.
        DataInputStream ifs = new DataInputStream(new FileInputStream(dbFile));
        inputIndex = new IndexFile();
        try {
            inputIndex.load(ifs);
        } finally {
            ifs.close();
        }

        // Queued files are deleted only at cleanup, after the new index has been saved.
        tempFiles.addElement(dbFile);

        File fieldSizeFile = new File(indexDir, "rsizes.bin");
        fieldSizesFile = new RandomAccessFile(fieldSizeFile, "r");
        try {

        // populate fieldNames vector
        fieldNames = new Vector(10);
        // readFieldValue uses each name's position in this list as its column in the field-sizes
        // table, so the list follows the order of inputIndex.fields().
        Enumeration e = inputIndex.fields();
        while (e.hasMoreElements()) {
            FieldEntry fd = (FieldEntry) e.nextElement();
            fieldNames.addElement(fd.getName());
        }

        outputIndex = new IndexFile(indexFileName);
        documentCount = inputIndex.getDocumentCount();

        MessageBus.dispatch(new TypedValue("Database " + dbFile));
        MessageBus.dispatch(new TypedValue("Collection size: " + documentCount + " documents"));

        // process fields
        e = inputIndex.fields();
        while (e.hasMoreElements()) {
            FieldEntry fieldEntry = (FieldEntry) e.nextElement();
            currentField = fieldEntry.getName();

            // The per-field total count is copied to the output unchanged; a missing or empty
            // value gives 0, and a non-numeric one makes Long.parseLong throw.
            String countField = "tc." + currentField;
            String countValue = inputIndex.getProperty(countField);

            outputIndex.setProperty(countField, countValue);
            if (countValue != null && countValue.length() > 0) {
                totalCount = Long.parseLong(countValue);
            } else {
                totalCount = 0;
            }

            String fieldName = fieldEntry.getName();
            // Input and output data files have the same name, one in the working directory and one
            // in the output directory.
            File dataFile = new File(indexDir, inputIndex.getFieldFileName(fieldName));
            RandomAccessFile input = new RandomAccessFile(dataFile, "r");

            File outputFile = new File(outputDir, inputIndex.getFieldFileName(fieldName));
            RandomAccessFile output = null;
            try {
            output = new RandomAccessFile(outputFile, "rw");

            // Must be set before writeWordTree, because every IndexEntry is built with it.
            fieldId = fieldEntry.getId();
            outputIndex.addField(fieldName, fieldId, fieldEntry.getOptions());

            wordIndex = outputIndex.getField(fieldName).getIndex();
            WordIndex inputWordIndex = fieldEntry.getIndex();

            // Each term here leads to the offset of a tree root in the input data file, and
            // writeWordTree writes that whole tree.
            Enumeration root = inputWordIndex.terms();
            while (root.hasMoreElements()) {
                long offset = inputWordIndex.getOffset((Term) root.nextElement());
                writeWordTree(input, offset, output);
            }

            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                } finally {
                    input.close();
                }
            }
            ifs.close();

            // split file
            splitFile(outputFile, true);
            // The unsplit output file is deleted inside splitFile; the input data file waits for
            // cleanup.
            tempFiles.addElement(dataFile);
        } // foreach field
        } finally {
        fieldSizesFile.close();
        }
        tempFiles.addElement(fieldSizeFile);

        // Process documents.
        String docLocation = inputIndex.getDocumentFileName();
        File docFile = new File(indexDir, docLocation);

        // One file offset is kept per page of documents, e.g. 25000 documents give 25 per page and
        // 1000 offsets; under 1000 documents give 0, which becomes 1, so every document is
        // recorded.
        int valuesPerPage = (int) (inputIndex.getDocumentCount()/1000);
        if (valuesPerPage == 0) {
            valuesPerPage = 1;
        }

        // The RDSC property names the record class; one instance reads the document file record by
        // record to find where each page starts.
        String entryClass = inputIndex.getProperty("RDSC");
        Document ie = null;
        try {
            ie = (Document) Class.forName(entryClass).newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IndexException("Failed to load document class " + entryClass);
        }

        // write time stamp
        outputIndex.setTimestamp(System.currentTimeMillis());

        // A usage limit stored in the input index is kept; otherwise the license's limit is used.
        if (inputIndex.getUsageLimit() > 0) {
            outputIndex.setUsageLimit(inputIndex.getUsageLimit());
        } else {
            outputIndex.setUsageLimit(QuestConfig.getLicense().getUsageLimit());
        }

        RandomAccessFile in = new RandomAccessFile(docFile, "r");
        try {

        Vector pageOffsets = new Vector();
        // Offsets are taken before reading documents 1, 1+valuesPerPage and so on, so offset k
        // points at document k*valuesPerPage+1.
        for (int i = 1; i <= inputIndex.getDocumentCount(); i++) {
            if (((i-1) % valuesPerPage) == 0) {
                pageOffsets.addElement(new Long(in.getFilePointer()));
            }
            ie.read(in);
        }

        outputIndex.setDocumentOffsets(valuesPerPage, pageOffsets);
        } finally {
        in.close();
        }

        // The document file is split but not deleted here; it is queued, so whether it goes
        // depends on deleteTempFiles.
        splitFile(docFile, false);

        tempFiles.addElement(docFile);

        // The new index file gets the input's file name, in the output directory.
        DataOutputStream ofs =
                new DataOutputStream(
                        new FileOutputStream(
                                new File(outputDir, indexFileName))
        );
        try {

        // Set index parameters.
        outputIndex.setVersion(2L);
        outputIndex.setDocumentCount(inputIndex.getDocumentCount());
        outputIndex.setProperty("RDSC", inputIndex.getProperty("RDSC"));

        // If block size is set, save it to output index.
        if (blockSize > 0) {
            outputIndex.setChunkSize(blockSize);
        }

        // License settings are copied into the output index as the ee and qv properties.
        CollectionSettings cfg = QuestConfig.getLicense();
        if (cfg.getKeyword() != null) {
            outputIndex.setProperty("ee", cfg.getKeyword());
        }
        if (cfg.isActive()) {
            outputIndex.setProperty("qv", "");
        }

        if (profile.getRemoveAccents()) {
            outputIndex.setRemoveAccents(true);
        }

        // Saving must follow the split and offset steps, because splitFile and setDocumentOffsets
        // still add data to outputIndex.
        outputIndex.save(ofs);
        } finally {
        ofs.close();
        }

        cleanup();

        MessageBus.dispatch(new TypedValue(10, "Optimization finished."));

        // The profile is written back to the file it was loaded from; a failed save is only
        // reported.
        profile.setLastOptimized(System.currentTimeMillis());
        System.gc();

        saveProfile(questFile);
    }

    /**
     * Saves current profile to the given file.
     * @param file
     * @return false if operation was unsuccessful.
     */
    protected boolean saveProfile(File file) {
        // Returns false only when opening, writing or closing throws IOException, after
        // dispatching its message.
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                profile.save(fos);
            } finally {
                fos.close();
            }
            return true;
        } catch (IOException ioe) {
            MessageBus.dispatch(new TypedValue("Failed to save profile. " + ioe.getMessage()));
            return false;
        }
    }

    /**
     * Split input file into several parts.
     * @param outputFile File to split
     * @param removeOriginal If true deletes outputFile if successfully broken
     *                       up.
     * @throws java.io.IOException
     */
    protected void splitFile(File outputFile, boolean removeOriginal) throws IOException {
        // Copies the file into parts named by getPartFileName with numbers from 1, each at most
        // blockSize bytes, and records the original size in the output index. For example,
        // blockSize 2048 and a 5000-byte file give parts of 2048, 2048 and 904 bytes.
        DataInputStream dis = new DataInputStream(
                new FileInputStream(outputFile)
        );
        try {

        byte[] buf = new byte[1024];
        long outputFileLen = outputFile.length();
        long totalRead = 0;
        // A block size of 0 or less (no ChunkSize in the profile) keeps the file in one part.
        long blockSize = (this.blockSize > 0) ? this.blockSize : Long.MAX_VALUE;

        outputIndex.addFileSize(outputFile.getName(), outputFile.length());

        // A zero-length file ends the loop at once, so it produces no part files.
        for (int packetNb = 1; totalRead != outputFileLen; packetNb++) {
            File newFile = new File(outputDir, inputIndex.getPartFileName(outputFile.getName(), packetNb));
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(newFile));
            long curRead = 0;
            try {
            while (curRead != blockSize) {
                // try to read 1k or only as much as can be read
                int read =  dis.read(buf, 0, (1024 > (blockSize - curRead)) ? (int) (blockSize - curRead) : 1024);
                // End of input closes the current part early, which makes the last part the short
                // one.
                if (read == -1) {
                    break;
                }
                dos.write(buf, 0, read);
                curRead += read;
            }
            } finally {
            dos.close();
            }
            totalRead += curRead;
        }

        } finally {
        dis.close();
        }

        // Only the caller's flag decides deletion; a failed delete is reported and the method
        // still returns normally.
        if (removeOriginal) {
            if (!outputFile.delete()) {
                MessageBus.dispatch(new TypedValue(1024, "Can't delete file " + outputFile));
            }
        }
    }

    /**
     * Deletes every queued file unless the profile turned cleanup off; failed deletes are ignored.
     */
    protected void cleanup() {
        if (!deleteTempFiles) {
            return;
        }
        Enumeration files = tempFiles.elements();
        while (files.hasMoreElements()) {
            File f = (File) files.nextElement();
            f.delete();
        }
    }

    /**
     * @param inputFile File being read.
     * @param fileOffset Offset in file
     * @param outputFile Output file
     */
    protected void writeWordTree(RandomAccessFile inputFile,
                                 long fileOffset,
                                 RandomAccessFile outputFile)
            throws IOException {
        // Reads the entry at the offset, writes its startOffset subtree, then the entry itself,
        // then its endOffset subtree, with 0 meaning no subtree. Recursion depth equals the tree
        // height, and entries that writeWord skips still have their subtrees visited.
        inputFile.seek(fileOffset);
        IndexEntry wr = new IndexEntry(fieldId);

        wr.read(inputFile);
        if (wr.startOffset != 0) {
            writeWordTree(inputFile, wr.startOffset, outputFile);
        }
        writeWord(inputFile, outputFile, wr);

        if (wr.endOffset != 0) {
            writeWordTree(inputFile, wr.endOffset, outputFile);
        }
    }

    /**
     * @param inputFile File being read.
     * @param outputFile Output file
     */
    protected void writeWord(RandomAccessFile inputFile,
                             RandomAccessFile outputFile,
                             IndexEntry wr)
            throws IOException {
        if (!wr.active) {
            return;
        }

        // reject first N% of the most common words?
        if ((maxWordRatio > 0) && ((wr.count*1.0)/
                (inputIndex.getDocumentCount()) > maxWordRatio)) {
            MessageBus.dispatch(new TypedValue("Rejecting word " + wr.item + " (" + wr.count + ")"));
            return;
        }

        // The offset is taken before the word bytes are written, so the word index points at the
        // word itself.
        wordIndex.setOffset(wr.item, outputFile.getFilePointer());
        wr.item.write(outputFile);
        long offset = wr.firstValue;

        StoredRecordHeader rr = new StoredRecordHeader();
        // Occurrences form a linked list in the input file, starting at firstValue. An offset of
        // 0 ends it.
        while (offset != 0) {
            inputFile.seek(offset);
            rr.read(inputFile);
            writeRecord(outputFile, wr, rr);

            // In each header read from the input, the timestamp field holds the offset of the next
            // occurrence.
            offset = rr.timestamp;
        }
        // A single zero byte after the postings marks the end of this word's list.
        outputFile.write(0); // end_of_list
    }

    /**
     * @throws java.io.IOException on IO error
     */
    protected void writeRecord(DataOutput out,
                               IndexEntry wr,
                               StoredRecordHeader rr)
            throws IOException {
        // Each output posting pairs the document value rr.offset with its computed relevance.
        int value = computeRelevance(wr, rr);
        ScoredPosting oc = new ScoredPosting(rr.offset, value);
        oc.write(out);
    }

    /**
     * Computes relevance from data stored in wr and rr
     * @return relevance as integer
     */
    protected int computeRelevance(IndexEntry wr, StoredRecordHeader rr)
            throws IOException {
        // Maps the stored header and entry fields onto the ranking inputs; rr.offset doubles as
        // the document id for the field-sizes lookup.
        long freq = rr.version;
        long groupSize = rr.count;
        long nbOfWordsInDoc = wr.count;
        long nbOfWordsInField = readFieldValue(currentField, rr.offset);
        long docsPerWord = wr.flags;
        long nbOfDocuments = documentCount;
        long nbOfWords = totalCount;

        int value = rankingAlgorithm.calcRelevance(
                freq, groupSize, nbOfWordsInDoc, nbOfWordsInField,
                docsPerWord, nbOfDocuments, nbOfWords
        );
        // Multiples of 128 are bumped by one, e.g. 0 becomes 1 and 256 becomes 257.
        if (value%128 == 0) { // make sure in any case that result isn't 0
            value++;
        }
        return value;
    }

    /**
     * Reads value from rsizes.bin
     * @param field Field name
     * @param docId Dcoument id
     * @return value stored in rsizes.bin for specified field and document
     * @throws java.io.IOException on IO error
     */
    protected long readFieldValue(String field, long docId)
            throws IOException {
        // Each document's row holds one 8-byte long per field, and ids start at 1. For example,
        // with 3 fields, document 5 and field position 2, the seek is 4*24+16 = 112. A name not in
        // fieldNames throws a RuntimeException.
        int fieldNb = fieldNames.indexOf(field);
        if (fieldNb == -1) {
            throw new RuntimeException("Wrong field.");
        }
        long documentRecordSize = inputIndex.getFieldCount() * 8;
        long seekTo = (docId-1)*documentRecordSize;
        fieldSizesFile.seek(seekTo + fieldNb*8);
        return fieldSizesFile.readLong();
    }

    /**
     * Expects exactly "-c" and a profile path; it registers a console sink so that messages
     * appear, and prints any exception from the run.
     */
    public static void main(String[] argv) {
        if (argv.length != 2 || !argv[0].equals("-c")) {
            System.out.println("Usage: Optimizer -c file.properties");
            return;
        }
        MessageBus.addListener(new ConsoleMessageSink());
        try {
            new QuestOptimizer(new File(argv[1]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
