import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the Backup MIDlet in MicroEmulator without a window, inside the test JVM, and works its
 * screens as a user does. Its user.home is a scratch folder under target (pom.xml).
 */
final class Phone {
    /**
     * The stub PIM store and the emulator's file system roots both lie under this folder.
     */
    static final File HOME = new File(System.getProperty("user.home"), ".microemulator");

    private Phone() {
    }

    /** Starts the MIDlet and returns its first screen. */
    static Displayable start() throws InterruptedException {
        // The emulator runs on a thread of its own, so start can go on to wait for the first
        // screen.
        new Thread() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "Backup"});
            }
        }.start();
        return waitFor(MainScreen.class);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The showing screen, or null while the MIDlet has none. */
    static Displayable current() {
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        // Before the MIDlet starts and after it exits there is no MIDlet access or display, so
        // this gives null.
        DisplayAccess display = midlet == null ? null : midlet.getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    /** Waits until a screen of the given class shows, and returns it. */
    static Displayable waitFor(Class type) throws InterruptedException {
        // Polls for up to 200 × 50 ms, 10 seconds. The assertion then names the screen that is
        // showing instead.
        for (int i = 0; i < 200 && !type.isInstance(current()); i++) {
            Thread.sleep(50);
        }
        Assert.assertTrue("showing: " + current(), type.isInstance(current()));
        return current();
    }

    /** Highlights the item of the showing list and presses the fire key. */
    static void choose(Class listType, int index) throws InterruptedException {
        ((List) waitFor(listType)).setSelectedIndex(index, true);
        // Pressing the device's FIRE key goes through the emulator's key handling, so an implicit
        // list's select command fires as it does on a phone.
        display().keyPressed(DeviceFactory.getDevice().getInputMethod().getKeyCode(Canvas.FIRE));
    }

    /** The showing screen's command with the given label, once it has one. */
    static Command command(String label) throws InterruptedException {
        // A screen can get its commands after it shows, so this polls for up to 10 seconds, then
        // fails with the showing screen.
        for (int wait = 0; wait < 200; wait++) {
            Vector commands = display().getCurrentUI().getCommandsUI();
            for (int i = 0; i < commands.size(); i++) {
                Command command = ((CommandUI) commands.elementAt(i)).getCommand();
                if (command.getLabel().equals(label)) {
                    return command;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no command " + label + " on " + display().getCurrent());
    }

    static void press(String label) throws InterruptedException {
        display().commandAction(command(label), display().getCurrent());
    }

    /** The text of all items of the form. */
    static String text(Form form) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            // Every item must be a StringItem; any other item type throws ClassCastException.
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    static void write(File file, String text) throws IOException {
        // Creates missing folders; an existing file is replaced.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Deletes depth-first, since File.delete does not remove a folder that is not empty. A missing
     * file is ignored.
     */
    static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }
}
