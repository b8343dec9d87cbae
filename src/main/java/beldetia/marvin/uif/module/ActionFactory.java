package beldetia.marvin.uif.module;

import javax.swing.Action;

/**
 * A module that gives the editor a set of actions.
 */
public interface ActionFactory {
    Action[] createActions();
}
