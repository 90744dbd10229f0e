package com.lanbera.quest.io;

import com.lanbera.quest.digest.VolumeInputStream;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens data files through a resource loader. A file for which the index
 * names a volume size is read as its volumes name_1, name_2, ... in turn,
 * up to the first volume that is missing.
 */
public class LoaderStreamFactory implements StreamFactory {
    protected ResourceLoader loader;
    protected IndexDescriptor index;

    public LoaderStreamFactory(ResourceLoader loader, IndexDescriptor index) {
        this.loader = loader;
        this.index = index;
    }

    public ResourceStream open(String name) throws IOException {
        InputStream in;
        long volumeSize = index.getOffset(name);
        if (volumeSize > 0) {
            in = new VolumeInputStream(new ResourceLoader() {
                public InputStream createStream(String volume) throws IOException {
                    try {
                        return loader.createStream(volume);
                    } catch (FileNotFoundException e) {
                        throw new EOFException(volume);
                    }
                }
            }, name, index, volumeSize, -1);
        } else {
            in = loader.createStream(name);
        }
        if (in == null) {
            throw new IOException("Can't open " + name);
        }
        return new ResourceStream(new BufferedInputStream(in));
    }
}
