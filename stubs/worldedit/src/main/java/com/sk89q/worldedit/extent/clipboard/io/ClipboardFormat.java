// Stand-in for WorldEdit's API (not WorldEdit).
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.IOException;
import java.io.InputStream;

public interface ClipboardFormat {
    /**
     * The stream is the file as stored, gzip compression included.
     */
    ClipboardReader getReader(InputStream inputStream) throws IOException;
}
