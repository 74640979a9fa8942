import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Form;

/**
 * Maintains the physical location of the backup file - factory method returning either an input or an output
 * stream to the file.
 */
public class BackupFileFactory
{
    public static final String FILE_PREFIX = "file:///";
    public static final String BACKUP_FS_ROOT = "E:/";
    public static final String BACKUP_DIR = "Backup";
    public static final String BACKUP_FILE_NAME_BASE = "Backup";
    /**
     * Always ends with "/" once setFilesystemRoot has run, so path building can append BACKUP_DIR
     * directly.
     */
    private static String s_filesystemRoot = BACKUP_FS_ROOT;
    
    /** Convenient setting location of the filesystem root, e.g. "E:" (including or excluding the trailing slash). */
    public static void setFilesystemRoot (String filesystemRoot) {
        // A null argument fails on endsWith; "E:" becomes "E:/", while "E:/" stays unchanged.
        s_filesystemRoot = filesystemRoot;
        if (!s_filesystemRoot.endsWith("/")) {
            s_filesystemRoot += "/";
        }
    }
    
    /**
     * Factory method that opens a backup file for writing. The filename contains the current date,
     * so it may vary between application starts.
     * @param createDir true for creating the directory for this file (and other files) if it doesn't exist
     * @param form the current form for displaying status messages etc.
     * @return the stream for writing data to the file
     * @throws IOException if anything goes wrong
     */
    public DataOutputStream openBackupFile(boolean createDir, Form form) throws IOException
    {
        // First layer: filesystem root:
        String directory = s_filesystemRoot + BACKUP_DIR;
        // Second layer: backup directory:
        if (createDir) {
            // Only runs when asked; callers first try without it and retry with true after an
            // IOException.
            createBackupDirectory(directory, form);
        }
        // Third layer: the filename:
        String filename = buildBackupFilename();
        String fullPath = FILE_PREFIX + directory + "/" + filename;
        statusMessage("Backing up to " + fullPath, form, true);
        FileConnection fileConn = (FileConnection)Connector.open(fullPath);
        try
        {
            // The output stream writes from the start without truncating, so an existing file is
            // truncated first; otherwise a shorter backup would leave old bytes at the end.
            if (! fileConn.exists())
            {
                fileConn.create();
            }
            else
            {
                fileConn.truncate(0);
            }
            return fileConn.openDataOutputStream();
        }
        finally
        {
            // The returned stream stays usable until the caller closes it.
            fileConn.close();
        }
    }
    
    /**
     * Factory method that opens a backup file for reading.
     * @param form the current form for displaying status messages etc.
     * @return the stream for reading data from the file
     * @throws IOException if anything goes wrong
     */
    public DataInputStream openBackupFileForRead(Form form) throws IOException
    {
        // First layer: filesystem root:
        String directory = s_filesystemRoot + BACKUP_DIR;
        // Third layer: the filename:
        String filename = buildRestoreFilename();
        // The restore name carries no date, so a dated backup file is never picked up unless it is
        // renamed to "Backup.txt".
        String fullPath = FILE_PREFIX + directory + "/" + filename;
        statusMessage("Restoring from " + fullPath, form, true);
        FileConnection fileConn = (FileConnection)Connector.open(fullPath);
        try
        {
            if (! fileConn.exists())
            {
                throw new IOException("The backup file '" + fullPath + "' to restore from doesn't exist.");
            }
            return fileConn.openDataInputStream();
        }
        finally
        {
            // The returned stream stays usable until the caller closes it.
            fileConn.close();
        }
    }

    /**
     * Write information if backup/restore failed.
     * @param form the current form for displaying status messages etc.
     */
    public void debugRestoreFile (Form form) {
        debugFile (form, buildRestoreFilename(), false);
    }
    
    /**
     * Write information if backup/restore failed.
     * @param form the current form for displaying status messages etc.
     */
    public void debugBackupFile (Form form) {
        debugFile (form, buildBackupFilename(), true);
    }
    
    /**
     * Write information if backup/restore failed.
     * @param form the current form for displaying status messages etc.
     * @param filename the filename to try
     * @param writeOrRead true -> try writing, false -> try reading
     */
    public void debugFile (Form form, String filename, boolean writeOrRead)
    {
        // Every probe below is for display only; any IOException silently ends the report at the
        // step reached.
        FileConnection directoryConn = null;
        FileConnection fileConn = null;
        try {
            // First layer: filesystem root:
            String directory = s_filesystemRoot + BACKUP_DIR;
            // Second layer: the filename:
            statusMessage("Checking backup directory: " + directory, form, true);
            directoryConn = (FileConnection)Connector.open(FILE_PREFIX + directory);
            if (! directoryConn.exists())
            {
                statusMessage("  Directory doesn't exist.", form, true);
            }
            else
            {
                if (! directoryConn.isDirectory())
                {
                    statusMessage("  Not a directory", form, true);
                }
                statusMessage("  Readable: " + directoryConn.canRead(), form, true);
                statusMessage("  Writeable: " + directoryConn.canWrite(), form, true);
                String fullPath = directory + "/" + filename;
                statusMessage("Checking backup file: " + fullPath, form, true);
                fileConn = (FileConnection)Connector.open(FILE_PREFIX + fullPath);
                statusMessage("  Exists: " + fileConn.exists(), form, true);
                statusMessage("  Readable: " + fileConn.canRead(), form, true);
                statusMessage("  Writeable: " + fileConn.canWrite(), form, true);
                if (writeOrRead)
                {
                    statusMessage("Creating backup file", form, true);
                    // create() throws if the file already exists, which ends the report at this
                    // point through the catch.
                    fileConn.create();
                    statusMessage("  Exists: " + fileConn.exists(), form, true);
                    statusMessage("  Readable: " + fileConn.canRead(), form, true);
                    statusMessage("  Writeable: " + fileConn.canWrite(), form, true);
                    statusMessage("Trying DataOutputStream", form, true);
                    DataOutputStream dos = fileConn.openDataOutputStream();
                    statusMessage("Writing to DataOutputStream", form, true);
                    // writeChars writes two bytes per char, so "Test" is eight bytes.
                    dos.writeChars("Test");
                    dos.flush();
                    dos.close();
                    fileConn.close();
                }
                else
                {
                    long fileSize = fileConn.fileSize();
                    statusMessage("Trying reading from file; it's size: " + fileSize + " [B]", form, true);
                    if (fileSize > 0)
                    {
                        DataInputStream dis = fileConn.openDataInputStream();
                        // Reads two-byte chars, so at most half as many as the file has bytes.
                        final int readLen = (int)Math.min(15, fileSize / 2);
                        StringBuffer buffer = new StringBuffer(readLen);
                        for (int i = 0; i < readLen; i ++)
                        {
                            buffer.append(dis.readChar());
                        }
                        statusMessage("Reported available bytes (always 0): " + dis.available() + "; First " + readLen + " characters: " + buffer.toString(), form, true);
                        dis.close();
                    }
                    else
                    {
                        statusMessage("There is nothing to read - the file size is 0.", form, true);
                    }
                }
            }
            // Only reached on success; the finally below closes both connections in any case.
            directoryConn.close();
        }
        catch (IOException ex)
        {
            // Nothing to do - just not available
        }
        finally
        {
            // Closing a connection that is closed already has no effect.
            if (fileConn != null)
            {
                try {fileConn.close();} catch (IOException ex) {}
            }
            if (directoryConn != null)
            {
                try {directoryConn.close();} catch (IOException ex) {}
            }
        }
    }
    
    /**
     * Returns an enumeration of the roots of all available filesystems, e.g. "C:" or "E:"
     * @return the enumeration of filesystem root names
     */
    public Enumeration getAllFilesystemRoots()
    {
        return FileSystemRegistry.listRoots();
    }

    /** Gives a printable indication of the state of the given filesystem root, e.g. "Used: ..., Available: ..." */
    public String describeFileSystem(String fsRoot)
    {
        FileConnection fsRootConn = null;
        try
        {
            fsRootConn = (FileConnection)Connector.open(FILE_PREFIX + fsRoot);
            return "\n  Used: " + fsRootConn.usedSize() +
                "\n  Available: " + fsRootConn.availableSize();
        }
        catch (IOException ex)
        {
            // An inaccessible root yields an empty description instead of an error.
            return "";
        }
        finally
        {
            if (fsRootConn != null)
            {
                try {fsRootConn.close();} catch (IOException ex) {}
            }
        }
    }
    
    /**
     * Helper method creating the destination directory for the backup file, if not existing already.
     * @param directory the name of the directory to be created
     * @param form the current form for displaying status messages etc.
     * @throws IOException if anything goes wrong
     */
    private void createBackupDirectory(String directory, Form form) throws IOException
    {
        Backup.debug("BackupFileFactory: Checking for directory: " + directory);
        FileConnection directoryConn = (FileConnection)Connector.open(FILE_PREFIX + directory);
        try
        {
            // Also true when the path exists as a plain file; mkdir then fails and the IOException
            // below reports it.
            if (! directoryConn.isDirectory()) {
                statusMessage("Creating directory: " + directory, form, false);
                directoryConn.mkdir ();
                // mkdir itself may return without error, so the result is checked again, on a new
                // connection: an open one may still tell what it found when it was opened.
                directoryConn.close();
                directoryConn = (FileConnection)Connector.open(FILE_PREFIX + directory);
                if (! directoryConn.isDirectory())
                {
                    throw new IOException("Failed to create backup directory: " + directory);
                }
            }
        }
        finally
        {
            // Also when mkdir or the check throws.
            directoryConn.close();
        }
    }
    
    /** Creates a date-stamped filename - base name + "-" + date + ".txt" */
    private String buildBackupFilename()
    {
        Calendar calendar = Calendar.getInstance();
        // yyyyMMdd: MONTH counts from 0, and month and day are padded to two digits.
        String timestamp = "" + (
            calendar.get(Calendar.YEAR) * 10000 +
            (calendar.get(Calendar.MONTH) + 1) * 100 +
            calendar.get(Calendar.DAY_OF_MONTH));
        return BACKUP_FILE_NAME_BASE + "-" + timestamp + ".txt";
    }
    
    /** Creates file name from which to read in event 'restore' */
    private String buildRestoreFilename()
    {
        return BACKUP_FILE_NAME_BASE + ".txt";
    }
    
    /** Shows the given status message and / or debug message. */
    private void statusMessage(String message, Form form, boolean requireDebug)
    {
        // Messages with requireDebug false are always shown; the others only in debug mode.
        if (! requireDebug  ||  Backup.DEBUG)
        {
            Utils.showStatus (message, form);
        }
    }
}
