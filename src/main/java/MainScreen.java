/*
 * Main menu of the application: an implicit list whose select command dispatches on the chosen
 * index to open the backup, root filesystem, restore or help screens, or to toggle debug output.
 * Each opened screen gets this list as its caller, and Exit hands control to the midlet's exit
 * method.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainScreen extends List implements CommandListener {

	private final Backup m_midlet;

	private final Command m_selectCommand = new Command("Select", Command.OK, 1);

	private final Command m_exitCommand = new Command("Exit", Command.EXIT, 1);

	public MainScreen(Backup midlet) {
		super("Select action", List.IMPLICIT);
		m_midlet = midlet;

		// The append order fixes each item's index, which must match the cases in commandAction.
		append("Backup phone", null);
		append("Set backup file root", null);
		append("Set debug", null);
		append("Restore backup", null);
		append("Help", null);

		// In an implicit list, choosing an item fires this command, so no separate button is
		// needed.
		setSelectCommand(m_selectCommand);
		addCommand(m_exitCommand);
		setCommandListener(this);
	}

	public void commandAction(Command command, Displayable disp) {
		if (command == m_exitCommand) {
			m_midlet.exit();
		} else if (command == m_selectCommand) {
			Backup.debug("Selected item: " + getSelectedIndex());
			switch (getSelectedIndex()) {
			case 0:
				startBackup();
				break;
			case 1:
				selectRootFilesystem();
				break;
			case 2:
				setDebug();
				break;
			case 3:
				startRestore();
				break;
			case 4:
				showHelp();
				break;
			}
		}
	}

	private void startBackup() {
		Backup.debug("Starting backup");
		BackupScreen screen = new BackupScreen(m_midlet, this);
		Display.getDisplay(m_midlet).setCurrent(screen);
	}

	private void selectRootFilesystem() {
		Backup.debug("Starting selection of root FS");
		RootFsScreen screen = new RootFsScreen(m_midlet, this);
		Display.getDisplay(m_midlet).setCurrent(screen);
		// The screen is made current before its selection method runs.
		screen.selectRootFilesystem();
	}

	private void setDebug() {
		// Toggles the static flag; the alert shows the new value for 2000 ms, after which the
		// display returns to the screen that was current before it.
		Backup.DEBUG = !Backup.DEBUG;
		Backup.debug("Debug set to: " + Backup.DEBUG);
		Alert alert = new Alert("Debug set", "Debug set to: " + Backup.DEBUG, null, AlertType.INFO);
		alert.setTimeout(2000);
		Display.getDisplay(m_midlet).setCurrent(alert);
	}

	private void startRestore() {
		Backup.debug("Starting restore");
		RestoreScreen screen = new RestoreScreen(m_midlet, this);
		Display.getDisplay(m_midlet).setCurrent(screen);
	}

	private void showHelp() {
		Backup.debug("Displaying help...");
		HelpScreen screen = new HelpScreen(m_midlet, this);
		Display.getDisplay(m_midlet).setCurrent(screen);
	}

}
