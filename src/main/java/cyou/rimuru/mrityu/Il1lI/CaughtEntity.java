package cyou.rimuru.mrityu.Il1lI;

// An entity an attack has caught: its id, and whether it is still held.
public final class CaughtEntity {
    private final int entityId;
    private boolean active = true;

    CaughtEntity(int entityId) {
        this.entityId = entityId;
    }

    void release() {
        active = false;
    }

    /** Whether the entity is still held. */
    public boolean isHeld() {
        return active;
    }

    /** The entity's id. */
    public int getEntityId() {
        return entityId;
    }
}
