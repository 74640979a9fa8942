import java.io.IOException;
import java.io.InputStream;

/**
 * Dumb parser for the backup .txt file. It breaks the input data into lines and assembles
 * the BEGIN / .. / END parts into a byte record.
 */
public class BackupParser
{
    private BackupRecordHandler recordHandler;
    private BufferedReader backupReader;
    
    /**
     * Goes through all input data, records contact vCard and calendar vEvent and vTodo separately.
     * Ignores all other lines, especially comments (lines starting with #) and empty lines - for extensibility.
     * @param backupFileStream the backup file's stream
     * @param recordHandler the handler for the parsed byte records
     * @throws IOException on error
     */
    public void parse(InputStream backupFileStream, BackupRecordHandler recordHandler) throws IOException
    {
        if (backupFileStream == null)  throw new IllegalArgumentException("backupFileStream may not be null");
        if (recordHandler == null)  throw new IllegalArgumentException("recordHandler may not be null");
        System.out.println("BackupParser.parse: starting...");
        this.recordHandler = recordHandler;
        backupReader = new BufferedReader (backupFileStream);
        // Reads one byte per char and getBytes below uses the same encoding, so record bytes pass
        // through unchanged, UTF-8 included.
        String readEncoding = "ISO-8859-1";
        backupReader.setReadEncoding (readEncoding);
        int lineCount = 0;
        boolean withinContact = false;
        boolean withinCalendar = false;
        boolean recordEndReached = false;
        StringBuffer recordText = new StringBuffer();
        int recordType = -1;
        String recordSubTypeName = null;
        String lineWithEol;
        // Each line keeps its line ending, so the record bytes match the file.
        while ((lineWithEol = backupReader.readLine()) != null)
        {
            lineCount ++;
            String lineEolLess = lineWithEol.trim();
            String lineEolLessUC = lineEolLess.toUpperCase();
            // Matching is trimmed and case-insensitive, while the stored text stays as read.
            if ("BEGIN:VCARD".equals(lineEolLessUC)) {
                withinContact = true;
                recordType = BackupRecordHandler.TYPE_CONTACT;
            } else if ("END:VCARD".equals(lineEolLessUC)) {
                withinContact = false;
                recordEndReached = true;
            } else if ("BEGIN:VCALENDAR".equals(lineEolLessUC)) {
                withinCalendar = true;
            } else if ("END:VCALENDAR".equals(lineEolLessUC)) {
                withinCalendar = false;
                recordEndReached = true;
            } else if (withinCalendar) {
                if ("BEGIN:VTODO".equals(lineEolLessUC)) {
                    recordType = BackupRecordHandler.TYPE_TODO;
                } else if ("BEGIN:VEVENT".equals(lineEolLessUC)) {
                    recordType = BackupRecordHandler.TYPE_EVENT;
                }
            }
            // The END line itself is taken in through recordEndReached before the record is handed
            // over.
            if (withinCalendar ||  withinContact ||  recordEndReached) {
                recordText.append(lineWithEol); // original line including its line end
            } else if (! recordEndReached) {
                // BackupScreen writes the headers in UTF-8, like the records.
                lineEolLess = new String(lineEolLess.getBytes(readEncoding), "UTF-8");
                if (lineEolLess.startsWith("# Contacts ")) {
                    // The name after the title carries over to every following record until the
                    // next header.
                    recordSubTypeName = lineEolLess.substring ("# Contacts ".length ());
                } else if (lineEolLess.startsWith("# Calendar ")) {
                    recordSubTypeName = lineEolLess.substring ("# Calendar ".length ());
                } else if (lineEolLess.startsWith("# TODO ")) {
                    recordSubTypeName = lineEolLess.substring ("# TODO ".length ());
                }
                System.out.println ("BackupParser.parse: trash line: " + lineEolLess);
            }
            if (recordEndReached) {
                // A vCalendar with several VEVENT or VTODO blocks arrives as one record typed by
                // the last BEGIN seen.
                recordHandler.handleRecord(recordType, recordSubTypeName, recordText.toString().getBytes (readEncoding));
                recordText.setLength (0);
                recordEndReached = false;
                // Resets the type but keeps the subtype name for the next record.
                recordType = -1;
            }
        }
        System.out.println("BackupParser.parse: done, #lines=" + lineCount);
    }
}
