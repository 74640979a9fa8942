/**
 * Handler for record-based streams, passed to the respective parser
 */
public interface BackupRecordHandler
{
    /** The type contact. */
    int TYPE_CONTACT = 1;
    
    /** The type event. */
    int TYPE_EVENT = 2;
    
    /** The type todo. */
    int TYPE_TODO = 3;
    
    /**
     * pimListType is one of the TYPE_ constants, or -1 when a calendar held no VEVENT or VTODO;
     * pimListName may be null when no header preceded it.
     */
    void handleRecord (int pimListType, String pimListName, byte[] record);
}
