import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Runs in a JVM of its own (pom.xml), as Exit ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.press("Exit");
        // Polls for up to 100 × 50 ms, 5 seconds, for the MIDlet to be gone.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof Backup; i++) {
            Thread.sleep(50);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Backup);
    }
}
