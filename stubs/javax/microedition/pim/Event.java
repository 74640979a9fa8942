/*
 * Stand-in for the phone's PIM store (JSR-75 javax.microedition.pim), which a phone provides and no
 * served package implements: only the members that MobileBackup calls. See PIM for where it keeps
 * its lists.
 */
package javax.microedition.pim;

public interface Event extends PIMItem {
}
