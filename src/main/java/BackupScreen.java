import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public class BackupScreen extends Form
implements CommandListener, Runnable
{
    public static final String DIVIDER =          "# ========================================================================";
    /**
     * CRLF line endings, as vCard and vCalendar text uses.
     */
    public static final String EOL = "\r\n";
    /** Preferred data formats, indexed by PIM list type: contacts 1, events 2, todos 3 */
    private static final String[] DATA_FORMATS = new String[] {
        null, "VCARD/3.0", "VCALENDAR/1.0", "VCALENDAR/1.0"
    };
    /**
     * Encoding for the serialized items and for the headers in writeLine.
     */
    private static final String FILE_ENCODING = "UTF-8";

    private final Backup m_midlet;
    private final Displayable m_caller;
    private final Command m_startCommand = new Command ("Start", Command.OK, 1);
    private final Command m_returnCommand = new Command ("Back", Command.BACK, 1);
    private BackupFileFactory m_fileFactory = new BackupFileFactory();
    
    
    
    //-------------------------------------------------------------------------
    //                               1.   Setup
    //                               2.   Backup
    //                               3.   Status display
    //                            4. File input
    //                            5. Error handling
    //-------------------------------------------------------------------------



    
    
    //-------------------------------------------------------------------------
    //                               1.   Setup
    //-------------------------------------------------------------------------

    public BackupScreen(Backup midlet, Displayable caller)
    {
        super ("Backup Phone");

        m_midlet = midlet;
        m_caller = caller;
        
        addCommand (m_startCommand);
        addCommand (m_returnCommand);
        setCommandListener (this);
        
        // Show this form.
        showStatus ("Press Start to backup");
        // The constructor makes itself current, so callers only need to create it.
        Display.getDisplay(m_midlet).setCurrent(this);
    }
    
    /**
     * Implementation of the CommandListener interface.
     * @see CommandListener
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if (command == m_returnCommand)
        {
            // Close the backup section, return to the main screen.
            Display.getDisplay(m_midlet).setCurrent(m_caller);
        }
        else if (command == m_startCommand)
        {
            // Remove the Start/Back commands - the user can't start a second backup while the first one is running:
            removeCommand(m_startCommand);
            // Start is never added again; Back comes back when the backup has finished.
            removeCommand(m_returnCommand);
            // Run the backup on its own thread, so the event thread can show its status text:
            new Thread(this).start();
        }
    }

    /** Runs the backup, then displays the back command again. */
    public void run()
    {
        startBackup();
        addCommand (m_returnCommand);
    }

    
    
    //-------------------------------------------------------------------------
    //                               2.   Backup
    //-------------------------------------------------------------------------

    public void startBackup()
    {
        Backup.debug("Starting in BackupScreen");
        // Clears earlier output, including the initial prompt.
        deleteAll();
        showStatus ("Backup started...");
        DataOutputStream backupStream = null;
        try
        {
            // Create a backup stream, and write the data for the individual sections (contacts / calendar):
            backupStream = createBackupStream ();
            backupPimLists (backupStream, PIM.CONTACT_LIST, "Contacts");
            backupPimLists (backupStream, PIM.EVENT_LIST,   "Calendar");
            backupPimLists (backupStream, PIM.TODO_LIST,    "TODO");
        }
        catch (IOException ex)
        {
            // IOException from writing lists is reported with the same file-open message.
            handleFileOpenError (ex);
        }
        catch (Exception ex)
        {
            handleGeneralException (ex);
        }
        finally
        {
            // Close the backup file:
            if (backupStream != null)
            {
                // Closing the stream is the only place the file is finished, so a failure to close
                // is reported like a failure to write.
                try {backupStream.close();} catch (IOException ex) {handleFileOpenError (ex);}
            }
        }
    }

    
    /**
     * Iterates through all pim lists of the given type, and serializes them.
     * @param backupFile the backup file into which to write the data
     * @param listType e.g. PIM.EVENT_LIST for calendar, or PIM.CONTACT_LIST for contacts - see API
     * @param title the page title preceding the list's data, e.g. "Contacts"
     * @throws IOException on error while writing the data
     * @throws PIMException on error while accessing PIM data
     */
    private void backupPimLists (DataOutputStream backupFile, int listType, String title) throws IOException, PIMException
    {
        Backup.debug ("Starting backup of lists: " + title);
        showStatus (title);
        String dataFormat = getDataFormat (listType);
        String[] lists = PIM.getInstance().listPIMLists (listType);
        
        // For all lists of the given list type, serialize their data and write the data to the backup file:
        for (int i = 0; i < lists.length; i++)
        {
            String listName = lists[i];
            // Serialize this PIM list:
            backupPimList (backupFile, listName, listType, title, dataFormat);
        }
    }


    /**
     * Helper method - chooses an appropriate data format for the given type of list.
     * @param listType  e.g. PIM.EVENT_LIST for calendar, or PIM.CONTACT_LIST for contacts - see API
     * @return the preferred data format if supported, otherwise the first supported one
     */
    private String getDataFormat (int listType)
    {
        // Throws if the platform supports no format for this type, because dataFormats[0] is then
        // out of range.
        String[] dataFormats = PIM.getInstance().supportedSerialFormats (listType);
        // Prefer the format listed in DATA_FORMATS for this list type:
        String dataFormat;
        for (int i = 0; i < dataFormats.length; i++)
        {
            dataFormat = dataFormats[i];
            if (dataFormat.equals (DATA_FORMATS[listType]))
            {
                return dataFormat;
            }
        }
        // Not found, so just return the first supported format - whatever it is:
        return dataFormats[0];
    }


    /**
     * Helper method - serializes all PIM items of a single PIM list into the given data output stream
     * @param backupFile  the backup file into which to write the data
     * @param listName the name of the PIM list to serialize
     * @param listType e.g. PIM.EVENT_LIST for calendar, or PIM.CONTACT_LIST for contacts - see API
     * @param title the page title preceding the list's data, e.g. "Contacts"
     * @param dataFormat the data format for serializing the data - see MIDP API
     * @throws IOException on error while writing the data
     * @throws PIMException on error during serialization of the data
     */
    private void backupPimList (DataOutputStream backupFile, String listName, int listType, String title, String dataFormat)
        throws IOException, PIMException
    {
        showStatus ("  " + listName);
        
        // Write name of the list:
        writeLine(backupFile, DIVIDER);
        // Header matched by BackupParser to name the following records, e.g. "# Contacts Phone".
        writeLine(backupFile, "# " + title + " " + listName);
        writeLine(backupFile, DIVIDER);

        // The list is opened read-only and closed when its items are written or writing fails.
        PIMList list = PIM.getInstance().openPIMList (listType, PIM.READ_ONLY, listName);

        // Iterate through all contacts/events:
        int itemCount = 0;
        try
        {
            Enumeration items = list.items();
            while (items.hasMoreElements())
            {
                PIMItem pimItem = (PIMItem)items.nextElement();
                backupPimItem (backupFile, pimItem, listType, dataFormat);
                ++ itemCount;
            }
        }
        finally
        {
            list.close();
        }
        
        // Add extra newline to ease finding the end of one category (addresses, calendar, todo) / start of the next one.
        writeLine(backupFile, "");
        // Two empty lines after the list, plus the one after each item.
        writeLine(backupFile, "");
        showStatus ("    " + itemCount + " items exported");
    }

    /**
     * Serializes the given PIM item to the backup file.
     * @param backupFile the destination backup file
     * @param pimItem the PIM item to serialize
     * @param listType e.g. PIM.EVENT_LIST for calendar, or PIM.CONTACT_LIST for contacts - see API
     * @param dataFormat the data format for serializing, taken from the PIM class's supportedSerialFormats() properties
     * @throws PIMException on error during serialization
     * @throws IOException  if an I/O error occurs.
     */
    private void backupPimItem (DataOutputStream backupFile, PIMItem pimItem, int listType, String dataFormat)
        throws PIMException, IOException
    {
        // Writes straight into the file stream in UTF-8 with the chosen format.
        PIM.getInstance().toSerialFormat (pimItem, backupFile, FILE_ENCODING, dataFormat);
        
        // Extra empty line between contacts:
        writeLine (backupFile, "");
    }
    
    /**
     * Writes the given string (or an empty string) followed by a newline to the backup file.
     * @param backupFile the backup file into which to write
     * @param line the line of text to write - empty string for just injecting an empty line
     */
    private void writeLine (DataOutputStream backupFile, String line) throws IOException
    {
        if (line.length() > 0)
        {
            // In the items' encoding, so non-ASCII list names match the UTF-8 item data.
            backupFile.write (line.getBytes(FILE_ENCODING));
        }
        backupFile.write (EOL.getBytes());
        // Flushes after every line so that a failure keeps everything written so far.
        backupFile.flush();
    }

    
    
    
    //-------------------------------------------------------------------------
    //                               3.   Status display
    //-------------------------------------------------------------------------

    void showStatus(String message)
    {
        // Each message is a new item, so the form grows until startBackup calls deleteAll.
        StringItem item = new StringItem(null, message + "\n");
        append(item);
        System.out.println("Status message: " + message);
    }

    
    
    //-------------------------------------------------------------------------
    //                            4. File input
    //-------------------------------------------------------------------------

    /**
     * Creates the backup file, if it doesn't exist yet, or opens the existing file,
     * and returns the file stream.
     * @throws IOException if anything went wrong, most likely opening or writing to the file
     */
    private DataOutputStream createBackupStream() throws IOException
    {
        Backup.debug("Creating backup stream");
        try {
            // First try without creating the directory, then retry once with creation on any
            // IOException.
            return m_fileFactory.openBackupFile(false, this);
        }
        catch (IOException ex)
        {
            // Create the destination directory first:
            Backup.debug ("Failed to open file directory - now trying to create directory and try again");
            try {
                return m_fileFactory.openBackupFile(true, this);
            }
            catch (IOException ex2) {
                if (Backup.DEBUG) {
                    m_fileFactory.debugBackupFile(this);
                }
                // The second failure is passed up; the first is dropped.
                throw ex2;
            }
        }
    }


    //-------------------------------------------------------------------------
    //                            5. Error handling
    //-------------------------------------------------------------------------

    /**
     * Prints the stack trace and displays an error message for the given exception.
     * @param ex the causing exception
     */
    private void handleFileOpenError(IOException ex)
    {
        // Couldn't open/create the backup file:
        ex.printStackTrace();
        String message = "Failed to open or write to backup file. " +
            "Set the backup file root from the main screen, perhaps create there the folder Backup, then try again.";
        if (Backup.DEBUG)
        {
            message += "\nException: " + ex.toString ();
        }
        showErrorAlert (message);
    }

    /**
     * Writes an exception stack trace to the console and displays an error dialog.
     * @param ex the caught exception
     */
    private void handleGeneralException(Exception ex)
    {
        // Some reaally serious error happened:
        ex.printStackTrace();
        showErrorAlert ("Exception: " + ex.toString ());
    }

    /** Makes an error alert with the given message appear immediately. */
    private void showErrorAlert(String message)
    {
        Alert alert = new Alert ("Error!", message, null, AlertType.ERROR);
        // Don't remove the error message automatically - the user must see this!
        alert.setTimeout(Alert.FOREVER);
        // The alert replaces this form and, with setTimeout FOREVER, stays until the user
        // dismisses it.
        Display.getDisplay(m_midlet).setCurrent(alert);
    }
}
