package net.vallara.ads.common.connection;

import java.io.File;
import java.io.InputStream;

/**
 * One part of a multipart POST body: a file or a plain form value.
 */
public class AcbHttpMultiPart {
    private final String name;
    private String filename;
    private String contentType;
    private File uploadFile;
    private String value;

    public AcbHttpMultiPart(String name, String filename, String contentType, File uploadFile) {
        this.name = name;
        this.filename = filename;
        this.contentType = contentType;
        this.uploadFile = uploadFile;
    }

    public AcbHttpMultiPart(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public boolean isFilePart() {
        return uploadFile != null;
    }

    /**
     * File parts are read from their file, so no stream is held here.
     */
    public InputStream getInputStream() {
        return null;
    }

    public File getUploadFile() {
        return uploadFile;
    }

    public String getName() {
        return name;
    }

    public String getFilename() {
        return filename;
    }

    public String getContentType() {
        return contentType;
    }

    public String getValue() {
        return value;
    }
}
