/*
 * Opens named input streams: a name starting with a colon maps to a .dat resource on the system
 * class path, anything else to a file under basePath or the working directory.
 */
package com.lanbera.quest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceFileLocator implements StreamOpener {
  private String basePath;

  public ResourceFileLocator() {
  }

  public ResourceFileLocator(String basePath) {
    this.basePath = basePath;
  }

  public java.io.InputStream openStream(String name) throws IOException {

    // Example: :data/words drops the colon and directory part and opens words.dat; a missing
    // resource throws IOException.
    if (name.startsWith(":")) {
      String resourceName = name.substring(1);

      int lastSlash = resourceName.lastIndexOf("/");
      if (lastSlash != -1)
        resourceName = resourceName.substring(lastSlash + 1);
      resourceName = resourceName + ".dat";

      InputStream stream = ClassLoader.getSystemResourceAsStream(resourceName);

      if (stream == null)
        throw new IOException("Can't open " + resourceName);

      return stream;
    }
    else if (basePath != null) {
      return new FileInputStream(new File(basePath,name));
    }
    else
      return new FileInputStream(new File(name));
  }
}
