/*
 * Builds the atom-placing actions of the sketcher: one per element numbered 1 to 109, followed by
 * query and alias atoms. Element actions get their command key and help text in code. The query
 * actions pass through add and configure, which give each one an id with the "atom." prefix. They
 * then copy name, tooltip, help text and icons from a properties bundle, but only for keys the
 * bundle defines.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.uif.module.ActionFactory;
import beldetia.marvin.uif.resource.LazyIcon;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.ResourceBundle.Control;

import javax.swing.Action;

public class AtomActionFactory implements ActionFactory {
	/**
	 * Prepended to every action command key made here, giving "atom.<symbol>" for elements and,
	 * for example, "atom.any" for the any-atom query.
	 */
	public static final String ID_PREFIX = "atom.";

	/**
	 * Appended to a full action id to form bundle keys; for id "atom.any" the name key is
	 * "atom.any.name".
	 */
	private static final String NAME_SUFFIX = ".name";
	private static final String SHORT_DESCRIPTION_SUFFIX = ".tooltip";
	private static final String ICON_SUFFIX = ".icon";
	private static final String LARGE_ICON_SUFFIX = ".largeicon";
	private static final String LONG_DESCRIPTION_SUFFIX = ".helptext";

	/**
	 * Loaded when the factory is constructed, from a resource named after this class;
	 * FORMAT_PROPERTIES restricts lookup to .properties files, skipping class-based bundles.
	 */
	private ResourceBundle bundle = ResourceBundle.getBundle(
			AtomActionFactory.class.getName(), Control.getControl(Control.FORMAT_PROPERTIES));

	@Override
	public Action[] createActions() {
		// The capacity is only a hint; the list grows past it once the query actions are appended.
		List<Action> result = new ArrayList<Action>(PeriodicSystem.getElementCount());

		// Covers atomic numbers 1 to 109 inclusive, independent of getElementCount. Name, tooltip
		// and icons come from the AtomModeAction constructor, which sets them only for numbers
		// within getElementCount, not from the bundle.
		for (int i=1;i<=109; ++i) {
			AtomModeAction action = new AtomModeAction(i);
			action.putValue(Action.ACTION_COMMAND_KEY, ID_PREFIX + PeriodicSystem.getSymbol(i));
			action.putValue(Action.LONG_DESCRIPTION, "Places " + PeriodicSystem.getName(i) + " atom on the canvas.");
			result.add(action);
		}

		// Query actions follow the element actions, and the returned array keeps that order.
		addQueryActions(result);
		return result.toArray(new Action[result.size()]);
	}

	// 257 increases, 255 decreases the given query property
	private void addQueryActions(List<Action> result) {
		// Numbers 131 and 132 go straight to AtomModeAction. When they exceed getElementCount the
		// constructor sets no name or icon, so those come only from the "atom.any.*" and
		// "atom.hetero.*" bundle keys.
		addWith(result, 131, "any");
		addWithAlias(result, "AH", "anyOrH");
		addWith(result, 132, "hetero");
		addWithAlias(result, "QH", "heteroOrH");
		addWithAlias(result, "M", "metal");
		addWithAlias(result, "MH", "metalOrH");
		addWithAlias(result, "X", "halogen");
		addWithAlias(result, "XH", "halogenOrH");
		addWithQProperty(result, "incAttachedHQprop", "H", 257);
		addWithQProperty(result, "decAttachedHQprop", "H", 255);
		addWithQProperty(result, "incConnectionsQProp", "X", 257);
		addWithQProperty(result, "decConnectionsQProp", "X", 255);
		addWithQProperty(result, "incRingCountQProp", "R", 257);
		addWithQProperty(result, "decRingCountQProp", "R", 255);
		addWithQProperty(result, "incSmallestRingQProp", "r", 257);
		addWithQProperty(result, "decSmallestRingQProp", "r", 255);
		addWithQProperty(result, "incRingBondQProp", "rb", 257);
		addWithQProperty(result, "decRingBondQProp", "rb", 255);
		addWithQProperty(result, "incSubstitutionQProp", "s", 257);
		addWithQProperty(result, "decSubstitutionQProp", "s", 255);
		addWithQProperty(result, "incImplicitHQProp", "h", 257);
		addWithQProperty(result, "decImplicitHQProp", "h", 255);
		addWithQProperty(result, "incExplicitConnectionsQProp", "D", 257);
		addWithQProperty(result, "decExplicitConnectionsQProp", "D", 255);
		addWithQProperty(result, "changeUnsaturatedQProp", "u", 1);
		addWithValanceProperty(result, "incValanceQProp", 257);
		addWithValanceProperty(result, "decValanceQProp", 255);
		addWithAromaticy(result, "changeQueryAromaticy", 1);
	}

	private void addWithAromaticy(List<Action> result, String id, int aromatic) {
		add(result, AtomModeAction.withAromaticy(aromatic), id);

	}

	private void addWithValanceProperty(List<Action> result, String id, int value) {
		add(result, AtomModeAction.withValanceProp(value), id);
	}

	private void addWithQProperty(List<Action> result, String id,
			String propertyName, int value) {
		add(result, AtomModeAction.withQProperty(propertyName, value), id);
	}

	private void addWithAlias(List<Action> result, String alias, String id) {
		add(result, AtomModeAction.withAlias(alias), id);
	}

	private void addWith(List<Action> result, int atomNumber, String id) {
		add(result, new AtomModeAction(atomNumber), id);
	}

	private void add(List<Action> result, Action action, String id) {
		// The prefix is added here, so configure and the bundle lookups see the full id, such as
		// "atom.metal".
		result.add(configure(action, ID_PREFIX + id));
	}

	/**
	 * Bundle values replace any name, tooltip, help text or icon the AtomModeAction constructor
	 * set; keys missing from the bundle leave the existing value untouched.
	 */
	private Action configure(Action action, String id) {
		action.putValue(Action.ACTION_COMMAND_KEY, id);
		putValue(action, Action.NAME, id + NAME_SUFFIX);
		putValue(action, Action.SHORT_DESCRIPTION, id + SHORT_DESCRIPTION_SUFFIX);
		putValue(action, Action.LONG_DESCRIPTION, id + LONG_DESCRIPTION_SUFFIX);

		putLazyIcon(action, Action.SMALL_ICON, id + ICON_SUFFIX);
		putLazyIcon(action, Action.LARGE_ICON_KEY, id + LARGE_ICON_SUFFIX);

		return action;
	}

	private void putLazyIcon(Action action, String iconKey, String id) {
		if (!bundle.containsKey(id)) {
			return;
		}

		// The bundle string becomes the name passed to a LazyIcon; no image is loaded here.
		action.putValue(iconKey, new LazyIcon(bundle.getString(id)));
	}

	private void putValue(Action action, String key, String id) {
		// The containsKey check avoids the MissingResourceException that getString throws for keys
		// the bundle does not define.
		if (!bundle.containsKey(id)) {
			return;
		}

		action.putValue(key, bundle.getString(id));
	}

}
