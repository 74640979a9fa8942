/*
 * Drives the Backup MIDlet in a headless emulator through Phone: it picks main-list entries by
 * index and presses commands by label, then checks the screens, alerts, PIM store files and backup
 * files that result. All tests share the main list that start() gets once. Before each test,
 * backToMainList empties the store and the Backup folders of roots c and e, and shows the main
 * list again. The backup file root is set through a static call, so one test's choice carries into
 * the next. For that reason each test that writes or reads a backup file sets the root itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Works the Backup MIDlet through its main list, as a user does. */
public class BackupMidletTest {
    /**
     * The PIM stub uses this same folder when the pim.store property is unset.
     */
    private static final File STORE = new File(Phone.HOME, "pim");
    /**
     * The emulated file system roots c/ and e/ are its sub-folders c and e.
     */
    private static final File ROOTS = new File(Phone.HOME, "filesystem");
    /**
     * vCard, vCalendar and backup file lines all end with CRLF.
     */
    private static final String EOL = "\r\n";

    private static List s_main;

    @BeforeClass
    public static void start() throws Exception {
        // Blocks until the MainScreen shows.
        s_main = (List) Phone.start();
    }

    @Before
    public void backToMainList() throws Exception {
        // Phone.delete ignores folders that don't exist, so a test always starts with an empty
        // store and no earlier backup files.
        Phone.delete(STORE);
        Phone.delete(new File(ROOTS, "c/Backup"));
        Phone.delete(new File(ROOTS, "e/Backup"));
        // A previous test may have ended on another screen, such as an alert or the root list.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(s_main);
        Phone.waitFor(MainScreen.class);
    }

    @Test
    public void startShowsMainList() throws Exception {
        String[] entries = {"Backup phone", "Set backup file root", "Set debug", "Restore backup", "Help"};
        // The choose calls below rely on this order: 0 Backup, 1 root, 2 debug, 3 restore, 4 help.
        assertEquals(entries.length, s_main.size());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], s_main.getString(i));
        }
        assertEquals(Command.EXIT, Phone.command("Exit").getCommandType());
    }

    @Test
    public void helpShowsHelpTextAndBackReturns() throws Exception {
        Phone.choose(MainScreen.class, 4);
        Form help = (Form) Phone.waitFor(HelpScreen.class);
        InputStream in = getClass().getResourceAsStream("/help.txt");
        // The delimiter \A makes the whole stream one token, so the help text must match exactly.
        assertEquals(new Scanner(in, "US-ASCII").useDelimiter("\\A").next(), ((StringItem) help.get(0)).getText());
        Phone.press("Back");
        Phone.waitFor(MainScreen.class);
    }

    @Test
    public void setDebugFlipsDebugAndSaysSo() throws Exception {
        // The second choose flips DEBUG back, so later tests see its first value.
        boolean debug = Backup.DEBUG;
        Phone.choose(MainScreen.class, 2);
        Alert alert = (Alert) Phone.waitFor(Alert.class);
        assertEquals(!debug, Backup.DEBUG);
        assertEquals("Debug set to: " + !debug, alert.getString());
        Phone.choose(MainScreen.class, 2);
        Phone.waitFor(Alert.class);
        assertEquals(debug, Backup.DEBUG);
    }

    @Test
    public void backupWritesEveryListUnderItsHeader() throws Exception {
        // The umlauts check that the text round-trips through UTF-8.
        store("Contacts/Personal", vcard("J\u00f6rg M\u00fcller") + vcard("Bob"));
        store("Contacts/Business", vcard("Anna"));
        store("Events/Work", vcalendar("VEVENT", "Review"));
        store("Events/Holidays", vcalendar("VEVENT", "Beach") + vcalendar("VEVENT", "Hike"));
        store("ToDos/Home", vcalendar("VTODO", "Milk"));
        store("ToDos/Shop", vcalendar("VTODO", "Bread") + vcalendar("VTODO", "Tea"));
        BackupFileFactory.setFilesystemRoot("e/");
        // The file name carries today's date in yyyyMMdd form. A second backup on the same day
        // therefore writes the same file.
        File backup = new File(ROOTS, "e/Backup/Backup-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt");

        String status = backup();
        assertTrue(status, status.indexOf("Personal\n    2 items exported") >= 0);
        String shopGone = section("Contacts", "Contacts/Business") + section("Contacts", "Contacts/Personal")
            + section("Calendar", "Events/Holidays") + section("Calendar", "Events/Work") + section("TODO", "ToDos/Home");
        assertEquals(shopGone + section("TODO", "ToDos/Shop"), Phone.read(backup));

        // A second, shorter backup on the same day leaves nothing of the first behind.
        new File(STORE, "ToDos/Shop.txt").delete();
        backup();
        // Matching shopGone shows the file was rewritten from the start, not appended to.
        assertEquals(shopGone, Phone.read(backup));
    }

    @Test
    public void backupLeavesTheThreadThatPressedStartFree() throws Exception {
        // The backup's first status line waits for Start to return, as a PIM permission prompt
        // waits for the event thread.
        final CountDownLatch returned = new CountDownLatch(1);
        // An array, so the anonymous stream can set it.
        final boolean[] waited = {false};
        PrintStream out = System.out;
        System.setOut(new PrintStream(out, true) {
            public void println(String line) {
                super.println(line);
                try {
                    // If Start printed this line on the pressing thread, countDown would not have
                    // run yet, await would time out after 5 s and return false. waited turns true
                    // only when the line comes from another thread after Start returned. |= keeps
                    // that true.
                    waited[0] |= line.endsWith("Backup started...") && returned.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        });
        try {
            BackupFileFactory.setFilesystemRoot("e/");
            Phone.choose(MainScreen.class, 0);
            Phone.waitFor(BackupScreen.class);
            Phone.press("Start");
            returned.countDown();
            Phone.press("Back");
        } finally {
            // Restored even when the test fails, so later tests print normally.
            System.setOut(out);
        }
        assertTrue(waited[0]);
    }

    @Test
    public void chosenRootTakesTheNextBackup() throws Exception {
        Phone.choose(MainScreen.class, 1);
        List roots = (List) Phone.waitFor(RootFsScreen.class);
        // One item for each of the roots c/ and e/. Each item's text is the root followed by its
        // used and available sizes.
        assertEquals(2, roots.size());
        assertTrue(roots.getString(0), roots.getString(0).startsWith("c/\n  Used: "));
        Phone.choose(RootFsScreen.class, 0);
        assertEquals("Backup file root set to: c/", ((Alert) Phone.waitFor(Alert.class)).getString());
        Phone.waitFor(MainScreen.class);
        backup();
        // setUp emptied c/Backup, so the single file there is the backup just made.
        assertEquals(1, new File(ROOTS, "c/Backup").list().length);
    }

    @Test
    public void restoreImportsIntoTheNamedOrDefaultLists() throws Exception {
        store("Contacts/Personal", "");
        store("Events/Work", "");
        store("ToDos/Home", "");
        BackupFileFactory.setFilesystemRoot("e/");
        // The middle vCard's "no vCard line" has no colon, so the PIM stub rejects it. That gives
        // "Failed records: 1", while Jörg and Bob are still imported.
        Phone.write(new File(ROOTS, "e/Backup/Backup.txt"), "# Contacts Personal" + EOL + vcard("J\u00f6rg") + EOL
            + "BEGIN:VCARD" + EOL + "no vCard line" + EOL + "END:VCARD" + EOL + vcard("Bob")
            + "# Calendar Work" + EOL + vcalendar("VEVENT", "Review") + "# TODO Gone" + EOL + vcalendar("VTODO", "Milk"));

        Phone.choose(MainScreen.class, 3);
        Phone.waitFor(RestoreScreen.class);
        Phone.press("Start");
        // Polls for about 10 s at most, then returns the text anyway so the assertion shows it.
        String status = waitForStatus("Restore finished");
        assertTrue(status, status.indexOf("2 contacts, 1 events, 1 TODOs. Failed records: 1.") >= 0);
        assertTrue(status, status.indexOf("couldn't be opened (defaults used instead): TODO Gone") >= 0);
        assertEquals(vcard("J\u00f6rg") + vcard("Bob"), Phone.read(new File(STORE, "Contacts/Personal.txt")));
        assertEquals(vcalendar("VEVENT", "Review"), Phone.read(new File(STORE, "Events/Work.txt")));
        assertEquals(vcalendar("VTODO", "Milk"), Phone.read(new File(STORE, "ToDos/Home.txt")));
    }

    @Test
    public void restoreWithoutBackupFileSaysSo() throws Exception {
        // setUp deleted e/Backup, so there is no file to open.
        BackupFileFactory.setFilesystemRoot("e/");
        Phone.choose(MainScreen.class, 3);
        Phone.waitFor(RestoreScreen.class);
        Phone.press("Start");
        String message = ((Alert) Phone.waitFor(Alert.class)).getString();
        assertTrue(message, message.startsWith("Failed to open the backup file."));
    }

    /** Runs Backup phone from the main list and returns its status text. */
    private static String backup() throws Exception {
        Phone.choose(MainScreen.class, 0);
        Phone.waitFor(BackupScreen.class);
        Phone.press("Start");
        // The form is kept so its text can still be read after Back leaves it.
        Form screen = (Form) Phone.waitFor(BackupScreen.class);
        Phone.press("Back");
        return Phone.text(screen);
    }

    private static String waitForStatus(String status) throws Exception {
        // Must be called while the restore form shows.
        Form screen = (Form) Phone.current();
        for (int i = 0; i < 200 && Phone.text(screen).indexOf(status) < 0; i++) {
            Thread.sleep(50);
        }
        return Phone.text(screen);
    }

    private static void store(String list, String items) throws Exception {
        // For example, "Contacts/Personal" becomes STORE/Contacts/Personal.txt, the stub's file
        // for that list.
        Phone.write(new File(STORE, list + ".txt"), items);
    }

    /** What a backup writes for the store's list, e.g. "Events/Work" under the title "Calendar". */
    private static String section(String title, String list) throws Exception {
        // A backup puts a blank line after each record. The extra CRLF after every END:VCARD or
        // END:VCALENDAR line yields that.
        String items = Phone.read(new File(STORE, list + ".txt")).replaceAll("END:(VCARD|VCALENDAR)\r\n", "$0\r\n");
        // For example, ("Calendar", "Events/Work") gives a divider, "# Calendar Work", a divider,
        // the items and then two line breaks.
        return BackupScreen.DIVIDER + EOL + "# " + title + " " + list.substring(list.indexOf('/') + 1) + EOL
            + BackupScreen.DIVIDER + EOL + items + EOL + EOL;
    }

    private static String vcard(String name) {
        return "BEGIN:VCARD" + EOL + "VERSION:3.0" + EOL + "FN:" + name + EOL + "END:VCARD" + EOL;
    }

    private static String vcalendar(String component, String summary) {
        return "BEGIN:VCALENDAR" + EOL + "VERSION:1.0" + EOL + "BEGIN:" + component + EOL + "SUMMARY:" + summary + EOL
            + "END:" + component + EOL + "END:VCALENDAR" + EOL;
    }
}
