/*
 * Appends a message as its own line to a given form and echoes it to standard output.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class Utils {

    public static void showStatus(String statusMessage, Form form) {
        StringItem si = new StringItem(null, statusMessage + "\n");
        form.append(si);
        System.out.println(statusMessage);
    }
}
