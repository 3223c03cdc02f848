// Stand-in for the UVC camera library (not served by any registry): where a recording goes and what it reports.
package com.herohan.uvcapp;

import java.io.File;
import java.io.FileDescriptor;

public class VideoCapture {
    public static final class OutputFileOptions {
        final File file; final FileDescriptor fd;
        OutputFileOptions(File file, FileDescriptor fd) {this.file=file; this.fd=fd;}
        public static final class Builder {
            final File file; final FileDescriptor fd;
            public Builder(File file) {this.file=file; fd=null;}
            public Builder(FileDescriptor fd) {this.fd=fd; file=null;}
            public OutputFileOptions build() {return new OutputFileOptions(file, fd);}
        }
    }
    public static final class OutputFileResults {}
    public interface OnVideoCaptureCallback {
        void onStart();
        void onVideoSaved(OutputFileResults results);
        void onError(int code, String message, Throwable cause);
    }
}
