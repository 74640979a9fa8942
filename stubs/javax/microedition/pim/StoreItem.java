/*
 * Stand-in for the phone's PIM store (JSR-75 javax.microedition.pim): an item of a list, kept as
 * its vCard or vCalendar text. See PIM for where the store is.
 */
package javax.microedition.pim;

class StoreItem implements PIMItem {
    /** Null for an item read by PIM.fromSerialFormat, which belongs to no list. */
    private final StoreList m_list;

    final String m_text;

    StoreItem(StoreList list, String text) {
        m_list = list;
        m_text = text;
    }

    /** Writes the item into its list's file. */
    public void commit() throws PIMException {
        if (m_list == null) {
            throw new PIMException("The item belongs to no PIM list");
        }
        m_list.commit(this);
    }

    static StoreItem create(int pimListType, StoreList list, String text) {
        switch (pimListType) {
        case PIM.CONTACT_LIST:
            return new ContactItem(list, text);
        case PIM.EVENT_LIST:
            return new EventItem(list, text);
        default:
            return new ToDoItem(list, text);
        }
    }

    static final class ContactItem extends StoreItem implements Contact {
        ContactItem(StoreList list, String text) {
            super(list, text);
        }
    }

    static final class EventItem extends StoreItem implements Event {
        EventItem(StoreList list, String text) {
            super(list, text);
        }
    }

    static final class ToDoItem extends StoreItem implements ToDo {
        ToDoItem(StoreList list, String text) {
            super(list, text);
        }
    }
}
