package app.eldanex.gui;

/**
 * Holds the shared connection color menu.
 */
class SingletonHolder {

    private SingletonHolder() {
    }
    
    /**
     * Built when the class is first loaded, and shared by every user.
     */
    static final ConnectionColorMenu instance = new ConnectionColorMenu();
    
}
