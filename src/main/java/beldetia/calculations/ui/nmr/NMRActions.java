/*
 * Actions are made lazily and cached by key: each public getter goes through get(), which builds
 * the action with a factory only on the first call and hands back the same object afterwards.
 * Three kinds of action are made: commands wrap a Runnable that calls the prediction window,
 * toggles flip a boolean setting, and choices set a setting to one fixed value. A single listener
 * on the settings' PropertyChangeSupport keeps the selected state of every cached setting action
 * in step with the settings. Actions that no getter has asked for yet do not exist, so they are
 * refreshed only when they are built.
 */
package beldetia.calculations.ui.nmr;

import beldetia.calculations.nmr.NMRSpectrum.Unit;
import beldetia.calculations.ui.nmr.result.NMRChartComponent.InformationType;
import beldetia.chart.dataset.DataSet.ValueType;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 * The actions of the NMR prediction window, each made once and shared by its menu item and tool
 * bar button. A command calls the window; a switch or a choice sets a setting, and its selected
 * state (Action.SELECTED_KEY) follows that setting, whoever changes it.
 */
public class NMRActions {

    /**
     * Icon names are resolved against this classpath folder with the suffix "_16.png", so "pdf"
     * becomes .../nmr/pdf_16.png.
     */
    private static final String ICONS = "/beldetia/icons/marvin/calculations/nmr/";

    private final NMRPrediction prediction;
    private final NMRPredictionSettings settings;
    /**
     * Keyed by the action's key string, which is what makes each getter return one shared
     * instance.
     */
    private final Map<String, Action> actions = new HashMap<>();

    public NMRActions(NMRPrediction prediction, NMRPredictionSettings settings) {
        this.prediction = prediction;
        this.settings = settings;
        // The listener ignores the event's property name. The null-named event that
        // restoreDefaultSettings fires therefore refreshes every setting action just as a single
        // setter does.
        settings.getPropertyChangeSupport().addPropertyChangeListener(e -> {
            for (Action action : actions.values()) {
                // Command actions carry no selected state and are skipped.
                if (action instanceof SettingAction) {
                    ((SettingAction<?>) action).refresh();
                }
            }
        });
    }

    /** An action that sets a setting to its value; selected while the setting has that value. */
    private static class SettingAction<T> extends AbstractAction {

        private final Supplier<T> getter;
        private final Consumer<T> setter;
        private final T value;

        /**
         * Calling refresh here means a setting action that is built after the settings have
         * changed still starts with the right selected state.
         */
        SettingAction(String name, Supplier<T> getter, Consumer<T> setter, T value) {
            super(name);
            this.getter = getter;
            this.setter = setter;
            this.value = value;
            refresh();
        }

        /**
         * The action is selected only while the current setting equals this action's value; a null
         * setting leaves it unselected.
         */
        void refresh() {
            putValue(SELECTED_KEY, value.equals(getter.get()));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The refresh is needed even though the listener also refreshes. A Swing button bound
            // to this action flips SELECTED_KEY itself when clicked. For example, clicking "ppm"
            // while the unit is already ppm deselects the item, but setUnit(ppm) fires no event
            // because the old and new values are equal; only this call puts the selection back.
            setter.accept(value);
            refresh();
        }
    }

    /**
     * Only the first call for a key uses its name, icon and factory; later calls return the cached
     * action and ignore their arguments. NAME is set here, which overwrites the name a
     * SettingAction was given. The name also serves as the tooltip.
     */
    private Action get(String key, String name, String icon, Supplier<Action> factory) {
        Action action = actions.get(key);
        if (action == null) {
            action = factory.get();
            action.putValue(Action.NAME, name);
            action.putValue(Action.SHORT_DESCRIPTION, name);
            if (icon != null) {
                action.putValue(Action.SMALL_ICON, new ImageIcon(NMRActions.class.getResource(ICONS + icon + "_16.png")));
            }
            actions.put(key, action);
        }
        return action;
    }

    /**
     * Builds an unnamed action; get() supplies its name and icon.
     */
    private static Action run(Runnable command) {
        return new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                command.run();
            }
        };
    }

    private Action command(String key, String name, String icon, Runnable command) {
        return get(key, name, icon, () -> run(command));
    }

    /** A switch: sets the setting to the opposite of its current value. */
    private Action toggle(String key, String name, String icon, Supplier<Boolean> getter, Consumer<Boolean> setter) {
        // The value true makes the inherited refresh select the toggle exactly while the boolean
        // setting is true.
        return get(key, name, icon, () -> new SettingAction<Boolean>(name, getter, setter, true) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Flips the setting instead of setting a fixed value. For example, with coupling
                // on this sets it false, and refresh then clears the selection.
                setter.accept(!getter.get());
                refresh();
            }
        });
    }

    /**
     * Several choices share one getter and setter, each comparing against a different value. Of
     * the actions on one setting, at most one is therefore selected.
     */
    private <T> Action choice(String key, String name, String icon, Supplier<T> getter, Consumer<T> setter, T value) {
        return get(key, name, icon, () -> new SettingAction<>(name, getter, setter, value));
    }

    /** A command that starts disabled. */
    private static Action disabled(Runnable command) {
        // Because get() caches the action, it is disabled only once, when it is built. Later
        // getter calls return it with whatever enabled state it has by then.
        final Action action = run(command);
        action.setEnabled(false);
        return action;
    }

    public Action getExportPDF() {
        return command("ExportPDF", "Export PDF Report...", "pdf", prediction::exportPDF);
    }

    public Action getExportJCAMPDX() {
        return command("ExportJCAMPDX", "Export JCAMP-DX Spectrum...", null, prediction::exportSpectrum);
    }

    public Action getExportMolecule() {
        return command("ExportMolecule", "Export Molecule and Spectrum...", null, prediction::exportMolecule);
    }

    public Action getImportJCAMPDX() {
        return command("ImportJCAMPDX", "Import Reference Spectrum...", null, prediction::importSpectrum);
    }

    public Action getRemoveImportedSpectrum() {
        return command("RemoveImportedSpectrum", "Remove Reference Spectrum", null, prediction::removeReferenceSpectrum);
    }

    public Action getExit() {
        return command("Exit", "Exit", null, prediction::exit);
    }

    public Action getReloadMolecule() {
        return command("ReloadMolecule", "Reload Molecule", null, prediction::updateMolecule);
    }

    /**
     * The menu and tool bar versions run the same command. They need separate keys because the
     * cache would otherwise give both the first one's icon, and only the tool bar version has one.
     */
    public Action getShowQuickHelpInMenu() {
        return command("ShowQuickHelpInMenu", "Quick Help", null, prediction::showQuickHelp);
    }

    public Action getShowQuickHelpInToolbar() {
        return command("ShowQuickHelpInToolbar", "Quick Help", "help", prediction::showQuickHelp);
    }

    public Action getShowHelp() {
        return command("ShowHelp", "Help Contents", null, prediction::showHelp);
    }

    public Action getSwitchCoupling() {
        return toggle("SwitchCoupling", "Coupling", "coupling", settings::isCouplingNeeded, settings::setCouplingNeeded);
    }

    public Action getSwitchImplicitHMode() {
        return toggle("SwitchImplicitHMode", "Implicit Hydrogens", null, settings::isImplicitH, settings::setImplicitH);
    }

    public Action getDisplaySolventSelector() {
        return command("DisplaySolventSelector", "Solvents...", null, prediction::displaySolventSelector);
    }

    public Action getRestoreDefaultSettings() {
        return command("RestoreDefaultSettings", "Restore Default Settings", null, prediction::restoreDefaultSettings);
    }

    /**
     * Both integral toggles share a name and an icon, but they have distinct keys and settings, so
     * the 13C and 1H displays switch independently.
     */
    public Action getSwitch13CIntegralDisplay() {
        return toggle("Switch13CIntegralDisplay", "Integral", "integral", settings::isDisplay13CIntegral, settings::setDisplay13CIntegral);
    }

    public Action getSwitch1HIntegralDisplay() {
        return toggle("Switch1HIntegralDisplay", "Integral", "integral", settings::isDisplay1HIntegral, settings::setDisplay1HIntegral);
    }

    public Action getSwitchDisplayLegend() {
        return toggle("SwitchDisplayLegend", "Legend", null, settings::isDisplayLegend, settings::setDisplayLegend);
    }

    public Action getConfigureColors() {
        return command("ConfigureColors", "Colors...", null, prediction::showConfigureColors);
    }

    public Action getSwitchZoomFollowsSelection() {
        return toggle("SwitchZoomFollowsSelection", "Zoom Follows Selection", "follow", settings::isZoomFollows, settings::setZoomFollows);
    }

    public Action getSwitchSelectIndividualMultiplet() {
        return toggle("SwitchSelectIndividualMultiplet", "Select Individual Multiplets", "multiplet", settings::isSelectIndividualMultiplets, settings::setSelectIndividualMultiplets);
    }

    public Action getHorizontalZoomIn() {
        return command("HorizontalZoomIn", "Horizontal Zoom In", "hzoomin", prediction::horizontalZoomIn);
    }

    public Action getHorizontalZoomOut() {
        return command("HorizontalZoomOut", "Horizontal Zoom Out", "hzoomout", prediction::horizontalZoomOut);
    }

    public Action getVerticalZoomIn() {
        return command("VerticalZoomIn", "Vertical Zoom In", "vzoomin", prediction::verticalZoomIn);
    }

    public Action getVerticalZoomOut() {
        return command("VerticalZoomOut", "Vertical Zoom Out", "vzoomout", prediction::verticalZoomOut);
    }

    public Action getResetZoom() {
        return command("ResetZoom", "Reset Zoom", "zoomreset", prediction::resetZoom);
    }

    /** Starts disabled: there is no reference spectrum yet. */
    public Action getScaleUpReference() {
        return get("ScaleUpReference", "Scale Up Reference", "refup", () -> disabled(prediction::scaleUpReference));
    }

    /** Starts disabled: there is no reference spectrum yet. */
    public Action getScaleDownReference() {
        return get("ScaleDownReference", "Scale Down Reference", "refdown", () -> disabled(prediction::scaleDownReference));
    }

    public Action getSetHzUnit() {
        // Together with getSetPpmUnit, this forms a pair of choices on the unit setting.
        return choice("SetHzUnit", "Hz", "hz", settings::getUnit, settings::setUnit, Unit.Hz);
    }

    public Action getSetPpmUnit() {
        return choice("SetPpmUnit", "ppm", "ppm", settings::getUnit, settings::setUnit, Unit.ppm);
    }

    /**
     * LINE and LINEPEAKS are the two render-mode choices; the peaks choice follows.
     */
    public Action getSwitchToRealisticDisplay() {
        return choice("SwitchToRealisticDisplay", "Realistic Spectrum", "realistic", settings::getRenderMode, settings::setRenderMode, ValueType.LINE);
    }

    public Action getSwitchToPeaksDisplay() {
        return choice("SwitchToPeaksDisplay", "Peaks", "peaks", settings::getRenderMode, settings::setRenderMode, ValueType.LINEPEAKS);
    }

    /**
     * These three choices share the infoType setting: SHIFT, ATOM_NUMBER and NONE.
     */
    public Action getDisplayShifts() {
        return choice("DisplayShifts", "Shifts", "shifts", settings::getInfoType, settings::setInfoType, InformationType.SHIFT);
    }

    public Action getDisplayAtomNumbers() {
        return choice("DisplayAtomNumbers", "Atom Numbers", "atomnumbers", settings::getInfoType, settings::setInfoType, InformationType.ATOM_NUMBER);
    }

    public Action getDisplayNone() {
        return choice("DisplayNone", "None", "nolabels", settings::getInfoType, settings::setInfoType, InformationType.NONE);
    }

    public Action getSwitchTextOrientation() {
        return toggle("SwitchTextOrientation", "Vertical Labels", null, settings::isVerticalText, settings::setVerticalText);
    }

    /**
     * These choices use referenceInfoType, a setting separate from infoType. ReferenceDisplayNone
     * and DisplayNone both use NONE, yet each is selected independently.
     */
    public Action getReferenceDisplayShifts() {
        return choice("ReferenceDisplayShifts", "Peak Positions", null, settings::getReferenceInfoType, settings::setReferenceInfoType, InformationType.REFERENCE_MAXIMUMS);
    }

    public Action getReferenceDisplayNone() {
        return choice("ReferenceDisplayNone", "None", null, settings::getReferenceInfoType, settings::setReferenceInfoType, InformationType.NONE);
    }
}
