/*
 * Feeds BackupParser a UTF-8 stream that holds a record before any header, a divider, headers, a
 * comment line and records. It collects each record the handler gets as "type description text"
 * and checks their count, types, header names and bytes.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.Test;

public class BackupParserTest {
    @Test
    public void parsesRecordsAcrossSegmentsWithTheirHeaders() throws Exception {
        // The CR of the second line is the 40th byte, so its LF starts the reader's next segment.
        String beforeHeader = "BEGIN:VCARD\r\nFN:Anna, before any header\r\nEND:VCARD\r\n";
        String contact = "BEGIN:VCARD\r\nFN:J\u00f6rg M\u00fcller, whose line crosses a segment\r\nEND:VCARD\r\n";
        // The file ends without a line break after this record, and the expected record text has
        // none either.
        String todo = "BEGIN:VCALENDAR\r\nBEGIN:VTODO\r\nSUMMARY:Milk\r\nEND:VTODO\r\nEND:VCALENDAR";
        String file = beforeHeader + "\r\n" + BackupScreen.DIVIDER + "\r\n# Contacts Personal\r\n# a comment\r\n"
            + contact + "\r\n# TODO Home\r\n" + todo;
        final Vector records = new Vector();

        new BackupParser().parse(new ByteArrayInputStream(file.getBytes("UTF-8")), new BackupRecordHandler() {
            public void handleRecord(int sourceType, String description, byte[] recordData) {
                records.addElement(sourceType + " " + description + " " + new String(recordData, StandardCharsets.UTF_8));
            }
        });

        assertEquals(3, records.size());
        // With no header yet, the record gets type 1 (CONTACT_LIST in the PIM stub) and a null
        // description.
        assertEquals("1 null " + beforeHeader, records.elementAt(0));
        assertEquals("1 Personal " + contact, records.elementAt(1));
        assertEquals("3 Home " + todo, records.elementAt(2));
    }
}
