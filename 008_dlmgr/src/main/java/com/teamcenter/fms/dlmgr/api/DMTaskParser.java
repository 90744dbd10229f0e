/*
 * Parses task and transaction XML files into TaskInfo and TransactionInfo objects, logging and
 * returning null when a file is missing, empty, unreadable or invalid. Both parse methods build a
 * validating SAXBuilder whose DTD is supplied by LocalDTDResolver. They read the file as UTF-8 and
 * pass the root element and file name to the matching static factory. dumpToString renders a
 * document as indented text.
 */
package com.teamcenter.fms.dlmgr.api;

import com.teamcenter.fms.util.ExceptionCauseFinder;
import com.teamcenter.mld.logging.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class DMTaskParser {
    private static final Log DM_LOGGER = new Log(DMTaskParser.class);

    public DMTaskParser() {
    }

    /**
     * A null, missing or zero-length file is rejected before any parsing and is logged as a file
     * that could not be opened.
     */
    public TaskInfo parseTask(File taskFile) {
        SAXBuilder builder = new SAXBuilder();
        Document document = null;
        if (taskFile != null && taskFile.exists() && taskFile.length() >= 1L) {
            // Validation checks the document against its DTD; with external general entities
            // turned off, the resolver set below only serves the DTD itself.
            builder.setValidation(true);
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setEntityResolver(new LocalDTDResolver());
            InputStreamReader isr = null;
            try {
                // The file is read as UTF-8 whatever the platform default is, and the reader is
                // closed in the finally block on every path.
                isr = new InputStreamReader(new FileInputStream(taskFile), "UTF-8");
                document = builder.build(isr);
            } catch (UnsupportedEncodingException uee) {
                this.logEncodingException(taskFile, uee);
                return null;
            } catch (FileNotFoundException fnfe) {
                this.logFileException(taskFile);
                return null;
            } catch (JDOMException jde) {
                this.logJdomException(taskFile, jde);
                return null;
            } finally {
                if (isr != null) {
                    try {
                        isr.close();
                    } catch (IOException ioe) {
                        DM_LOGGER.error(ExceptionCauseFinder.getStackTraceAsString(ioe));
                    }
                }
            }

            // Guards against build returning without a document; otherwise the root is passed as
            // both element and parent, along with the file name.
            if (document == null) {
                this.logNullDocumentException(taskFile);
                return null;
            } else {
                Element root = document.getRootElement();
                return TaskInfo.processElement(root, root, taskFile.getName());
            }
        } else {
            this.logFileException(taskFile);
            return null;
        }
    }

    /**
     * Follows the same steps as parseTask but ends in TransactionInfo.processRootElement.
     */
    public TransactionInfo parseTransaction(File transFile) {
        SAXBuilder builder = new SAXBuilder();
        Document document = null;
        if (transFile != null && transFile.exists() && transFile.length() >= 1L) {
            builder.setValidation(true);
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setEntityResolver(new LocalDTDResolver());
            InputStreamReader isr = null;
            try {
                isr = new InputStreamReader(new FileInputStream(transFile), "UTF-8");
                document = builder.build(isr);
            } catch (UnsupportedEncodingException uee) {
                this.logEncodingException(transFile, uee);
                return null;
            } catch (FileNotFoundException fnfe) {
                this.logFileException(transFile);
                return null;
            } catch (JDOMException jde) {
                this.logJdomException(transFile, jde);
                return null;
            } finally {
                if (isr != null) {
                    try {
                        isr.close();
                    } catch (IOException ioe) {
                        DM_LOGGER.error(ExceptionCauseFinder.getStackTraceAsString(ioe));
                    }
                }
            }

            if (document == null) {
                this.logNullDocumentException(transFile);
                return null;
            } else {
                Element root = document.getRootElement();
                return TransactionInfo.processRootElement(root, root, transFile.getName());
            }
        } else {
            this.logFileException(transFile);
            return null;
        }
    }

    /**
     * A null file is logged as <null>, because both parse methods call this before they have ruled
     * out null.
     */
    private void logFileException(File file) {
        String filename = "<null>";
        if (file != null) {
            filename = file.getAbsolutePath();
        }

        DM_LOGGER.error("Could not open " + filename);
    }

    private void logEncodingException(File file, UnsupportedEncodingException uee) {
        String exceptionDescription = file.getAbsolutePath() + "': '" + ExceptionCauseFinder.getStackTraceAsString(uee);
        DM_LOGGER.error(exceptionDescription);
    }

    private void logJdomException(File file, JDOMException jde) {
        String exceptionDescription = file.getAbsolutePath() + "': '" + ExceptionCauseFinder.getStackTraceAsString(jde);
        DM_LOGGER.error(exceptionDescription);
    }

    private void logNullDocumentException(File file) {
        String exceptionDescription = file.getAbsolutePath() + "': Null document.";
        DM_LOGGER.error(exceptionDescription);
    }

    /**
     * Returns an empty string for a null document; otherwise it trims text, indents by three
     * spaces and breaks lines.
     */
    public static String dumpToString(Document document) {
        String result = "";
        if (document != null) {
            XMLOutputter outputter = new XMLOutputter();
            outputter.setTextTrim(true);
            outputter.setIndent("   ");
            outputter.setNewlines(true);
            result = outputter.outputString(document);
        }

        return result;
    }
}
