/*
 * Converts molecules to and from CDK atom containers, and uses a converted container to aromatize
 * or kekulize a molecule in place. Both directions add atoms and bonds in index order, so bond i
 * of the container maps back to bond i of the molecule, and setBondTypes relies on that.
 * Tetrahedral stereo travels as parities on the molecule side and as TetrahedralChirality elements
 * on the CDK side, with ligands ordered by index and the centre standing for an implicit H. While
 * atoms or bond types are changed, the molecule's valence check is switched off, and its saved
 * state is restored afterwards.
 */
package beldetia.formats;

import beldetia.core.calculations.stereo.StereoUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SuperatomSgroup;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.sgroup.Sgroup;
import org.openscience.cdk.sgroup.SgroupType;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.stereo.Stereocenters;
import org.openscience.cdk.stereo.TetrahedralChirality;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import java.util.Arrays;
import java.util.List;

/**
 * The one converter between {@link Molecule} and CDK's IAtomContainer. Atom and bond order is kept,
 * aromatic bonds are bond type 4, wedges are the bond flags.
 */
public final class CDKConverter {

    /**
     * MolImporter uses this builder too, so the parsers and readers build their containers the
     * same way.
     */
    static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    private CDKConverter() {
    }

    /** Builds a molecule from a CDK container and runs the valence check on it. */
    public static Molecule toMolecule(IAtomContainer ac) {
        Molecule m = new Molecule();
        MoleculeGraph.ValenceCheckState state = m.getValenceCheckState();
        // The check stays off while atoms, bonds, parities and sgroups are added one at a time,
        // and the saved state is put back only after all of them are in place.
        m.setValenceCheckState(MoleculeGraph.ValenceCheckState.OFF);
        Object title = ac.getTitle();
        m.setName(title == null ? "" : title.toString());
        int dim = 0;
        for (IAtom a : ac.atoms()) {
            // Pseudo atoms and atoms without an atomic number become atomic number 0; an absent
            // charge or H count defaults to 0.
            int atno = a instanceof IPseudoAtom || a.getAtomicNumber() == null ? 0 : a.getAtomicNumber();
            MolAtom ma = new MolAtom(atno);
            ma.setCharge(a.getFormalCharge() == null ? 0 : a.getFormalCharge());
            ma.setImplicitHcount(a.getImplicitHydrogenCount() == null ? 0 : a.getImplicitHydrogenCount());
            ma.setRadical(ac.getConnectedSingleElectronsCount(a));
            // One atom with 3D coordinates makes the whole molecule 3D, and 2D counts only when no
            // atom has 3D. When no atom has coordinates, dim stays 0, which turns on the stereo
            // and H steps below.
            if (a.getPoint3d() != null) {
                ma.setXYZ(a.getPoint3d().x, a.getPoint3d().y, a.getPoint3d().z);
                dim = 3;
            } else if (a.getPoint2d() != null) {
                ma.setXYZ(a.getPoint2d().x, a.getPoint2d().y, 0);
                dim = Math.max(dim, 2);
            }
            m.add(ma);
        }
        for (IBond b : ac.bonds()) {
            // A bond that CDK flags aromatic, or one with no order (an aromatic SMILES parsed
            // without kekulization), becomes AROMATIC; any other bond takes the number of its
            // order, so DOUBLE gives 2.
            int type = b.isAromatic() || b.getOrder() == IBond.Order.UNSET ? MolBond.AROMATIC
                    : b.getOrder().numeric();
            MolBond mb = new MolBond(m.getAtom(ac.indexOf(b.getBegin())), m.getAtom(ac.indexOf(b.getEnd())), type);
            mb.setFlags(b.getStereo() == IBond.Stereo.UP ? MolBond.UP
                    : b.getStereo() == IBond.Stereo.DOWN ? MolBond.DOWN : 0);
            m.add(mb);
        }
        for (IStereoElement se : ac.stereoElements()) {
            if (dim == 0 && se instanceof ITetrahedralChirality) { // kept as the parity of the ligands in index order
                ITetrahedralChirality tc = (ITetrahedralChirality) se;
                int[] l = new int[4];
                // odd counts the inversions in the ligand index list. For example, ligands 3, 1, 5
                // and the centre give 3, 1, 5, MAX with one inversion (3 before 1), so odd is
                // true: a CLOCKWISE element gives parity 1 and an ANTI_CLOCKWISE one gives parity
                // 2.
                boolean odd = false;
                for (int k = 0; k < 4; k++) { // the centre itself stands for its implicit H, which goes last
                    l[k] = tc.getLigands()[k] == tc.getChiralAtom() ? Integer.MAX_VALUE : ac.indexOf(tc.getLigands()[k]);
                    for (int j = 0; j < k; j++) {
                        odd ^= l[j] > l[k];
                    }
                }
                m.getAtom(ac.indexOf(tc.getChiralAtom()))
                        .setParity(odd == (tc.getStereo() == ITetrahedralChirality.Stereo.CLOCKWISE) ? 1 : 2);
            }
        }
        for (int i = 0; dim == 0 && i < ac.getAtomCount(); i++) { // a molfile parity counts an H last
            Integer p = ac.getAtom(i).getStereoParity();
            if (p != null && (p == 1 || p == 2)) {
                List<IAtom> nb = ac.getConnectedAtomsList(ac.getAtom(i));
                for (IAtom x : nb) {
                    for (IAtom y : nb) {
                        // Each ordered pair of neighbours in which x is a hydrogen and y has a
                        // higher index flips p once. An H with two later neighbours therefore
                        // leaves p as it was, and an H with one later neighbour swaps 1 and 2; the
                        // stored parity is then 3 - p.
                        p = m.getAtom(ac.indexOf(x)).getAtno() == 1 && ac.indexOf(y) > ac.indexOf(x) ? 3 - p : p;
                    }
                }
                m.getAtom(i).setParity(3 - p);
            }
        }
        // The sgroup list may be absent. Only abbreviation sgroups are copied, with their atoms
        // mapped by index and their label kept.
        List<Sgroup> sgroups = ac.getProperty(CDKConstants.CTAB_SGROUPS);
        for (Sgroup sg : sgroups != null ? sgroups : List.<Sgroup>of()) {
            if (sg.getType() == SgroupType.CtabAbbreviation) {
                SuperatomSgroup sup = new SuperatomSgroup();
                for (IAtom a : sg.getAtoms()) {
                    sup.addAtom(m.getAtom(ac.indexOf(a)));
                }
                sup.setSubscript(sg.getSubscript());
                m.addSgroup(sup);
            }
        }
        m.setDim(dim);
        // The check state is restored before the comparison below, which reads the molecule's
        // implicit-H counts with the check in its original state.
        m.setValenceCheckState(state);
        for (int i = 0; dim == 0 && i < ac.getAtomCount(); i++) { // a SMILES gives the H counts
            IAtom a = ac.getAtom(i);
            MolAtom ma = m.getAtom(i);
            int h = a.getImplicitHydrogenCount() == null ? 0 : a.getImplicitHydrogenCount();
            if (!a.isAromatic() && ma.getImplicitHcount() != h) { // fewer H than the valence: a radical
                // missing is positive when the molecule holds more H than CDK gave. For example, 3
                // against a given 2 adds one radical, capped at RAD3; a negative difference only
                // sets the count and marks it as given.
                int missing = ma.getImplicitHcount() - h;
                ma.setImplicitHcountGiven(true);
                ma.setImplicitHcount(h);
                ma.setRadical(Math.min(ma.getRadical() + Math.max(missing, 0), MolAtom.RAD3));
            }
        }
        return m;
    }

    /** Builds a CDK container with explicit implicit-H counts from a molecule. */
    public static IAtomContainer toCDK(MoleculeGraph m) {
        IAtomContainer ac = BUILDER.newAtomContainer();
        if (m instanceof Molecule) {
            ac.setTitle(((Molecule) m).getName());
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom ma = m.getAtom(i);
            // An atomic number of 0 or an empty symbol gives a pseudo atom "*". The molecule's
            // implicit-H count is copied over explicitly.
            IAtom a = ma.getAtno() == 0 || ma.getSymbol().isEmpty()
                    ? BUILDER.newInstance(IPseudoAtom.class, "*") : BUILDER.newInstance(IAtom.class, ma.getSymbol());
            a.setFormalCharge(ma.getCharge());
            a.setImplicitHydrogenCount(ma.getImplicitHcount());
            if (m.getDim() == 3) {
                a.setPoint3d(new Point3d(ma.getX(), ma.getY(), ma.getZ()));
            } else if (m.getDim() == 2) {
                a.setPoint2d(new Point2d(ma.getX(), ma.getY()));
            }
            ac.addAtom(a);
            // Single electrons are added by atom index, so this has to come after addAtom. The
            // radical value is used as the number of electrons, so 2 adds two.
            for (int r = 0; r < ma.getRadical(); r++) {
                ac.addSingleElectron(i);
            }
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond mb = m.getBond(i);
            IBond b = BUILDER.newInstance(IBond.class, ac.getAtom(m.indexOf(mb.getAtom1())),
                    ac.getAtom(m.indexOf(mb.getAtom2())));
            // An aromatic bond gets no order, plus aromatic flags on the bond and on both of its
            // ends, which is the form toMolecule reads back as AROMATIC.
            if (mb.getType() == MolBond.AROMATIC) {
                b.setOrder(IBond.Order.UNSET);
                b.setIsAromatic(true);
                b.getBegin().setIsAromatic(true);
                b.getEnd().setIsAromatic(true);
            } else {
                // Order.values() starts at SINGLE, so type 1 gives SINGLE, 2 gives DOUBLE and 3
                // gives TRIPLE.
                b.setOrder(IBond.Order.values()[mb.getType() - 1]);
            }
            b.setStereo(mb.getFlags() == MolBond.UP ? IBond.Stereo.UP
                    : mb.getFlags() == MolBond.DOWN ? IBond.Stereo.DOWN : IBond.Stereo.NONE);
            ac.addBond(b);
        }
        Stereocenters centres = Stereocenters.of(ac);
        int[] possible = StereoUtil.getPossibleAtomCenteredStereoAtoms(m); // ring-fusion atoms too (decalin)
        for (int i = 0; i < m.getAtomCount(); i++) {
            // An atom gets a chirality element if CDK sees a stereocentre, if the atom already has
            // a parity, or if StereoUtil lists it. binarySearch needs that list sorted in
            // ascending order.
            int parity = centres.isStereocenter(i) || m.getAtom(i).getParity() != 0
                    || Arrays.binarySearch(possible, i) >= 0 ? m.getLocalParity(i) : 0;
            if (parity != 0) { // ligands in index order, the centre itself for its implicit H
                int[] nb = m.getCtab()[i];
                Arrays.sort(nb);
                IAtom[] l = new IAtom[4];
                for (int k = 0; k < 4; k++) {
                    // Neighbours sorted by index fill the first slots and the centre fills the
                    // rest, so centre 4 with neighbours 9, 1, 7 gives 1, 7, 9, 4. Parity 2 maps to
                    // CLOCKWISE, matching toMolecule, where sorted ligands read as CLOCKWISE give
                    // parity 2.
                    l[k] = ac.getAtom(k < nb.length ? nb[k] : i);
                }
                ac.addStereoElement(new TetrahedralChirality(ac.getAtom(i), l, parity == 2
                        ? ITetrahedralChirality.Stereo.CLOCKWISE : ITetrahedralChirality.Stereo.ANTI_CLOCKWISE));
            }
        }
        return ac;
    }

    /** Marks the bonds of aromatic rings (Daylight's model) as aromatic, the others Kekulé. */
    public static void aromatize(MoleculeGraph m) {
        IAtomContainer ac = toCDK(m);
        try {
            // Kekulization gives the UNSET aromatic bonds definite orders before aromaticity is
            // applied. If either step throws, the molecule is left unchanged.
            Kekulization.kekulize(ac);
            // Cycles.or falls back to the cycles of at most six atoms when all cycles cannot be
            // computed.
            new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(ac);
        } catch (CDKException e) {
            return;
        }
        setBondTypes(m, ac);
    }

    /** Gives aromatic bonds single and double types, where a Kekulé structure exists. */
    public static void kekulize(MoleculeGraph m) {
        IAtomContainer ac = toCDK(m);
        try {
            Kekulization.kekulize(ac);
        } catch (CDKException e) {
            return;
        }
        for (IBond b : ac.bonds()) {
            // The flags are cleared so that setBondTypes takes the kekulized orders instead of
            // AROMATIC.
            b.setIsAromatic(false);
        }
        setBondTypes(m, ac);
    }

    /**
     * Copies the bond types by index, and the valence check stays off while the types change.
     */
    private static void setBondTypes(MoleculeGraph m, IAtomContainer ac) {
        MoleculeGraph.ValenceCheckState state = m.getValenceCheckState();
        m.setValenceCheckState(MoleculeGraph.ValenceCheckState.OFF);
        for (int i = 0; i < m.getBondCount(); i++) {
            IBond b = ac.getBond(i);
            m.getBond(i).setType(b.isAromatic() ? MolBond.AROMATIC : b.getOrder().numeric());
        }
        m.setValenceCheckState(state);
    }
}
