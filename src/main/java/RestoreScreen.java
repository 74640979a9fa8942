/*
 * Runs a phone restore from a backup file. Pressing Start launches a background thread that opens
 * the backup stream through BackupFileFactory and hands it to BackupParser. The nested handler
 * turns each serialized record into a PIM item, imports it into a write-only list and commits it.
 * Lists are opened lazily, cached by qualified name or by type, and closed after parsing even when
 * parsing fails. The form shows a live record count and then either a statistics status or an
 * error alert; Cancel interrupts the thread and returns to the calling screen.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.ToDo;
import javax.microedition.pim.ToDoList;

/**
 * Reads the backup file and imports its records into the phone PIM lists.
 */
public class RestoreScreen
 extends Form
 implements CommandListener, Runnable
{
    /**
     * Charset passed to fromSerialFormat for every record; an IOException during deserialization
     * is reported as a likely unsupported encoding.
     */
    private static final String FILE_ENCODING = "UTF-8";

    /**
     * Used only as the owner of the Display for every screen switch here, including the error
     * alert.
     */
    private final Backup m_midlet;

    /**
     * Screen made current again when Cancel is pressed.
     */
    private final Displayable m_caller;

    private final Command m_startCommand = new Command( "Start", Command.OK, 1);
    private final Command m_returnCommand = new Command( "Cancel", Command.BACK, 1);

    /**
     * Opens the backup file for reading and, in debug mode, dumps its contents to help diagnose
     * failures.
     */
    private BackupFileFactory m_fileFactory = new BackupFileFactory();

    private StringBuffer debugContextInfo = new StringBuffer();

    // Kept so that an exception in startRestore()/Runnable.run() can
    // report how far the run got in the error alert.
    private BackupRecordHandlerImpl recordHandler;

    /**
     * While set, startRestoreThread refuses to create a second thread.
     */
    private Thread restoreThread;
    /**
     * Created on the first count update, so the count row appears only once a restore reports
     * progress.
     */
    private StringItem processedCountItem;

    public RestoreScreen(Backup midlet, Displayable caller) {
        super("Restore Phone");
        this.m_midlet = midlet;
        this.m_caller = caller;

        // commands
        addCommand(m_startCommand);
        addCommand(m_returnCommand);
        setCommandListener(this);

        showStatus("Press Start to restore");

        // The constructor makes this form current at once, so creating the screen is enough to
        // show it.
        Display.getDisplay( midlet).setCurrent( this );
    }

    /**
     * On cancel stops the restore if it is running and returns to the caller.
     * On start clears all items of the screen and starts the restore
     * (if it wasn't already running).
     */
    public void commandAction(Command c, Displayable d) {
        // The thread is stopped before leaving so no restore keeps running behind the caller's
        // screen.
        if (c == m_returnCommand) {
            stopRestoreThread();
            Display.getDisplay(m_midlet).setCurrent(m_caller);
            return;
        }

        if (c == m_startCommand) {
            // disable the command (feedback for the user)
            removeCommand(m_startCommand);
            // Removing Start first means it cannot be pressed twice; deleteAll drops the initial
            // prompt before restore output is appended.
            deleteAll();
            startRestoreThread();
        }
    }

    private void startRestoreThread() {
        // A call while a thread reference is held does nothing, so at most one restore is started
        // from here.
        if (restoreThread == null) {
            restoreThread = new Thread(this);
            restoreThread.start();
        }
    }

    /**
     * Stops the current restore thread if it is run.
     */
    private void stopRestoreThread() {
          if (restoreThread != null) {
              restoreThread.interrupt();
              // Clearing the reference lets a later startRestoreThread create a fresh thread; the
              // status line is appended whether or not a thread was running.
              restoreThread = null;
          }
          showStatus("Resoration interrupted.");
    }

    /**
     * Called by the handler once per record and once at the end with the total of imported
     * records. Example: 10 records handled with 2 failures shows 10 while running, then 8 after
     * parsing ends.
     */
    private void showProcessedCount(int newCount) {
        if (processedCountItem == null) {
            processedCountItem = new StringItem("Processed count:", "0");
            append(processedCountItem);
        }
        processedCountItem.setText(String.valueOf(newCount));
    }


    /**
     * Restores the PIM list data from the backup file. Fills the restore
     * screen with info about number of restored items etc.
     */
    public void startRestore() {
        Backup.debug("Starting in RestoreScreen");

        // Declared outside the try so the finally block can close it once opened; a close failure
        // is ignored since the restore outcome is already decided.
        InputStream restoreStream = null;
        try {
            restoreStream = createRestoreStream();
            restorePimLists(restoreStream);
        } catch (IOException e) {
            handleFileOpenError(e);
        } catch (Exception e) {
            handleGeneralException(e);
        } finally {
            if (restoreStream != null) {
                try {
                    restoreStream.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    void showStatus(String statusMessage) {
        // Each call appends a new item, so messages pile up on the form instead of replacing the
        // previous one.
        StringItem si = new StringItem(null, statusMessage + "\n");
           append(si);
           System.out.println("Status message: " + statusMessage);
      }

    private InputStream createRestoreStream() throws IOException {
        Backup.debug("Creating backup stream");
        try {
            return m_fileFactory.openBackupFileForRead(this);
        } catch (IOException e) {
            if (Backup.DEBUG) {
                m_fileFactory.debugRestoreFile(this);
            }
            throw e;
        }
    }

    /**
     * Deserialize backed-up records into the phone PIM lists (and
     * contacts etc.).
     *
     * @param restoreFile the backup file contents
     * @throws IOException
     */
    private void restorePimLists(InputStream restoreFile)
      throws IOException, PIMException
    {
        Backup.debug("RestoreScreen.restorePimLists: Starting restore of records...");
        showStatus("Restore started...");

        // Stored in a field so handleGeneralException can report the last record even when parsing
        // throws.
        recordHandler = new BackupRecordHandlerImpl( this);

        BackupParser parser = new BackupParser();
        try {
            // The parser calls handleRecord on the handler once for each record found in the
            // stream.
            parser.parse(restoreFile, recordHandler);
        } finally {
            // must close the last list before the statistics, and also when parsing fails!
            recordHandler.close();
        }

        // The final count covers only imported records, not failed ones.
        showProcessedCount(recordHandler.getTotalRecordsRead());

        // Statistics

        showStatus("Restore finished.\n" + recordHandler.getStats());

        // Debug aid: dump the restore file when nothing was restored.
        if (Backup.DEBUG && recordHandler.getTotalRecordsRead() == 0) {
            m_fileFactory.debugRestoreFile(this);
        }
    }

    /**
     * Shows an error alert about a failure to open the backup file.
     */
    private void handleFileOpenError(IOException e) {
        e.printStackTrace();
        String errorText = "Failed to open the backup file.  Set the backup file root from the main screen, verify the file Backup/Backup.txt exists and try again.";
        if (Backup.DEBUG) {
            errorText += "\nException: " + e.toString();
        }
        showErrorAlert(errorText);
    }

    /**
     * Shows an error alert with context about the last processed record.
     */
    private void handleGeneralException(Exception e) {
        e.printStackTrace();
        String extraDetails = "";
        // Null when the failure happened before restorePimLists created the handler.
        if (recordHandler != null) {
            extraDetails = "\nLast record processed: type="
              + recordHandler.getDebugLastRecordType()
              + ", pim list name="
              + recordHandler.getDebugLastPimListName();
            try {
                // ISO-8859-1 maps every byte to one character, so any record bytes can be shown; a
                // null record makes the String constructor throw and the record part is left out.
                extraDetails += ", record="
                  + new String(recordHandler.getDebugLastRecord(), "ISO-8859-1");
            } catch (Exception excNested) {
                // nop
            }
            extraDetails += "\n"
              + "So far processed: "
              + recordHandler.getStats();
        }
        showErrorAlert("Exception: " + e.toString()
          + extraDetails);
    }

    private void showErrorAlert(String errorText) {
        // display the error
        Alert alert =
          new Alert("Error!", errorText, null, AlertType.ERROR);
        // With FOREVER the alert stays until dismissed, after which the Display returns to the
        // screen that was current before it.
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(m_midlet).setCurrent(alert);
    }

    public void run() {
        // The whole restore runs here on restoreThread, off the UI event thread.
        startRestore();
    }

    ////////////////////////////////////////////////////////////////////////
    // INNER (nested) CLASSES

    //------------------------------------------------------- BACKUPRECORDHANDLERIMPL
    private static final class BackupRecordHandlerImpl
      implements BackupRecordHandler
    {
        ////////////////////////////////////////////////////////////////////////
        // INSTANCE VARIABLES

        // opened pim lists are reused;
        // key is either a qualified list name or an Integer list type
        private Hashtable pimLists = new Hashtable(20);

        /**
         * Per-type counts of imported records; their sum is what getTotalRecordsRead returns.
         */
        private int contactCount = 0;
        private int eventCount = 0;
        private int todoCount = 0;
        /**
         * Records whose list opening, deserialization, import or commit threw PIMException or
         * IOException; the restore continues after these.
         */
        private int failedCount = 0;

        /**
         * Counts every record handed in, including failed and null ones; drives the live counter
         * and the ordinal in the type-mismatch message.
         */
        private int currentRecordCount = 0;

        /**
         * Qualified names whose openPIMList threw PIMException; openPimList skips them afterwards
         * and getStats lists them.
         */
        private Vector unsupportedPimListsLog = new Vector();

        // debugging

        private int debugLastRecordType = -1;
        private String debugLastPimListName = null;
        private byte[] debugLastRecord = null;

        /**
         * Screen that receives live counts and error statuses from this handler.
         */
        private RestoreScreen parentScreen;

        public BackupRecordHandlerImpl(RestoreScreen parentScreen) {
            this.parentScreen = parentScreen;
        }

        ////////////////////////////////////////////////////////////////////////
        // METHODS

        public void handleRecord( int pimListType, String pimListName, byte[] record) {
            // save state for reporting exception if it occurs
            debugLastRecordType = pimListType;
            // Saved before any check, so a thrown exception still reports this very record.
            debugLastPimListName = pimListName;
            debugLastRecord = record;

            currentRecordCount++;
            // The count is updated before the null check, so a null record still advances it.
            parentScreen.showProcessedCount(currentRecordCount);

            if (record == null) {
                // Not caught below, so this escapes through the parser to startRestore's general
                // exception handler and ends the restore.
                throw new IllegalArgumentException( "record may not be null");
            }

            if (Backup.DEBUG) {
                try {
                    System.out.print(
                      "BackupRecordHandlerImpl.handleRecord(type="
                      + pimListType
                      + ",listName="
                      + pimListName
                      + "): "
                      + "record='" + new String(record, "ISO-8859-1") + "'.");
                } catch (Exception e) {
                    // nop
                }
            }

            // Deserialize the record, import it into the matching list and commit it.
            try {
                PIMList pimList = openPimList(pimListType, pimListName);

                InputStream is = new ByteArrayInputStream(record);
                PIMItem[] items
                  = PIM.getInstance().fromSerialFormat(is, FILE_ENCODING);

                // Only the first deserialized item is imported; each record is treated as holding
                // a single item.
                PIMItem item = items[0];

                // The import method is chosen by the type of the current pim list.
                if (pimList instanceof ContactList) {
                    // sanity check of the deserialized item type
                    if (!(item instanceof Contact)) {
                        // IllegalStateException is unchecked and not caught by the clauses below,
                        // so a mismatch ends the whole restore instead of counting one failure.
                        throw new IllegalStateException(
                          "The current PIM list is a ContactList "
                          + "but the deserialized item isn't a Contact. "
                          + "This is " + currentRecordCount + "th record in the input file "
                          + "and the item is: " + item);
                    }
                    // The import returns a new item belonging to the list; that returned item is
                    // what gets committed.
                    item = ((ContactList) pimList).importContact((Contact) item);
                    contactCount++;
                } else if (pimList instanceof EventList) {
                    item = ((EventList) pimList).importEvent((Event) item);
                    eventCount++;
                } else if (pimList instanceof ToDoList) {
                    item = ((ToDoList) pimList).importToDo((ToDo) item);
                    todoCount++;
                } else {
                    Backup.debug("WARN BackupRecordHandlerImpl.handleRecord: unknonw PIMList class: " + pimList.getClass());
                }

                item.commit();
            } catch (PIMException e) {
                Backup.debug("BackupRecordHandlerImpl.handleRecord: exception:" + e);
                showError("BackupRecordHandlerImpl.handleRecord: exception:" + e);
                // A PIMException from opening the default list, from import or from commit marks
                // this record failed; the next record is still processed.
                failedCount++;
            } catch (IOException e) {
                Backup.debug("BackupRecordHandlerImpl.handleRecord: exception likely due to unsupported encoding 'UTF-8':" + e);
                showError("BackupRecordHandlerImpl.handleRecord: exception likely due to unsupported encoding 'UTF-8':" + e);
                failedCount++;
            }
        }

        /**
         * Closes/finishes the restore. Writes statistics about success
         * to debug.
         */
        public void close() {
            // A failed close is only logged, so every remaining list still gets closed.
            for (Enumeration it = pimLists.elements();
              it.hasMoreElements();)
            {
                PIMList pimList = (PIMList) it.nextElement();
                try {
                    pimList.close();
                } catch (PIMException e) {
                    Backup.debug("BackupRecordHandlerImpl.close: failed for a list:" + e);
                }
            }
            // After clearing, any later handleRecord would open its lists again.
            pimLists.clear();

            Backup.debug(getStats());
        }

        public String getStats() {
            String unsupportedPimListNames = getUnsupportedLists();

            return "Numbers of restored records: " + contactCount
              + " contacts, "
              + eventCount
              + " events, "
              + todoCount
              + " TODOs. Failed records: "
              + failedCount
              + ".\n"
              + (
                unsupportedPimListNames.length() == 0
                ? ""
                : "Lists in input that couldn't be opened (defaults used instead): "
                  + unsupportedPimListNames);
        }

        public int getTotalRecordsRead() {
            return contactCount + eventCount + todoCount;
        }

        public String getUnsupportedLists() {
            StringBuffer unsupportedPimListNames = new StringBuffer();
            // Names are joined with a comma and no space, in the order they failed; the result is
            // empty when none failed.
            for (int i = 0; i < unsupportedPimListsLog.size(); i++) {
                unsupportedPimListNames.append(i>0?",":"");
                unsupportedPimListNames.append(unsupportedPimListsLog.elementAt(i));
            }
            return unsupportedPimListNames.toString();
        }

        ////////////////////////////////////////////////////////////////////////
        // For debugging only

        public int getDebugLastRecordType() { return debugLastRecordType; }

        public String getDebugLastPimListName() {
            return debugLastPimListName;
        }

        public byte[] getDebugLastRecord() {
            return debugLastRecord;
        }

        /**
         * Lookup order is the cached named list, then opening the named list, then the cached
         * default list of the type, then opening that default.
         */
        private PIMList openPimList(int pimListType, String pimListName)
          throws PIMException
        {
            // Example: a contact record for a list named "Work" gives "Contacts Work"; an unknown
            // type gives "null Work" through string concatenation.
            String qualifiedPimListName =
                getPimListTypeName( pimListType)
                + " "
                + pimListName;

            PIMList pimList = null;

            // Reuse an already opened named list; don't retry names
            // that failed to open before.
            if (pimListName != null
              && !unsupportedPimListsLog.contains(qualifiedPimListName))
            {
                // Named lists are cached by qualified name, default lists by an Integer type key,
                // so the two never collide in one table.
                pimList = (PIMList) pimLists.get(qualifiedPimListName);
                if (pimList == null) {
                    try {
                        pimList = PIM.getInstance().openPIMList(
                          pimListType,
                          PIM.WRITE_ONLY,
                          pimListName);
                        pimLists.put(qualifiedPimListName, pimList);
                    } catch (PIMException e) {
                        Backup.debug("restore: handleRecord:"
                          + " open pim list '" + qualifiedPimListName
                          + "' failed: " + e);
                        unsupportedPimListsLog.addElement( qualifiedPimListName);
                    } catch (Exception e) {
                        Backup.debug("restore: handleRecord:"
                              + " open pim list '" + qualifiedPimListName
                              + "' failed: " + e);
                    }
                }
            }
            // Reached for records without a list name, with a name already marked unsupported, or
            // whose named open just failed.
            if (pimList == null) {
                // fall back to the default list of the type
                Integer key = new Integer( pimListType);
                pimList = (PIMList) pimLists.get( key);
                if (pimList == null) {
                    // A PIMException here propagates to handleRecord, which counts the record as
                    // failed.
                    pimList = PIM.getInstance().openPIMList(pimListType, PIM.WRITE_ONLY);
                    pimLists.put(key, pimList);
                }
            }

            return pimList;
        }

        private String getPimListTypeName(int pimListType) {
           switch (pimListType) {
           case PIM.CONTACT_LIST:
               return "Contacts";
           case PIM.EVENT_LIST:
               return "Calendar";
           case PIM.TODO_LIST:
               return "TODO";
           default:
               // Any other type yields null, which still ends up in the qualified name.
               return null;
           }
       }

        private void showError(String errorMessage) {
            // Errors are appended to the restore screen so earlier output stays visible.
            parentScreen.showStatus(errorMessage);
       }
    }

    //------------------------------------------------------ end of BACKUPRECORDHANDLERIMPL

} // end of RestoreScreen
