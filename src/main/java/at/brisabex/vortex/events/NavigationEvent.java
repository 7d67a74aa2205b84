/*
 * Gives navigation events a clearStack flag, which stays false until setClearStack is called.
 */
package at.brisabex.vortex.events;

/**
 * A base class for navigation events.
 */
public abstract class NavigationEvent extends BaseEvent {

    /**
     * The inherited equals compares only classes, so this flag does not affect equality.
     */
    private boolean clearStack;

    public boolean isClearStack() {
        return clearStack;
    }

    public void setClearStack(final boolean clearStack) {
        this.clearStack = clearStack;
    }
}
