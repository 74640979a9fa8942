/*
 * Stand-in for the phone's PIM store (JSR-75 javax.microedition.pim): a list, kept in one text
 * file of the store. See PIM for where the store is.
 */
package javax.microedition.pim;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;

class StoreList implements PIMList {
    private final File m_file;

    private final Vector m_items;

    StoreList(File file) throws PIMException {
        m_file = file;
        try {
            m_items = file.isFile() ? PIM.parse(new String(Files.readAllBytes(file.toPath()), "UTF-8"), this) : new Vector();
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
    }

    static StoreList open(int pimListType, File file) throws PIMException {
        switch (pimListType) {
        case PIM.CONTACT_LIST:
            return new Contacts(file);
        case PIM.EVENT_LIST:
            return new Events(file);
        default:
            return new ToDos(file);
        }
    }

    public Enumeration items() {
        return m_items.elements();
    }

    /**
     * In this stub close does nothing, and the list stays usable afterwards. In JSR-75, calls on a
     * closed list throw PIMException.
     */
    public void close() {
    }

    /** Adds the item to this list, if it is not in it yet, and writes the list's file anew. */
    void commit(StoreItem item) throws PIMException {
        if (!m_items.contains(item)) {
            m_items.addElement(item);
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < m_items.size(); i++) {
            text.append(((StoreItem) m_items.elementAt(i)).m_text);
        }
        try {
            m_file.getParentFile().mkdirs();
            Files.write(m_file.toPath(), text.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
    }

    static final class Contacts extends StoreList implements ContactList {
        Contacts(File file) throws PIMException {
            super(file);
        }

        public Contact importContact(Contact contact) {
            return new StoreItem.ContactItem(this, ((StoreItem) contact).m_text);
        }
    }

    static final class Events extends StoreList implements EventList {
        Events(File file) throws PIMException {
            super(file);
        }

        public Event importEvent(Event event) {
            return new StoreItem.EventItem(this, ((StoreItem) event).m_text);
        }
    }

    static final class ToDos extends StoreList implements ToDoList {
        ToDos(File file) throws PIMException {
            super(file);
        }

        public ToDo importToDo(ToDo todo) {
            return new StoreItem.ToDoItem(this, ((StoreItem) todo).m_text);
        }
    }
}
