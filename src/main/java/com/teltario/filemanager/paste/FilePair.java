/*
 * Holds one source and target file pair, set once by the constructor and only read afterwards.
 */
package com.teltario.filemanager.paste;

import java.io.File;

public class FilePair {

    private File source;
    private File target;

    public FilePair(File src, File dst){
        source = src;
        target = dst;
    }

    public File getSource(){
        return this.source;
    }

    public File getTarget(){
        return this.target;
    }
}
