package beldetia.struc;

/**
 * The elements 1..118: symbols, names and periodic columns.
 */
public final class PeriodicSystem {

    private static final String[] SYMBOLS = ("H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca Sc Ti V Cr Mn Fe"
            + " Co Ni Cu Zn Ga Ge As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd In Sn Sb Te I Xe Cs Ba La Ce Pr Nd"
            + " Pm Sm Eu Gd Tb Dy Ho Er Tm Yb Lu Hf Ta W Re Os Ir Pt Au Hg Tl Pb Bi Po At Rn Fr Ra Ac Th Pa U Np Pu"
            + " Am Cm Bk Cf Es Fm Md No Lr Rf Db Sg Bh Hs Mt Ds Rg Cn Nh Fl Mc Lv Ts Og").split(" ");

    private static final String[] NAMES = ("Hydrogen Helium Lithium Beryllium Boron Carbon Nitrogen Oxygen"
            + " Fluorine Neon Sodium Magnesium Aluminium Silicon Phosphorus Sulfur Chlorine Argon Potassium Calcium"
            + " Scandium Titanium Vanadium Chromium Manganese Iron Cobalt Nickel Copper Zinc Gallium Germanium"
            + " Arsenic Selenium Bromine Krypton Rubidium Strontium Yttrium Zirconium Niobium Molybdenum Technetium"
            + " Ruthenium Rhodium Palladium Silver Cadmium Indium Tin Antimony Tellurium Iodine Xenon Caesium Barium"
            + " Lanthanum Cerium Praseodymium Neodymium Promethium Samarium Europium Gadolinium Terbium Dysprosium"
            + " Holmium Erbium Thulium Ytterbium Lutetium Hafnium Tantalum Tungsten Rhenium Osmium Iridium Platinum"
            + " Gold Mercury Thallium Lead Bismuth Polonium Astatine Radon Francium Radium Actinium Thorium"
            + " Protactinium Uranium Neptunium Plutonium Americium Curium Berkelium Californium Einsteinium Fermium"
            + " Mendelevium Nobelium Lawrencium Rutherfordium Dubnium Seaborgium Bohrium Hassium Meitnerium"
            + " Darmstadtium Roentgenium Copernicium Nihonium Flerovium Moscovium Livermorium Tennessine Oganesson")
            .split(" ");

    /** Atomic numbers of the first element of each period. */
    private static final int[] PERIOD_START = {1, 3, 11, 19, 37, 55, 87, 119};

    private PeriodicSystem() {
    }

    public static int getElementCount() {
        return SYMBOLS.length;
    }

    /** Returns the element symbol, or "" outside 1..118. */
    public static String getSymbol(int atno) {
        return atno >= 1 && atno <= SYMBOLS.length ? SYMBOLS[atno - 1] : "";
    }

    /** Returns the element name, or "" outside 1..118. */
    public static String getName(int atno) {
        return atno >= 1 && atno <= NAMES.length ? NAMES[atno - 1] : "";
    }

    /** Returns the atomic number of an element symbol, or 0 if there is none. */
    public static int findAtomicNumber(String symbol) {
        for (int i = 0; i < SYMBOLS.length; i++) {
            if (SYMBOLS[i].equalsIgnoreCase(symbol)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Returns the IUPAC group (1-18) of an element; lanthanides and actinides give 3, and
     * atoms outside 1..118 give 0.
     */
    public static int getColumn(int atno) {
        if (atno < 1 || atno > SYMBOLS.length) {
            return 0;
        }
        if (atno == 1) {
            return 1;
        }
        if (atno == 2) {
            return 18;
        }
        int p = 0;
        while (PERIOD_START[p + 1] <= atno) {
            p++;
        }
        int pos = atno - PERIOD_START[p]; // position within the period
        int len = PERIOD_START[p + 1] - PERIOD_START[p];
        if (pos < 2) {
            return pos + 1;
        }
        int fromEnd = len - pos; // 1 for the noble gas
        if (fromEnd <= 6 || len == 8) {
            return 19 - fromEnd;
        }
        if (len == 32) { // f block: 14 elements after the two s elements
            return pos < 17 ? 3 : pos - 14 + 1;
        }
        return pos + 1; // d block of periods 4 and 5
    }
}
