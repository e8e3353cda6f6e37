package t3.utils.gui;

/**
 * Marks a panel that works on one connection's database objects.
 */
public interface ConnectionId {
}
