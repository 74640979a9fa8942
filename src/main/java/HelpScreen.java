/*
 * Shows a help form whose text is the /help.txt resource read from the application's JAR. The
 * constructor loads the text, appends it as a single item and makes the form current, and the Back
 * command puts the calling displayable back on screen.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class HelpScreen extends Form implements CommandListener {

    private final Backup m_midlet;

    private final Displayable m_caller;

    private final Command m_returnCommand = new Command("Back", Command.BACK, 1);

    private final StringItem _helpHolder;

    public HelpScreen(Backup midlet, Displayable caller) {
        super("MobileBackup Help");

        m_midlet = midlet;
        m_caller = caller;

        addCommand(m_returnCommand);
        setCommandListener(this);

        _helpHolder = new StringItem("", loadHelp());
        append(_helpHolder);

        Display.getDisplay(m_midlet).setCurrent(this);
    }

    public void commandAction(Command command, Displayable disp) {
        if (command == m_returnCommand) {
            Display.getDisplay(m_midlet).setCurrent(m_caller);
        }
    }

    /**
     * Reads the resource in 1024-char chunks with the platform default encoding; a missing
     * resource yields a fixed message instead, and an IOException appends an error note after
     * whatever text was already read.
     */
    public final String loadHelp() {
        StringBuffer help = new StringBuffer(1024);
        InputStream in = null;
        InputStreamReader reader = null;
        int count;
        try {
            final char[] buffer = new char[1024];

            in = getClass().getResourceAsStream("/help.txt");
            if (in == null) {
                System.err.println("The help file help.txt isn't present!");
                return "Sorry, but the help file isn't present. It should be packed in the application's JAR as help.txt.";
            }
            reader = new InputStreamReader(in);
            // read returns -1 only at end of stream, so a count of 0 just loops again.
            do {
                count = reader.read(buffer, 0, buffer.length);
                if (count > 0) {
                    help.append(buffer, 0, count);
                }
            } while (count != -1);
        } catch (IOException e) {
            System.err.println("Exception loading help:" + e);
            help.append("ERROR - Exception loading help:" + e);
        } finally {
            // Any failure while closing is ignored so the text collected so far is still returned.
            try {
                if (in != null) {
                    in.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
               // ignore
            }
        }
        return help.toString();
    }

}
