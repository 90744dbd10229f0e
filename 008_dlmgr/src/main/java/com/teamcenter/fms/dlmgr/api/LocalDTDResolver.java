/*
 * Finds plmdInfo.dtd once, at class load, and supplies it to the XML parser whenever a document
 * refers to that DTD. resolvePath tries a series of locations and falls back to the bare file
 * name. resolveEntity opens the chosen path as a file, or failing that as a class-path resource.
 */
package com.teamcenter.fms.dlmgr.api;

import com.teamcenter.fms.dlmgr.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class LocalDTDResolver implements EntityResolver {
    static final String DTD_PATH = resolvePath();

    LocalDTDResolver() {
    }

    /**
     * Tries dm.dtd.dir, the install directory, then the user folder under task.dir (the parent of
     * the per-machine task directory), then the working directory, then a fixed source subfolder
     * under the ROOT environment variable. The first existing regular file wins. If none exists,
     * the bare name plmdInfo.dtd is returned, which resolveEntity then looks for on the class
     * path.
     */
    static String resolvePath() {
        String localDtdPath = System.getProperty("dm.dtd.dir");
        String localDtdFileName = null;
        File localDtdFile = null;
        if (localDtdPath != null && localDtdPath.length() != 0) {
            localDtdFileName = localDtdPath + File.separator + "plmdInfo.dtd";
            localDtdFile = new File(localDtdFileName);
            if (localDtdFile.exists() && localDtdFile.isFile()) {
                return localDtdFileName;
            }
        }

        localDtdPath = Constants.DM_INSTALL_DIR;
        localDtdFileName = localDtdPath + File.separator + "plmdInfo.dtd";
        localDtdFile = new File(localDtdFileName);
        if (!localDtdFile.exists() || !localDtdFile.isFile()) {
            localDtdPath = System.getProperty("task.dir", Constants.DM_DEFAULT_TASK_DIR);
            localDtdFileName = localDtdPath + File.separator + System.getProperty("user.name") + File.separator + "plmdInfo.dtd";
            localDtdFile = new File(localDtdFileName);
            localDtdFileName = localDtdFile.getAbsolutePath();
            if (!localDtdFile.exists() || !localDtdFile.isFile()) {
                localDtdFile = new File("plmdInfo.dtd");
                localDtdFileName = localDtdFile.getAbsolutePath();
                if (!localDtdFile.exists() || !localDtdFile.isFile()) {
                    localDtdPath = System.getenv("ROOT");
                    if (localDtdPath != null && localDtdPath.length() != 0) {
                        localDtdFileName = localDtdPath + File.separator + "src" + File.separator + "FMSDownloadManager" + File.separator + "plmdInfo.dtd";
                        localDtdFile = new File(localDtdFileName);
                        if (localDtdFile.exists() && localDtdFile.isFile()) {
                            return localDtdFileName;
                        }
                    }

                    localDtdFileName = "plmdInfo.dtd";
                }
            }
        }

        return localDtdFileName;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        String dtdSource = "";
        if ("plmdInfo.dtd".equals(systemId)) {
            dtdSource = DTD_PATH;
        } else if (systemId != null && systemId.endsWith("/plmdInfo.dtd")) {
            dtdSource = DTD_PATH;
        }

        if (dtdSource != "") {
            File dtdFile = new File(dtdSource);
            InputStream dtdStream = null;
            InputSource source;
            if (dtdFile.exists() && dtdFile.isFile()) {
                dtdStream = new FileInputStream(dtdFile);
                source = new InputSource(dtdStream);
                source.setPublicId(systemId);
                return source;
            }

            // A path that is not a file on disk, such as the bare name, is looked up as a
            // class-path resource; if that is missing too, null is returned.
            URL dtdUrl = this.getClass().getClassLoader().getResource(dtdSource);
            if (dtdUrl != null) {
                dtdStream = dtdUrl.openStream();
                source = new InputSource(dtdStream);
                source.setPublicId(systemId);
                return source;
            }
        }

        return null;
    }
}
