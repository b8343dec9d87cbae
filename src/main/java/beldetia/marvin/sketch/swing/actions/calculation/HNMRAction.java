/*
 * Swing action that runs a proton (H1) NMR prediction on the molecule of the sketch panel it is
 * attached to. The panel is given at construction or later through setSketchPanel; it must be
 * non-null when the action fires, because actionPerformed calls getMol on it.
 */
package beldetia.marvin.sketch.swing.actions.calculation;

import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.ui.nmr.NMRPrediction;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.SketchPanelAware;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class HNMRAction extends AbstractAction implements SketchPanelAware {
	private SketchPanel parent;


	public HNMRAction(SketchPanel parent) {
		super("HNMR Prediction");
		this.parent = parent;

		putValue(Action.MNEMONIC_KEY, KeyEvent.VK_H);

		this.putValue(Action.LARGE_ICON_KEY, new ImageIcon(HNMRAction.class.getResource("/beldetia/icons/marvin/calculations/nmr/h_24.png")));
		this.putValue(Action.SMALL_ICON, new ImageIcon(HNMRAction.class.getResource("/beldetia/icons/marvin/calculations/nmr/h_16.png")));
	}

	/**
	 * Leaves the panel null; setSketchPanel must supply one before the action is performed.
	 */
	public HNMRAction(){
		this(null);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Each invocation builds a new prediction object, bound to the current panel and the H1
		// nucleus.
		NMRPrediction nmrp = new NMRPrediction(parent, NMRSpectrum.Nucleus.H1);
		nmrp.predict(parent.getMol());
	}

	@Override
	public void setSketchPanel(SketchPanel parent){
		this.parent = parent;
	}

}
