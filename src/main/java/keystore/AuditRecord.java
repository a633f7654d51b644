package keystore;

/**
 * The outcome of an opening: the lock's result status and its audit trail (base64 of the JSON
 * {"data": base64 trail, "version": "v1"}), either of them null when the lock gave none.
 */
public class AuditRecord {

    private final Byte status;
    private final String trail;

    public AuditRecord(Byte status, String trail) {
        this.status = status;
        this.trail = trail;
    }

    public Byte getStatus() {
        return status;
    }

    public String getTrail() {
        return trail;
    }
}
