import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Implicit list of the file system roots; choosing one makes it the root of the backup file.
 */
public class RootFsScreen extends List implements CommandListener {

	private final Backup m_midlet;

	private final Displayable m_caller;

	private final Command m_selectCommand = new Command("Select", Command.OK, 1);

	private final Command m_returnCommand = new Command("Back", Command.BACK, 1);

	private final BackupFileFactory m_fileFactory = new BackupFileFactory();

	/** The roots in the order of the list's items. */
	private final Vector m_roots = new Vector();

	public RootFsScreen(Backup midlet, Displayable caller) {
		super("Select backup file root", List.IMPLICIT);
		m_midlet = midlet;
		m_caller = caller;

		// With setSelectCommand, choosing an item delivers m_selectCommand to commandAction
		// instead of List.SELECT_COMMAND, which commandAction does not check for.
		setSelectCommand(m_selectCommand);
		addCommand(m_returnCommand);
		setCommandListener(this);
	}

	/** Lists every file system root with its used and available size. */
	public void selectRootFilesystem() {
		// Each call appends the roots again after any already listed; m_roots and the items grow
		// together, so index i of one matches index i of the other.
		Enumeration roots = m_fileFactory.getAllFilesystemRoots();
		while (roots.hasMoreElements()) {
			String root = (String) roots.nextElement();
			m_roots.addElement(root);
			append(root + m_fileFactory.describeFileSystem(root), null);
		}
	}

	public void commandAction(Command command, Displayable disp) {
		if (command == m_returnCommand) {
			Display.getDisplay(m_midlet).setCurrent(m_caller);
		} else if (command == m_selectCommand) {
			// The item text is the root followed by its description, so the root is taken from
			// m_roots by the same index.
			String root = (String) m_roots.elementAt(getSelectedIndex());
			// A static setting, so it holds for the next backups and restores from any screen, not
			// just this one.
			BackupFileFactory.setFilesystemRoot(root);
			Backup.debug("Backup file root set to: " + root);
			Alert alert = new Alert("Backup file root", "Backup file root set to: " + root, null, AlertType.INFO);
			alert.setTimeout(2000);
			// The alert closes after two seconds and then shows the main list again.
			Display.getDisplay(m_midlet).setCurrent(alert, m_caller);
		}
	}

}
