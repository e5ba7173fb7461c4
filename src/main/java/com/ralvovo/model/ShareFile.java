package com.ralvovo.model;

/** A saved media file to share, with its MIME type. */
public class ShareFile {
    private final String path, mime;

    public ShareFile(String path, String mime) { this.path = path; this.mime = mime; }

    public String getPath() { return path; }
    public boolean isImage() { return mime != null && mime.startsWith("image/"); }
    public boolean isVideo() { return mime != null && mime.startsWith("video/"); }
}
