package com.lanrador.choicescript;

/**
* Records whether this is the Amazon build flavor of the app.
*/
public class FlavorHelper {
    /**
     * Set once at construction and there is no setter.
     */
    private final boolean isAmazon;

    public FlavorHelper(boolean isAmazon) {
        this.isAmazon = isAmazon;
    }

    public boolean isAmazon() {
        return isAmazon;
    }
}
