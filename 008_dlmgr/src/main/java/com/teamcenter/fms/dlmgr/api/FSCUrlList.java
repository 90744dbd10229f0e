/*
 * Holds the URL list, signature and key name read from one bootstrapInfo element, and writes them
 * back out as the same kind of element. processElement collects every fscUrl property plus the
 * first signature and keyName. It then asks a URLListAuthenticator, built around this object, to
 * validate the URLs against the task file name. Only validated URLs are kept; otherwise the list
 * holds the fakeurls array, plus the localized message if validation threw.
 */
package com.teamcenter.fms.dlmgr.api;

import com.teamcenter.fms.ticket.URLUTF8Encoder;
import com.teamcenter.mld.logging.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

public class FSCUrlList {
    private static final Log DM_LOGGER = new Log(DMTaskParser.class);
    private static final String ELEMENT_NAME = "bootstrapInfo";
    private static final String PROPERTY_ELEMENT = "property";
    private static final String URL_PROPERTY = "fscUrl";
    private static final String SIGNATURE_PROPERTY = "signature";
    private static final String KEYNAME_PROPERTY = "keyName";
    private static final String PROPERTY_NAME = "name";
    private static final String PROPERTY_VALUE = "value";
    /**
     * Single-entry array that replaces the URLs whenever validation fails or throws.
     */
    private static final String[] fakeurls = new String[]{"NonRetryableError"};
    private String[] urls = null;
    private String[] assignedFSCs = null;
    private String signature = null;
    private String keyName = null;
    private boolean valid = false;
    private URLListAuthenticator authenticator;
    private String localizedErrorText = null;

    private FSCUrlList() {
        this.authenticator = new URLListAuthenticator(this);
    }

    /**
     * Only property children are read, and names other than fscUrl, signature and keyName are
     * ignored. URL and key name values are URL-decoded while the signature is kept as written. A
     * repeated signature or key name is ignored with a warning.
     */
    protected static FSCUrlList processElement(Element elem, Element parent, String taskFileName) {
        FSCUrlList urlList = new FSCUrlList();
        ArrayList<String> urlArray = new ArrayList<>();
        Iterator iterator = elem.getChildren().iterator();

        while(iterator.hasNext()) {
            Element nestedElem = (Element)iterator.next();
            if ("property".equals(nestedElem.getName())) {
                String name = nestedElem.getAttributeValue("name");
                String value;
                if ("fscUrl".equals(name)) {
                    value = URLUTF8Encoder.decode(nestedElem.getAttributeValue("value"));
                    urlArray.add(value);
                } else if (!"signature".equals(name)) {
                    if ("keyName".equals(name)) {
                        if (urlList.keyName != null) {
                            DM_LOGGER.warn("Multiple key name properties are not permitted in one bootstrapInfo element.");
                        } else {
                            value = URLUTF8Encoder.decode(nestedElem.getAttributeValue("value"));
                            urlList.keyName = value;
                        }
                    }
                } else if (urlList.signature != null) {
                    DM_LOGGER.warn("Multiple signature properties are not permitted in one bootstrapInfo element.");
                } else {
                    value = nestedElem.getAttributeValue("value");
                    urlList.signature = value;
                }
            }
        }

        String[] urlAsArray = urlArray.toArray(new String[urlArray.size()]);

        try {
            // setValid stores and returns the result, so valid is true exactly when the URLs are
            // kept; if validate throws, valid keeps its false default.
            if (urlList.setValid(urlList.authenticator.validate(urlAsArray, taskFileName))) {
                urlList.urls = urlAsArray;
            } else {
                urlList.urls = fakeurls;
            }
        } catch (URLValidationException uve) {
            urlList.localizedErrorText = uve.getLocalizedMessage();
            urlList.urls = fakeurls;
        }

        return urlList;
    }

    /**
     * Writes the URLs, then the signature, then the key name, encoding the URLs and key name to
     * mirror the decoding in processElement. After a failed validation it writes the fakeurls
     * entry rather than the URLs that were read.
     */
    protected Element generateElement(Document document) {
        Element newElem = new Element("bootstrapInfo");
        int i;
        Element childElem;
        String url;
        for(i = 0; i < this.urls.length; ++i) {
            url = this.urls[i];
            childElem = new Element("property");
            childElem.setAttribute("name", "fscUrl");
            childElem.setAttribute("value", URLUTF8Encoder.encode(url));
            newElem.addContent(childElem);
        }

        if (this.signature != null) {
            childElem = new Element("property");
            childElem.setAttribute("name", "signature");
            childElem.setAttribute("value", this.signature);
            newElem.addContent(childElem);
        }

        if (this.keyName != null) {
            childElem = new Element("property");
            childElem.setAttribute("name", "keyName");
            childElem.setAttribute("value", URLUTF8Encoder.encode(this.keyName));
            newElem.addContent(childElem);
        }

        return newElem;
    }

    private boolean setValid(boolean isValid) {
        this.valid = isValid;
        return this.valid;
    }

    public boolean isValid() {
        return this.valid;
    }

    protected boolean isEmpty() {
        return this.urls == null || this.urls.length == 0;
    }

    public String[] getAssignedFSCs() {
        return this.assignedFSCs;
    }

    public String[] toStringArray() {
        return this.urls;
    }

    /**
     * After a failed validation this counts the one fakeurls entry.
     */
    public int size() {
        return this.urls == null ? 0 : this.urls.length;
    }

    /**
     * Only the first non-null call takes effect; once assignedFSCs is set, later values are
     * ignored and the authenticator is not updated again.
     */
    public void setValues(String[] newValues) {
        if (this.assignedFSCs == null) {
            this.authenticator.setValues(newValues);
            this.assignedFSCs = newValues;
        }

    }

    public String getSignature() {
        return this.signature;
    }

    public String getKeyName() {
        return this.keyName;
    }

    public String getLocalizedErrorText() {
        return this.localizedErrorText;
    }
}
