package app.export;

import android.text.TextUtils;

/**
 * An export copied to a document the user picked: the local temp file it came from, the name and
 * place the document provider reports, its type and size.
 */
public class ExportRecord {
    private String fileName;
    private String displayName;
    private String documentLabel;
    private ExportSettings.ExportFileType type = ExportSettings.ExportFileType.Unknown;
    private long size;

    /** The name of the local temp file the export was copied from. */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** The document's name as the provider reports it. */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** A readable place of the document, e.g. "Downloads". */
    public void setDocumentLabel(String documentLabel) {
        this.documentLabel = documentLabel;
    }

    public void setType(ExportSettings.ExportFileType type) {
        this.type = type;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public ExportSettings.ExportFileType getFileType() {
        return type;
    }

    /** The document's name, or the temp file's name when the provider gave none. */
    public String getFileName() {
        return TextUtils.isEmpty(displayName) ? fileName : displayName;
    }

    public String getTempFileName() {
        return fileName;
    }

    public long getFileSize() {
        return size;
    }

    public String getLocation() {
        return documentLabel;
    }
}
