package app.export;

/**
 * Export file types, date ranges and the export folders. The folders are relative to the root of
 * external storage; each type has its own folder under rootDirName.
 */
public abstract class ExportSettings {

    /** Enum names are persisted (LastExportFileType) and passed in arguments, so keep them. */
    public enum ExportFileType {
        Text,
        HTML,
        PDF,
        Unknown
    }

    /** Enum names are persisted (LastExportDateRange), so keep them. */
    public enum DateRange {
        AllTime,
        Last7Days,
        Last30Days,
        Custom
    }

    public static final String rootDirName = "DalbeTro/MyNotes/Export";
    public static final String textDirName = rootDirName + "/Text";
    public static final String htmlDirName = rootDirName + "/HTML";
    public static final String pdfDirName = rootDirName + "/PDF";
}
