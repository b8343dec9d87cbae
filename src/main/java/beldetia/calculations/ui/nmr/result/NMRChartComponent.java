/*
 * Shows a predicted NMR spectrum and an optional measured reference spectrum in two stacked
 * charts: a small guide chart above a zoomable main chart. The two charts are kept in step through
 * property change listeners that copy one chart's visible area to the other. setSource and
 * setReferenceSpectrum store the data, rebuild the difference source and call reload, which builds
 * one chart model per component and installs both. Selections and highlights arrive as intervals
 * from either chart, are mapped to a multiplet, drawn on both charts and fired again as events on
 * this panel. A listener on the shared settings reacts to setting changes, and most of them end in
 * reload(true, true), which keeps the zoom and the selection.
 */
package beldetia.calculations.ui.nmr.result;

import beldetia.calculations.nmr.MeasuredNMRSpectrum;
import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.ui.Drawable;
import beldetia.calculations.ui.nmr.NMRPredictionSettings;
import beldetia.calculations.ui.nmr.spectrum.MultipletDataSource;
import beldetia.calculations.ui.nmr.spectrum.NMRDataSource;
import beldetia.calculations.ui.nmr.spectrum.SpectrumUtility;
import beldetia.chart.dataset.DataSet;
import beldetia.chart.dataset.DataSource;
import beldetia.chart.dataset.DataSourceFactory;
import beldetia.chart.dataset.DifferenceDataSource;
import beldetia.chart.dataset.Interval;
import beldetia.chart.gui.GuidelineChartComponent;
import beldetia.chart.gui.ZoomableChartComponent;
import beldetia.chart.model.Chart;
import beldetia.chart.model.ChartEntry;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;

/**
 * Provides two synchronized chart components intended to display 1D NMR colored
 * or black and white spectra.
 * <br /><br />
 * The following {@link PropertyChangeEvent}s are fired on the rendered area:
 * <ul>
 *   <li>"selection": The currently selected {@link Multiplet}.</li>
 *   <li>"highlight": The currently highlighted {@link Multiplet}.</li>
 * </ul>
 * 
 */
public class NMRChartComponent extends JPanel {

    /**
     * Property key for mouse location events (domainvalue, rangevalue).
     */
    public static final String PROPERTY_KEY_MOUSE_LOCATION = "mouseLocation";

    /**
     * Property key for user selection.
     */
    public static final String PROPERTY_KEY_SELECTION = "selection";

    /**
     * Property key for user highlight.
     */
    public static final String PROPERTY_KEY_HIGHLIGHT = "highlight";
    
    /**
     * Chart component indended to display the preview of the NMR spectrum.
     */
    private GuidelineChartComponent chartPreview;

    /**
     * Chart component for end user display.
     */
    private ZoomableChartComponent chartDisplay;

    /**
     * Provides a vertically split bean for the two components: preview and
     * display.
     */
    private JSplitPane chartPane;

    /**
     * Scaling for the preview component.
     */
    private static final double SELECTION_FOLLOWING_SIZE = 0.1;

    /**
     * Datasource containing graph points representing the predicted NMR spectrum.
     */
    private NMRDataSource source;

    /**
     * Currently rendered reference spectrum.
     */
    private MeasuredNMRSpectrum referenceSpectrum;

    /**
     * Built by updateDifferenceSource from the reference and predicted sources, but only when both
     * exist and the difference setting is on; otherwise null, and reload then adds no difference
     * entry.
     */
    private DifferenceDataSource differenceDataSource;
    
    /**
     * Multiplets of the current spectrum.
     */
    private Multiplet[] multiplets;
    
    /**
     * User selected region on the NMR chart.
     */
    private Multiplet selected;
    
    /**
     * Currently highlighted multiplet (region).
     */
    private Multiplet highlighted;
    
    /**
     * Display type for the chart components.
     */
    public static final GuidelineChartComponent.ZoomType NMR_2D = new GuidelineChartComponent.ZoomType(13);

    /**
     * Flag which determines whether solvent names should be displayed.
     */
    private boolean solventNamesDisplayed = true;

    /**
     * Read on every reload and on every select or highlight, so the current settings values always
     * decide the render mode, colours and labels.
     */
    private final NMRPredictionSettings settings;

    /**
     * Constructs a new instance for the given settings instance.
     * @param settings nmr prediction settings instance.
     */
    public NMRChartComponent(NMRPredictionSettings settings) {
        super(new BorderLayout());
        this.settings = settings;
        // Building the split pane here creates both chart components before the settings listener
        // can fire, because setDisplayLegend uses the chartDisplay field directly.
        add(getChartPane(), BorderLayout.CENTER);
        settings.getPropertyChangeSupport().addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // A null property name is taken to mean that every setting changed, so all visual
                // settings are applied again; several of these setters reload on their own before
                // the final reload.
                if (evt.getPropertyName() == null) {
                    setDisplayDifference(NMRChartComponent.this.settings.isDisplayDifference());
                    setDisplayLegend(NMRChartComponent.this.settings.isDisplayLegend());
                    setHighlightColor(NMRChartComponent.this.settings.getHighlightColor());
                    setSelectionColor(NMRChartComponent.this.settings.getSelectionColor());
                    setMultipletSelection(NMRChartComponent.this.settings.isSelectIndividualMultiplets());
                    reload(true, true);
                } else if (evt.getPropertyName().equals("displayDifference")) {
                    // Each named property is handled on its own; names not listed in this chain
                    // are ignored.
                    setDisplayDifference((Boolean) evt.getNewValue());
                } else if (evt.getPropertyName().equals("legendDisplay")) {
                    setDisplayLegend((Boolean) evt.getNewValue());
                } else if (evt.getPropertyName().equals("highlightColor")) {
                    setHighlightColor((Color) evt.getNewValue());
                } else if (evt.getPropertyName().equals("multipletSelection")) {
                    setMultipletSelection((Boolean) evt.getNewValue());
                } else if (evt.getPropertyName().equals("selectionColor")) {
                    setSelectionColor((Color) evt.getNewValue());
                } else if (evt.getPropertyName().equals("integral13C") ||
                    evt.getPropertyName().equals("integral1H") ||
                    evt.getPropertyName().equals("infoType") ||
                    evt.getPropertyName().equals("integralColor") ||
                    evt.getPropertyName().equals("referenceColor") ||
                    evt.getPropertyName().equals("referenceInfoType") ||
                    evt.getPropertyName().equals("renderMode") ||
                    evt.getPropertyName().equals("spectrumColor") ||
                    evt.getPropertyName().equals("verticalText")) {
                    // These settings only change how the chart content is built, so the charts are
                    // rebuilt while the zoom and the selection are kept.
                    reload(true, true);
                }
            }
        });
    }

    /**
     * Lazy initialization for the charts split pane.
     */
    private JSplitPane getChartPane() {
        if (chartPane == null) {
            chartPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, getChartPreview(), getChartDisplay());
            // setZoomType needs both components, and the getters in the constructor call above
            // have just created them.
            setZoomType();
            // JSplitPane gives this fraction of any extra space to the top (preview) component, so
            // 10% goes to the preview and 90% to the display when the pane is resized.
            chartPane.setResizeWeight(SELECTION_FOLLOWING_SIZE);
            chartPane.setDoubleBuffered(true);
            chartPane.setContinuousLayout(true);
        }
        return chartPane;
    }

    /**
     * Getter for the lazily initialized chart preview component.
     */
    private GuidelineChartComponent getChartPreview() {
        if (chartPreview == null) {
            chartPreview = new GuidelineChartComponent();
            chartPreview.setDoubleBuffered(true);
            // The domain axis is drawn reversed, the same way getChartDisplay sets up the display,
            // so both charts show the axis in the same direction.
            chartPreview.getTransformer().setReverseDomain(true);
            chartPreview.setMinimumDomain(0.01);
            chartPreview.setMinimumRange(0.01);
            chartPreview.setConstantRange(new Interval(0.0, 0.05));
            chartPreview.getOptions().setHighlightColor(settings.getHighlightColor());
            chartPreview.getOptions().setSelectionColor(settings.getSelectionColor());
            chartPreview.setHighlightEnabled(true);

            // A right click opens a new copy-to-clipboard menu each time, bound to the preview
            // component.
            chartPreview.addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent evt) {
                    if (evt.getButton() == MouseEvent.BUTTON3) {
                        getPopUpMenu(chartPreview).show(evt.getComponent(), evt.getX(), evt.getY());
                    }
                }
            });

            // The "selection" and "highlight" events carry an interval in domain units, which is
            // mapped to a multiplet. Any other property name is treated as a change to the
            // preview's area and copied to the display as its visible area. This listener and the
            // one on the display mirror each other.
            chartPreview.getPropertyChangeSupport().addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("selection")) {
                        selectInterval((Interval<Double>) evt.getNewValue());
                    } else if (evt.getPropertyName().equals("highlight")) {
                        highlightInterval((Interval<Double>) evt.getNewValue());
                    } else {
                        getChartDisplay().setVisibleArea(getChartPreview().getDomain(), getChartPreview().getRange());
                    }
                }
            });

        }
        return chartPreview;
    }

    /**
     * Getter for the lazily initialized chart display component.
     */
    private ZoomableChartComponent getChartDisplay() {
        if (chartDisplay == null) {
            chartDisplay = new ZoomableChartComponent();
            chartDisplay.setDoubleBuffered(true);
            chartDisplay.setMinimumSize(new Dimension(200, 200));
            chartDisplay.setConstantRange(new Interval(0.0, 0.05));
            chartDisplay.getOptions().setHighlightColor(settings.getHighlightColor());
            chartDisplay.getOptions().setSelectionColor(settings.getSelectionColor());
            // The display's built-in zoom policy type is switched off and the zoom behaviour is
            // handed to an NMRZoomEventPolicy bound to this display.
            chartDisplay.setZoomPolicyType(ZoomableChartComponent.ZoomPolicyType.NONE);
            chartDisplay.setZoomPolicy(new NMRZoomEventPolicy(chartDisplay));
            chartDisplay.setMinimumDomain(0.01);
            chartDisplay.setMinimumRange(0.01);
            chartDisplay.getTransformer().setReverseDomain(true);
            chartDisplay.getOptions().setGridlineColor(new Color(220, 220, 220));
            chartDisplay.setHighlightEnabled(true);
            // The legend setting is read once here; later changes arrive through setDisplayLegend.
            chartDisplay.getOptions().setDisplayLegend(settings.isDisplayLegend());

            chartDisplay.addMouseMotionListener(new MouseMotionAdapter() {

                @Override
                public void mouseMoved(MouseEvent event) {
                    // The pixel position is converted to domain and range values by the display's
                    // transformer. Because the old value is null, PropertyChangeSupport fires on
                    // every move, even when the location repeats.
                    if (chartDisplay.getOptions().isValid()) {
                        firePropertyChange(PROPERTY_KEY_MOUSE_LOCATION, null, new Point2D.Double(
                                getChartDisplay().getTransformer().getDomainElement(event.getPoint().x),
                                getChartDisplay().getTransformer().getRangeElement(event.getPoint().y)));
                    }
                }
            });

            chartDisplay.getPropertyChangeSupport().addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // When the display zooms or pans, the preview's area is set to the display's
                    // visible domain and range, so the guide always shows what the display shows.
                    if (evt.getPropertyName().equals("domain")
                        || evt.getPropertyName().equals("range")) {
                        getChartPreview().setArea(getChartDisplay().getVisibleDomain(),
                            getChartDisplay().getVisibleRange());
                    } else if (evt.getPropertyName().equals("selection")) {
                        selectInterval((Interval<Double>) evt.getNewValue());
                    } else if (evt.getPropertyName().equals("highlight")) {
                        highlightInterval((Interval<Double>) evt.getNewValue());
                    }
                }
            });

            chartDisplay.addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent evt) {
                    if (evt.getButton() == MouseEvent.BUTTON3) {
                        getPopUpMenu(chartDisplay).show(evt.getComponent(), evt.getX(), evt.getY());
                    }
                }
            });
        }
        return chartDisplay;
    }

    /* 
     * MAIN DATA SOURCE INTERFACE
     */
    /**
     * Creates the current datasource ({@link DataSet.ValueType}) dependint.
     */
    private DataSource getCurrentDatasource() {
        // In LINEPEAKS mode a new source is made that keeps only the predicted points at the
        // spectrum's local maximum places. In any other mode the predicted source itself is used.
        // The predicted source must already be set.
        DataSource result = null;
        if (DataSet.ValueType.LINEPEAKS == settings.getRenderMode()) {
            result =
                DataSourceFactory.createSource(source, source.getSpectrum()
                    .getLocalMaximumPlaces(), DataSet.ValueType.LINEPEAKS);
        } else {
            result = source;
        }
        return result;
    }

    /**
     * Creates a new source on every call from the reference x and y values in the current render
     * mode. Its range is padded by 5% of its height on each side; for example, a range of 0..100
     * gives a size of 5 and a padded range of -5..105. Returns null when there is no reference.
     */
    private DataSource getReferenceDatasource() {
        if (referenceSpectrum == null) {
            return null;
        } else {
            DataSource result = DataSourceFactory.createSource(referenceSpectrum.getXValues(), referenceSpectrum.getYValues(), settings.getRenderMode());
            double size = (result.getRange().getMax() - result.getRange().getMin()) * 0.05;
            result.setRange(new Interval(result.getRange().getMin() - size, result.getRange().getMax() + size));
            return result;
        }
    }

    /* ---------------------------------------------------------------------- *
     * DATA API                                                               *
     * ---------------------------------------------------------------------- */
    /**
     * Assigns the current above datasource to this chart, and automatically
     * reloads the content.
     */
    public void setSource(NMRSpectrum spectrum, Multiplet[] multiplets, boolean keepSettings) {
        // The multiplets stored here are the ones used later to map chart intervals back to a
        // multiplet. The difference source is rebuilt before reload because reload reads that
        // field. keepSettings decides whether the zoom is kept, but the selection is never redrawn
        // here.
        this.source = new NMRDataSource(spectrum);
        this.multiplets = multiplets;
        updateDifferenceSource();
        reload(keepSettings, false);
    }

    /**
     * Keeps the current zoom while the new prediction is loaded.
     */
    public void setSource(NMRSpectrum spectrum, Multiplet[] multiplets) {
        setSource(spectrum, multiplets, true);
    }

    /**
     * Passing null removes the reference; the difference source then becomes null as well.
     */
    public void setReferenceSpectrum(MeasuredNMRSpectrum spectrum) {
        this.referenceSpectrum = spectrum;
        updateDifferenceSource();
        this.reload(true, true);
    }

    /**
     * getReferenceDatasource builds a new source on each call, so the source passed to
     * DifferenceDataSource is a second instance, separate from the one used in the test.
     */
    private void updateDifferenceSource() {
        if (source != null && getReferenceDatasource() != null && settings.isDisplayDifference()) {
            this.differenceDataSource = new DifferenceDataSource(getReferenceDatasource(), source);
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("firstLargerColor", Color.yellow);
            properties.put("secondLargerColor", Color.orange);
            differenceDataSource.setRenderingProperties(properties);
        } else {
            differenceDataSource = null;
        }
    }

    /**
     * Stores the multiplet, then draws it on both charts. When individual multiplets are selected,
     * the drawn source is the multiplet's own points in LINE mode, or its points at its local
     * maximum places in any other mode. Otherwise the whole current datasource is drawn, limited
     * to the multiplet's domain interval.
     */
    private void select(Multiplet multiplet, boolean ignoreZoomModifiers) {
        Multiplet oldValue = this.selected;
        this.selected = multiplet;
        if (multiplet != null) {
            DataSource selectionSource = null;
            if (settings.isSelectIndividualMultiplets()) {
                MultipletDataSource multipletSource = new MultipletDataSource(multiplet);
                if (settings.getRenderMode() == DataSet.ValueType.LINE) {
                    selectionSource = multipletSource;
                } else {
                    selectionSource = DataSourceFactory.createSource(multipletSource, multiplet.getLocalMaximumPlaces(), DataSet.ValueType.LINEPEAKS);
                }
            } else {
                selectionSource = getCurrentDatasource();
            }
            getChartDisplay().setSelection(selectionSource, new Interval(multiplet.getDomainMin(), multiplet.getDomainMax()));
            getChartPreview().setSelection(selectionSource, new Interval(multiplet.getDomainMin(), multiplet.getDomainMax()));
            // Zoom following is skipped when ignoreZoomModifiers is true; the reload overloads and
            // setMultipletSelection pass true so that redrawing never moves the view. domainSize
            // is the full domain width of the preview chart.
            if (!ignoreZoomModifiers && settings.isZoomFollows()) {
                Interval<Double> domain = getChartDisplay().getVisibleDomain();
                double domainSize = getChartPreview().getOptions().getDomain().getMax() - getChartPreview().getOptions().getDomain().getMin();
                if (getChartPreview().getType() != GuidelineChartComponent.ZoomType.RANGE) {
                    domain = new Interval(multiplet.getDomainMin(), multiplet.getDomainMax());
                }
                // A domain narrower than 10% of domainSize is widened to exactly that width around
                // its centre. For example, with domainSize 12 and a multiplet spanning 3.40..3.50,
                // the width 0.1 is below 1.2, the centre is 3.45, and the new domain is
                // 2.85..4.05. The visible range is left as it is.
                if ((domain.getMax() - domain.getMin()) < 0.1 * domainSize) {
                    double center = (domain.getMax() + domain.getMin()) / 2.0;
                    domain.setMax(center + 0.05 * domainSize);
                    domain.setMin(center - 0.05 * domainSize);
                }
                getChartDisplay().setVisibleArea(domain, getChartDisplay().getVisibleRange());
            }
        } else {
            getChartDisplay().setSelection(null, null);
            getChartPreview().setSelection(null, null);
        }
        // Fired on this panel rather than on the chart components, with the previous selection as
        // the old value.
        firePropertyChange(PROPERTY_KEY_SELECTION, oldValue, multiplet);
    }

    public void select(Multiplet multiplet) {
        select(multiplet, false);
    }

    /**
     * Picks the drawn source the same way select does, but never changes the visible area.
     */
    public void highlight(Multiplet multiplet) {
        Multiplet oldValue = this.highlighted;
        this.highlighted = multiplet;
        if (multiplet != null) {
            DataSource highlightSource = null;
            if (settings.isSelectIndividualMultiplets()) {
                MultipletDataSource multipletSource = new MultipletDataSource(multiplet);
                if (settings.getRenderMode() == DataSet.ValueType.LINE) {
                    highlightSource = multipletSource;
                } else {
                    highlightSource = DataSourceFactory.createSource(multipletSource, multiplet.getLocalMaximumPlaces(), DataSet.ValueType.LINEPEAKS);
                }
            } else {
                highlightSource = getCurrentDatasource();
            }
            getChartDisplay().setHighlight(highlightSource, new Interval(multiplet.getDomainMin(), multiplet.getDomainMax()));
            getChartPreview().setHighlight(highlightSource, new Interval(multiplet.getDomainMin(), multiplet.getDomainMax()));
        } else {
            getChartDisplay().setHighlight(null, null);
            getChartPreview().setHighlight(null, null);
        }
        firePropertyChange(PROPERTY_KEY_HIGHLIGHT, oldValue, multiplet);
    }

    /**
     * A null interval clears the selection. An interval that matches no multiplet leaves the
     * current selection as it is.
     */
    private void selectInterval(Interval<Double> target) {
        if (target != null) {
            Multiplet multiplet = SpectrumUtility.getMultipletAt(target, multiplets);
            if (multiplet != null) {
                select(multiplet);
            }
        } else {
            select(null);
        }
    }

    /**
     * Uses the same mapping as selectInterval: null clears the highlight, and an interval with no
     * matching multiplet changes nothing.
     */
    private void highlightInterval(Interval<Double> target) {
        if (target != null) {
            Multiplet multiplet = SpectrumUtility.getMultipletAt(target, multiplets);
            if (multiplet != null) {
                highlight(multiplet);
            }
        } else {
            highlight(null);
        }
    }

    /**
     * Method prepares and loads the given (if any) graph points into the
     * preview and display {@link GuidelineChartComponent}s.
     */
    public void reload() {
        // With neither spectrum set, the charts already installed are left unchanged.
        if (source == null && referenceSpectrum == null) {
            return;
        }

        // The full chart goes to the display and the guide chart to the preview. The guide
        // receives only the predicted curve and the reference curve, with no labels, integrals or
        // difference.
        Chart full = new Chart();
        Chart guide = new Chart();
        full.setAxisYName("Intensity");
        if (source != null) {
            DataSource result = getCurrentDatasource();
            ChartEntry predictedEntry = new ChartEntry(result, true, settings.getSpectrumColor());
            predictedEntry.setName("Predicted spectrum");
            full.add(predictedEntry);
            // The guide gets its own unnamed entry built on the same datasource as the full
            // chart's entry.
            guide.add(new ChartEntry(result, true, settings.getSpectrumColor()));
            full.setAxisXName(source.getSpectrum().getUnit().toString());


            // Only ATOM_NUMBER and SHIFT add a red label chart; any other info type adds no
            // labels.
            switch (settings.getInfoType()) {
                case ATOM_NUMBER: {
                    full.add(new ChartEntry(SpectrumUtility.createAtomIndexChart(source.getSpectrum(),
                        getTextOrientation(), solventNamesDisplayed), false, Color.red));
                    break;
                }
                case SHIFT: {
                    full.add(new ChartEntry(SpectrumUtility.createShiftChart(source.getSpectrum(), getTextOrientation(),
                        solventNamesDisplayed), false, Color.red));
                    break;
                }
            }

            // && binds tighter than ||, so the integral is shown when the 1H setting is on and the
            // nucleus is H1, or when the 13C setting is on and the nucleus is C13.
            if (settings.isDisplay1HIntegral() && settings.getNucleus() == NMRSpectrum.Nucleus.H1
                || settings.isDisplay13CIntegral() && settings.getNucleus() == NMRSpectrum.Nucleus.C13) {
                ChartEntry integralEntry = new ChartEntry(SpectrumUtility.createIntegralDatasource(source), false, settings.getIntegralColor());
                integralEntry.setName("Integral function");
                full.add(integralEntry);
                full.add(new ChartEntry(SpectrumUtility.createIntegralInfoSource(source, settings.getIntegralColor(), getTextOrientation()), false, settings.getIntegralColor()));
            }
        } else {
            // Without a prediction, the x axis takes its unit from the reference spectrum.
            full.setAxisXName(referenceSpectrum.getUnit().toString());
        }

        if (referenceSpectrum != null) {
            ChartEntry referenceEntry = new ChartEntry(getReferenceDatasource(), false, settings.getReferenceColor());
            referenceEntry.setName("Reference spectrum");
            guide.add(referenceEntry);
            // The difference entry is added before the reference entry, so it comes earlier in the
            // full chart's entry list. The same reference entry object is added to both charts.
            if(differenceDataSource != null) {
                full.add(new ChartEntry(differenceDataSource, false, Color.lightGray));
            }
            full.add(referenceEntry);

            switch (settings.getReferenceInfoType()) {
               
                // Labels for local maxima are added only when the reference has at least one
                // maximum place.
                case REFERENCE_MAXIMUMS: {
                    if (referenceSpectrum != null && referenceSpectrum.getLocalMaximumPlaces() != null && referenceSpectrum.getLocalMaximumPlaces().length > 0) {
                        full.add(SpectrumUtility.createLocalMaxChart(referenceSpectrum, getTextOrientation()));
                    }
                    break;
                }
            }
        }


        // setChart replaces all content of each component; restoring the zoom and the selection is
        // done by the reload overloads after this call.
        getChartPreview().setChart(guide);
        getChartDisplay().setChart(full);
        revalidate();
        repaint();
    }

    /**
     * The visible area is captured before the rebuild and then clamped to the new chart bounds.
     * For example, a visible domain of 0..10 with a new chart domain of 2..8 becomes 2..8. The
     * selection is redrawn without zoom following, and the highlight is redrawn after it.
     */
    public void reload(boolean keepZoom, boolean keepSelection) {
        Interval<Double> domain = null;
        Interval<Double> range = null;
        if (keepZoom) {
            domain = getChartDisplay().getVisibleDomain();
            range = getChartDisplay().getVisibleRange();
        }
        reload();
        if (keepZoom && domain != null && range != null) {
            domain = new Interval(Math.max(domain.getMin(), getChartDisplay().getChart().getDomain().getMin()),
                    Math.min(domain.getMax(), getChartDisplay().getChart().getDomain().getMax()));
            range = new Interval(Math.max(range.getMin(), getChartDisplay().getChart().getRange().getMin()),
                    Math.min(range.getMax(), getChartDisplay().getChart().getRange().getMax()));
            getChartDisplay().setVisibleArea(domain, range);
        }
        if (keepSelection) {
            select(selected, true);
            highlight(highlighted);
        }
    }

    /**
     * Reloads the charts, keeping the visible area with its domain scaled by the
     * given multiplier. A multiplier of 0 does not keep the visible area.
     */
    public void reload(double multiplier, boolean keepSelection) {
        // Both ends of the old visible domain are multiplied, and the range is only clamped. For
        // example, a domain of 1..5 with a multiplier of 2 becomes 2..10, which is then clamped to
        // the new chart domain.
        Interval<Double> domain = null;
        Interval<Double> range = null;
        if (multiplier != 0.0) {
            domain = getChartDisplay().getVisibleDomain();
            range = getChartDisplay().getVisibleRange();
        }
        reload();
        if (multiplier != 0.0 && domain != null && range != null) {
            domain = new Interval(domain.getMin() * multiplier, domain.getMax() * multiplier);
            domain = new Interval(Math.max(domain.getMin(), getChartDisplay().getChart().getDomain().getMin()),
                    Math.min(domain.getMax(), getChartDisplay().getChart().getDomain().getMax()));
            range = new Interval(Math.max(range.getMin(), getChartDisplay().getChart().getRange().getMin()),
                    Math.min(range.getMax(), getChartDisplay().getChart().getRange().getMax()));
            getChartDisplay().setVisibleArea(domain, range);
        }
        if (keepSelection) {
            select(selected, true);
            highlight(highlighted);
        }
    }

    private void setDisplayDifference(boolean visible) {

        // The difference source is rebuilt from the current settings, then both charts are
        // reloaded with the zoom and the selection kept.
        updateDifferenceSource();
         
         this.reload(true, true);
    }

    private void setDisplayLegend(boolean display) {
        // Uses the chartDisplay field directly; the constructor has already created it through
        // getChartPane.
        chartDisplay.getOptions().setDisplayLegend(display);
        this.reload(true, true);
    }

    /**
     * Clearing and then reselecting redraws the current selection with the source that matches the
     * current multiplet setting. This fires two selection events, first with null and then with
     * the multiplet, and neither call moves the view.
     */
    private void setMultipletSelection(boolean multipletBased) {
        Multiplet tempSelected = selected;
        select(null, true);
        select(tempSelected, true);
    }

    /**
     * Only the option colour changes and the components repaint; no chart is rebuilt.
     */
    private void setHighlightColor(Color color) {
        getChartDisplay().getOptions().setHighlightColor(color);
        getChartPreview().getOptions().setHighlightColor(color);
        getChartDisplay().repaint();
        getChartPreview().repaint();
    }

    private void setSelectionColor(Color color) {
        getChartPreview().getOptions().setSelectionColor(color);
        getChartDisplay().getOptions().setSelectionColor(color);
        getChartDisplay().repaint();
        getChartPreview().repaint();
    }

    /**
     * The same decimal count is applied to both axes of the display.
     */
    public void setDecimalCount(int count) {
        getChartDisplay().setDecimalCount(count, count);
    }

    @Override
    public void print(Graphics g) {
        Graphics2D g2d = (Graphics2D) g.create();
        chartPreview.print(g2d);
        g2d.translate(0, 10 + chartPreview.getHeight());
        chartDisplay.print(g2d);
        g2d.dispose();
    }

    /**
     * The image is rendered when getImage is called, not when the Drawable is created, so each
     * call reflects the display's state at that moment.
     */
    public Drawable getDisplay() {
        return new Drawable() {

            @Override
            public Image getImage() {
                return NMRChartComponent.this.getImage(chartDisplay);
            }
        };
    }

    public Drawable getPreview() {
        return new Drawable() {

            @Override
            public Image getImage() {
                return NMRChartComponent.this.getImage(chartPreview);
            }
        };
    }

    /**
     * Non-null after construction, because the constructor builds both components.
     */
    public GuidelineChartComponent getPreviewComponent() {
        return chartPreview;
    }

    public ZoomableChartComponent getDisplayComponent() {
        return chartDisplay;
    }

    /**
     * Help method which converts any {@link JComponent}s state into a 
     * {@link BufferedImage} which can be used to represent a 
     * point in time display rendering of the given component. (Used in 
     * combination with the {@link Drawable} interface.)
     * 
     * @param component to proceed and create an image upon.
     * @return an new bitmap instance which is originated by the rendering of 
     * the given component.
     */
    private BufferedImage getImage(final JComponent component) {
        // The image uses the component's current size and has no alpha channel. A component not
        // laid out yet (headless, or before its window is shown) is laid out first, at 800x600 for
        // the whole chart if that has no size either, since a zero size image cannot be made.
        if (component.getWidth() <= 0 || component.getHeight() <= 0) {
            if (getWidth() <= 0 || getHeight() <= 0) {
                setSize(800, 600);
            }
            doLayout();
            getChartPane().doLayout();
        }
        BufferedImage image =
            new BufferedImage(component.getWidth(), component.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        component.paint(image.getGraphics());
        return image;
    }

    /**
     * Creates a pop-up menu for the end user for spectra display and 
     * context-edit. (Copy to clipboard.)
     * 
     * @param target to send commands to (clipboard).
     * @return pop-up menu.
     */
    private JPopupMenu getPopUpMenu(final JComponent target) {
        // The copy action captures the component that was clicked and renders its image only when
        // the menu item is chosen.
        JPopupMenu menu = new JPopupMenu("Menu");
        Action copyAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                ClipboardHandler.putImageToClipboard(getImage(target));
            }
        };
        copyAction.putValue(Action.NAME, "Copy to clipboard");
        menu.add(new JMenuItem(copyAction));
        return menu;
    }

    /**
     * Scales the reference's y values in place, so repeated calls compound: two calls give 0.95 ×
     * 0.95 = 0.9025. The padded range is worked out again from the scaled values on reload.
     */
    public void scaleDownReference() {
        if (referenceSpectrum != null) {
            referenceSpectrum.scaleYValues(0.95);
            reload(true, true);
        }
    }

    public void scaleUpReference() {
        if (referenceSpectrum != null) {
            referenceSpectrum.scaleYValues(1.05);
            reload(true, true);
        }
    }

    /**
     * The info type switches in reload have cases only for SHIFT, ATOM_NUMBER and
     * REFERENCE_MAXIMUMS; NONE adds no labels.
     */
    public enum InformationType {

        SHIFT,
        ATOM_NUMBER,
        REFERENCE_MAXIMUMS,
        NONE
    }

    /**
     * The flag is passed to the atom index and shift label builders on the next reload, which
     * keeps the zoom and the selection.
     */
    public void setSolventNamesDisplayed(boolean visible) {
        solventNamesDisplayed = visible;
        reload(true, true);
    }

    /**
     * Gives 1 for vertical text and 0 otherwise; the value is passed to the SpectrumUtility label
     * builders.
     */
    private int getTextOrientation() {
        return settings.isVerticalText() ? 1 : 0;
    }

    /**
     * Both charts use NMR_2D. On the preview, a drag with no modifier keys selects horizontally,
     * while a drag with Ctrl held uses NMR_2D.
     */
    private void setZoomType() {
        getChartDisplay().setType(NMR_2D);
        getChartPreview().setType(NMR_2D);
        getChartPreview().setSelectionMode(0, GuidelineChartComponent.ZoomType.HORIZONTAL);
        getChartPreview().setSelectionMode(MouseEvent.CTRL_DOWN_MASK, NMR_2D);
    }

    /* ---------------------------------------------------------------------- *
     * ZOOM API                                                               *
     * ---------------------------------------------------------------------- */
    public void horizontalZoomOut() {
        // Only the display component is zoomed by these methods.
        getChartDisplay().zoomOut(GuidelineChartComponent.ZoomType.HORIZONTAL);
    }

    public void horizontalZoomIn() {
        getChartDisplay().zoomIn(GuidelineChartComponent.ZoomType.HORIZONTAL);
    }

    public void verticalZoomOut() {
        getChartDisplay().zoomOut(GuidelineChartComponent.ZoomType.VERTICAL);
    }

    public void verticalZoomIn() {
        getChartDisplay().zoomIn(GuidelineChartComponent.ZoomType.VERTICAL);
    }

    /**
     * Shows the whole chart area, which includes the 5% padding added around the reference range.
     */
    public void resetZoom() {
        Chart chart = getChartDisplay().getChart();
        getChartDisplay().setVisibleArea(chart.getDomain(), chart.getRange());
    }

    public MeasuredNMRSpectrum getReferenceSpectrum() {
        return referenceSpectrum;
    }
}
