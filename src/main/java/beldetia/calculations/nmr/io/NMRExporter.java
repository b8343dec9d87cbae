package beldetia.calculations.nmr.io;

import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.nmr.Shift;
import beldetia.struc.Molecule;

import java.util.Locale;

/**
 * Writes predicted spectra.
 */
public final class NMRExporter {

    private static final int MIN_POINTS = 16384;
    private static final double Y_FACTOR = 1e-6;

    private NMRExporter() {
    }

    /**
     * Returns the spectrum as JCAMP-DX 5.01 text: the function sampled over the domain at a step
     * no wider than the half width, as ##XYDATA=(X++(Y..Y)), and the lines as ##PEAK TABLE.
     */
    public static String exportToJcampDX(NMRSpectrum s) {
        final double min = s.getDomainMin();
        final double max = s.getDomainMax();
        final int n = Math.max(MIN_POINTS, (int) Math.ceil((max - min) / s.getHalfWidth()) + 1);
        final double step = (max - min) / (n - 1);
        final StringBuilder sb = new StringBuilder();
        sb.append("##TITLE=").append(s.getName() != null ? s.getName() : s.getNucleus() + " NMR spectrum").append('\n');
        sb.append("##JCAMP-DX=5.01\n##DATA TYPE=NMR SPECTRUM\n##DATA CLASS=XYDATA\n");
        sb.append("##.OBSERVE FREQUENCY=").append(s.getFrequency()).append('\n');
        sb.append("##.OBSERVE NUCLEUS=^").append(s.getNucleus()).append('\n');
        sb.append("##XUNITS=").append(s.getUnit() == NMRSpectrum.Unit.Hz ? "HZ" : "PPM").append('\n');
        sb.append("##YUNITS=ARBITRARY UNITS\n##XFACTOR=1\n##YFACTOR=").append(Y_FACTOR).append('\n');
        sb.append(String.format(Locale.US, "##FIRSTX=%.8f\n##LASTX=%.8f\n##NPOINTS=%d\n", min, max, n));
        sb.append("##XYDATA=(X++(Y..Y))");
        for (int i = 0; i < n; i++) {
            if (i % 10 == 0) {
                sb.append(String.format(Locale.US, "\n%.6f", min + i * step));
            }
            sb.append(' ').append(Math.round(s.getValueAt(min + i * step) / Y_FACTOR));
        }
        sb.append("\n##PEAK TABLE=(XY..XY)\n");
        for (double place : s.getLocalMaximumPlaces()) {
            sb.append(String.format(Locale.US, "%.8f,%.6f\n", place, s.getValueAt(place)));
        }
        return sb.append("##END=\n").toString();
    }

    /**
     * Returns a copy of the spectrum's molecule with the shifts in ppm: as the atom property named
     * after the nucleus ("13C" or "1H", which a new prediction takes over), and as the molecule
     * property of that name listing the multiplet shifts joined by ":".
     */
    public static Molecule exportToMol(NMRSpectrum s) {
        final Molecule m = s.getMolecule().cloneMolecule();
        final String key = s.getNucleus().toString();
        final double toPpm = s.getUnit() == NMRSpectrum.Unit.Hz ? 1 / s.getFrequency() : 1;
        for (Shift shift : s.getShifts()) {
            m.getAtom(shift.getAtomIndex()).putProperty(key, String.valueOf(shift.getShift() * toPpm));
        }
        final StringBuilder shifts = new StringBuilder();
        for (Multiplet multiplet : s.getMultiplets()) {
            shifts.append(shifts.length() > 0 ? ":" : "").append(String.format(Locale.US, "%.2f", multiplet.getShift() * toPpm));
        }
        m.setProperty(key, shifts.toString());
        return m;
    }
}
