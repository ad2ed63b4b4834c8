/*
 * Gives any object a Lifecycle backed by a LifecycleRegistry that getLifecycle or ensureRegistry
 * creates on first use. Events passed to handleLifecycleEvent drive that registry.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public class LifecycleDelegate implements LifecycleOwner {

    public LifecycleRegistry registry = null;

    /**
     * Requires the registry to exist already: call ensureRegistry or getLifecycle first, because
     * this method does not create it.
     */
    public void handleLifecycleEvent(Lifecycle.Event event) {
        registry.handleLifecycleEvent(event);
    }

    public void ensureRegistry() {
        if (registry == null) {
            registry = new LifecycleRegistry(this);
        }
    }

    public boolean hasRegistry(){
        return registry!=null;
    }

    @Override
    public Lifecycle getLifecycle() {
        ensureRegistry();
        return registry;
    }
}
