/*
 * Stand-in for the phone's PIM store (JSR-75 javax.microedition.pim), which a phone provides and no
 * served package implements: only the members that MobileBackup calls.
 *
 * The store is the folder named by the system property "pim.store" (by default
 * ${user.home}/.microemulator/pim), with a sub-folder for each list type (Contacts, Events, ToDos)
 * and a file <list name>.txt for each list, holding its items' vCard or vCalendar text one after
 * another in UTF-8. The first list of a type, by name, is its default list.
 */
package javax.microedition.pim;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Vector;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int EVENT_LIST = 2;
    public static final int TODO_LIST = 3;
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;

    /** Folder of each list type, and the name of its default list when it has none. */
    private static final String[] TYPE_NAMES = {"Contacts", "Events", "ToDos"};

    private static final PIM s_instance = new PIM();

    public static PIM getInstance() {
        return s_instance;
    }

    public String[] listPIMLists(int pimListType) {
        String[] files = folder(pimListType).list();
        Vector names = new Vector();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].endsWith(".txt")) {
                names.addElement(files[i].substring(0, files[i].length() - ".txt".length()));
            }
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        Arrays.sort(result);
        return result;
    }

    /** Opens the type's default list; a type without lists gets one, written at its first commit. */
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        String[] lists = listPIMLists(pimListType);
        String name = lists.length > 0 ? lists[0] : TYPE_NAMES[pimListType - 1];
        return StoreList.open(pimListType, new File(folder(pimListType), name + ".txt"));
    }

    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        File file = new File(folder(pimListType), name + ".txt");
        if (!file.isFile()) {
            throw new PIMException("No such PIM list: " + name);
        }
        return StoreList.open(pimListType, file);
    }

    public String[] supportedSerialFormats(int pimListType) {
        return pimListType == CONTACT_LIST ? new String[] {"VCARD/2.1", "VCARD/3.0"} : new String[] {"VCALENDAR/1.0"};
    }

    /**
     * The dataFormat is ignored and the stored text is written as it is, unlike JSR-75, which
     * writes the named format and rejects one it does not support.
     */
    public void toSerialFormat(PIMItem item, OutputStream os, String enc, String dataFormat)
        throws PIMException, UnsupportedEncodingException {
        byte[] data = ((StoreItem) item).m_text.getBytes(enc);
        try {
            os.write(data);
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
    }

    /** Reads every vCard and vCalendar item of the stream; the items belong to no list. */
    public PIMItem[] fromSerialFormat(InputStream is, String enc) throws PIMException, UnsupportedEncodingException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            for (int count; (count = is.read(buffer)) > 0;) {
                data.write(buffer, 0, count);
            }
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
        Vector items = parse(new String(data.toByteArray(), enc), null);
        if (items.isEmpty()) {
            throw new PIMException("No vCard or vCalendar data");
        }
        PIMItem[] result = new PIMItem[items.size()];
        items.copyInto(result);
        return result;
    }

    private static File folder(int pimListType) {
        if (pimListType < CONTACT_LIST || pimListType > TODO_LIST) {
            throw new IllegalArgumentException("Not a PIM list type: " + pimListType);
        }
        String home = System.getProperty("user.home") + "/.microemulator/pim";
        return new File(System.getProperty("pim.store", home), TYPE_NAMES[pimListType - 1]);
    }

    /**
     * Splits the text into items of the given list, typed by their content: a VCARD is a contact,
     * a VCALENDAR with a VEVENT an event and one with a VTODO a to-do. Each line is a
     * "name:value" line or the folded rest of one; lines end with CRLF.
     */
    static Vector parse(String text, StoreList list) throws PIMException {
        Vector items = new Vector();
        StringBuffer item = new StringBuffer();
        String end = null;
        int type = 0;
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim().toUpperCase();
            if (end == null && line.length() == 0) {
                continue;
            } else if (end == null && line.equals("BEGIN:VCARD")) {
                end = "END:VCARD";
                type = CONTACT_LIST;
            } else if (end == null && line.equals("BEGIN:VCALENDAR")) {
                end = "END:VCALENDAR";
                type = 0;
            } else if (end == null) {
                throw new PIMException("Neither vCard nor vCalendar: " + lines[i]);
            } else if (end.equals("END:VCALENDAR") && line.equals("BEGIN:VEVENT")) {
                type = EVENT_LIST;
            } else if (end.equals("END:VCALENDAR") && line.equals("BEGIN:VTODO")) {
                type = TODO_LIST;
            } else if (line.length() > 0 && line.indexOf(':') < 0 && " \t".indexOf(lines[i].charAt(0)) < 0) {
                throw new PIMException("Neither a vCard nor a vCalendar line: " + lines[i]);
            }
            item.append(lines[i]).append("\r\n");
            if (line.equals(end)) {
                if (type == 0) {
                    throw new PIMException("vCalendar without VEVENT or VTODO");
                }
                items.addElement(StoreItem.create(type, list, item.toString()));
                item.setLength(0);
                end = null;
            }
        }
        if (end != null) {
            throw new PIMException("Missing " + end);
        }
        return items;
    }
}
