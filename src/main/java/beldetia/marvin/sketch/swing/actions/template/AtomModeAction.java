/*
 * Action that switches the sketch editor into an atom-placing mode (AtomSM) for one fixed template
 * atom, which is either an element or an element-less query or alias atom. The static factories
 * build the template atom, and the constructor names the action and gives it icons from the atomic
 * number. The inherited action machinery then calls createSketchMode, update and isModeSelected.
 * The static block loads the icon factories that register the "atom:" and "largeAtom:" schemes
 * used by setLazyIcons.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.uif.resource.LazyIcon;
import beldetia.marvin.uif.resource.TextIconFactory;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

import javax.swing.Action;

class AtomModeAction extends AbstractSketchModeAction {

	public static Action withAromaticy(int aromatic) {
		return new AtomModeAction(createAtomWithAromaticy(aromatic));
	}

	public static Action withValanceProp(int value) {
		return new AtomModeAction(createAtomWithValanceProp(value));
	}

	public static Action withQProperty(String propName, int propExpr) {
		return new AtomModeAction(createAtomWithQProp(propName, propExpr));
	}

	public static Action withAlias(String alias) {
		return new AtomModeAction(createAliasedAtom(alias));
	}

	static {
		// Runs AtomIconFactory's static registration of the "atom" and "largeAtom" icon schemes
		// before any LazyIcon with those names is created here.
		AtomIconFactory.init();
		TextIconFactory.init();
	}

	private final MolAtom atom;

	protected AtomModeAction(int atno) {
		this(atno, 0);
	}

	protected AtomModeAction(int atno, int charge) {
		this(createAtom(atno, charge));
	}

	protected AtomModeAction(MolAtom atom) {
		this.atom = atom;

		updateProperties();
	}

	private void updateProperties() {
		// Atoms outside 1..getElementCount, such as the number-0 query atoms and the pseudo atoms
		// for aliases, get no name or icons here; the caller must configure those.
		if ((atom.getAtno() <= 0) || (atom.getAtno() > PeriodicSystem.getElementCount())) {
			return;
		}

		putValue(Action.NAME, PeriodicSystem.getName(atom.getAtno()));
		putValue(Action.SHORT_DESCRIPTION, PeriodicSystem.getName(atom.getAtno()));
		setLazyIcons("atom:"+atom.getAtno(), "largeAtom:"+atom.getAtno());
	}

	private void setLazyIcons(String smallIcon, String largeIcon) {
		putValue(Action.SMALL_ICON, new LazyIcon(smallIcon));
		putValue(Action.LARGE_ICON_KEY, new LazyIcon(largeIcon));
	}

	@Override
	protected void update() {
		super.update();
		// Enabled only while the editor allows this mode's molecule; the cast relies on
		// getSketchMode returning the AtomSM built by createSketchMode.
		setEnabled(getEditor().isAllowed(((AtomSM)getSketchMode()).getMol()));
	}

	@Override
	protected boolean isModeSelected() {
		SketchMode editorMode = getEditor().getSketchMode();
		if (!(editorMode instanceof AtomSM)) {
			return false;
		}

		AtomSM atomSM = (AtomSM)editorMode;
		AtomSM myMode = (AtomSM)getSketchMode();
		// Compares by Utils.equals rather than identity, so any action whose template equals the
		// current mode's atom reports itself selected.
		return Utils.equals(atomSM.getAtom(), myMode.getAtom());
	}

	@Override
	protected SketchMode createSketchMode() {
		return new AtomSM(getEditor(), atom);
	}

	private static MolAtom createAtomWithValanceProp(int value) {
		MolAtom result = emptyAtom();
		setElectronProperty(result);
		result.setValenceProp(value);
		return result;
	}

	private static MolAtom emptyAtom() {
		// Atomic number 0 marks an atom with no element; for such atoms Utils.equals also compares
		// valence and query properties.
		return new MolAtom(0);
	}

	private static MolAtom createAtomWithQProp(String propName, int propExpr) {
		MolAtom result = emptyAtom();
		setElectronProperty(result);
		result.setQProp(propName, propExpr);
		return result;
	}

	private static MolAtom createAtomWithAromaticy(int aromatic) {
		MolAtom result = emptyAtom();
		setElectronProperty(result);
		result.setQueryAromaticity(aromatic);
		return result;
	}

	private static MolAtom createAliasedAtom(String alias) {
		MolAtom result = new MolAtom(MolAtom.PSEUDO);
		setElectronProperty(result);
		result.setAliasstr(alias);
		return result;
	}

	private static void setElectronProperty(MolAtom result) {
		// Every template atom built in this class gets this same value.
		result.setElectronProp(-3);
	}

	private static MolAtom createAtom(int atno, int charge) {
		MolAtom result = new MolAtom(atno);
		setElectronProperty(result);
		// A zero charge leaves the new atom's default charge untouched.
		if (charge != 0) {
			result.setCharge(charge);
		}
		return result;
	}

}
