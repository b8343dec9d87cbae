package beldetia.marvin.io.formats.name;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolImportModule;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Options;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The <b>NameImport</b> class is used for importing names only
 * <p>
 */
public class NameImport extends MolImportModule implements Licensable {

    /**
     * Imports one molecule per input line from its name, optionally followed by tab-separated
     * property columns.
     */
    private MolInputStream istream;
    private String licenseEnvironment = "";
    private ArrayList<String> fieldNames = null;
    private Options options;

    /**
     * Replaces the whole options object, so every setOptions call starts again from these
     * defaults.
     */
    private void setDefaultOptions() {
        options = new Options(null, 
        					  false,
        					  true,
        					  false,
        					  false,
        					  5,
        					  true,
        					  true,
        					  false);
    }
    /**
     * Once set, this stays true for the life of the object.
     */
    private boolean ignoreErrors = false;
    /** name of the property that holds the corrected name */
	public static final String CORRECTED_NAME="CorrectedName";
	/** name of the property that holds the approximate flag */
	public static final String APPROXIMATE="Approximate";
	/** name of the property that holds the ambiguous flag */
	public static final String AMBIGUOUS="Ambiguous";
	/** name of the property that belong to the structure type (common ...) */
	public static final String TYPE="type";
	/** name of the generic type  */
	public static final String GENERIC="generic";
	/** name of the systematic type  */
	public static final String SYSTEMATIC="systematic";
	/** name of the common type  */
	public static final String COMMON="common";
	/** name of the property that holds the exception */
	public static final String EXCEPTION="Exception";

    /** Creates a new class for importing names.
     */
    public NameImport() {
        super();
    }

    /**
     * Initialise the import module. If there is an error reading the molecule,
     * then it should ideally throw an exception.
     * @param is the MolInputStream to read molecules out of
     */
    public void initMolImport(MolInputStream is) throws IOException {
        istream = is;
    }

    /**
     * Reads the next molecule into the supplied molecule object. If there was
     * an error reading the molecule, then it should ideally throw an IOException.
     * @param m the Molecule object in which to store the molecule
     * @return true if a molecule was imported
     */
    public boolean readMol(Molecule m) throws IOException {
    	
    	m.clearForImport("name");
        String line = istream.readLine();
        if (line == null) return false;
        // Tab columns after the first become properties of m; the first column is the name.
        String name = readData(line,m);
        
        Molecule mol;
        try {
			mol = importName(name);
		} catch (MolFormatException e) {
			// Setting the system property "beldetia.marvin.View.running" to "true" turns on error
			// ignoring permanently, because of the |=.
			ignoreErrors |= "true".equals(System.getProperty("beldetia.marvin.View.running"));
			if (ignoreErrors) {
				// On an ignored error, a placeholder with the input name and the exception text
				// still lets the record count as read.
				mol = new Molecule();
				mol.setName(name);
				mol.setProperty(EXCEPTION, e.toString());
			} else {
				throw e;
			}
		}
        m.setDim(mol.getDim());
        m.setName(name);
        // Only a name changed by the import is stored as the corrected name. The placeholder keeps
        // the input name, so it never gets one.
        if (!name.equals(mol.getName())) {
        	m.setProperty(CORRECTED_NAME, mol.getName());
        }
        m.setProperty(APPROXIMATE, mol.getProperty(APPROXIMATE));
        m.setProperty(AMBIGUOUS, mol.getProperty(AMBIGUOUS));
        m.setProperty(TYPE, mol.getProperty(TYPE));
        m.setProperty(EXCEPTION, mol.getProperty(EXCEPTION));
        m.fuse(mol);
        
        return true;
    }

    /**
	 * Imports a molecule written in (generic) IUPAC nomenclature. 
	 * 
	 * @param name 
	 *            The name of a molecule,
	 * @return Returns the imported molecule.
	 * @exception MolFormatException
	 *                Thrown on unsolvable syntax errors.
	 */
    public Molecule importName(String name) throws MolFormatException {
    	try {
    		// Options default lazily when setOptions was never called.
    		if (options == null) {
    			setDefaultOptions();
    		}
    		return N2S.importName(name, options, licenseEnvironment);
    	} catch (MolFormatException e) {  
    		// These catches must stay before the general one, or these exceptions would be wrapped
    		// too.
    		throw e;
    	} catch (LicenseException le) {
    		throw le;
    	} catch (Exception e) {
    		throw new MolFormatException(name+" : error in molecule file: "+e);
    	}
    }
    private String readData(String line, Molecule m) {
    	// Without a tab, the whole line is the name and no properties are set.
    	if (line.indexOf('\t') == -1) { return line; }
    	String[] data = line.split("\t");
    	// Column i takes fieldNames[i-1] when present, otherwise "field_i". With fieldNames ["x"],
    	// "benzene\tA\tB" sets x=A and field_2=B. Trailing empty columns are dropped by split.
    	for (int i = 1; i < data.length; i++) {
    		String fieldName = null;
    		if (fieldNames != null && fieldNames.size() >= i) {
    			fieldName = fieldNames.get(i-1);
    		} else {
    			fieldName = "field_"+i;
    		}
    		m.setProperty(fieldName, data[i]);
    	}
    	return data[0];
    }
    /**
     * This method gets a new generic molecule object. It serves to separate the
     * the molecules which are associated with the input/output from the other
     * molecules to avoid expensive molecule implementation switching
     * @return the new Molecule.
     */
    public Molecule createMol() {
        return new Molecule();
    }
    
    /**
     * Tells if the implementation is licensed or not.
     * @return true if license available.
     */
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Name to Structure", licenseEnvironment);
    }
    
    /**
     * Sets the license environment. After that, <code>isLicensed()</code> must work
     * according to the new environment.
     * @param env license environment.
     */
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }
    
    /**
     * Sets the options for the import filter. 
     * @param opts
     *            string containing options separated by commas
     */
    public void setOptions(String opts) {
    	// Resets options and field names, but not licenseEnvironment or ignoreErrors.
    	setDefaultOptions();
    	fieldNames = null;
        if (opts == null) {
            return;
        }
        // Each branch must shorten opts or throw, or the loop never ends. The comma left in front
        // by substring(end) is consumed by the ',' branch.
        while (opts.length() > 0) {
            int end;
            String option;
            if (opts.startsWith("licenseEnvironment=")) {
                end = opts.indexOf(',');
                if (end == -1) {
                    end = opts.length();
                }
                // The value is taken after the first '=' and runs up to the next comma.
                licenseEnvironment = opts.substring(opts.indexOf('=')+1, end);
                opts = opts.substring(end);
    		} else {
    			end = opts.indexOf(',');
            if (end == -1) {
                end = opts.length();
            }
            option = opts.substring(0, end);
            if (applyOption(option, options)) {
            	opts = opts.substring(end);
            } else if (option.equalsIgnoreCase("dataMining")) {
                opts = opts.substring(end);
                options.dataMining = true;
            } else if (option.equalsIgnoreCase("ignoreErrors")) {
            	opts = opts.substring(end);
            	ignoreErrors = true;
            } else if (opts.startsWith("ambiguous")) {
                String opt = opts.substring("ambiguous".length(), end);
                opts = opts.substring(end);
                if (opt.equals("")) {
                    options.setAmbiguous(10);
                }
                else if (opt.equals("=0")) {
                    options.setAmbiguous(0);
                }
                else {
                    throw new RuntimeException("Unsupported option: " + opt);
                }
            } else if (opts.startsWith("nextgen")) {
                opts = opts.substring(end);
                options.nextGen=true;
                options.vieuxCon=false;
            } else if (opts.startsWith("oldgen")) {
                opts = opts.substring(end);
                options.nextGen=false;
                options.vieuxCon=true;
            } else if (opts.startsWith("fusion")) {
                opts = opts.substring(end);
                options.nextGen=true;
                options.vieuxCon=true;
            } else if ((opts.charAt(0)) == ',') {
                opts = opts.substring(1);
            } else if ((opts.charAt(0)) == 'f') {
            	String fieldName = opts.substring(1,end);
            	if (fieldNames == null) {
            		fieldNames = new ArrayList<String>();
            	}
            	fieldNames.add(fieldName);
            	opts = opts.substring(end);
            } else {
            	// When the unknown text contains "license", it is left out of the message.
            	if (opts.indexOf("license")!=-1) {
            		opts="";
            	}
                throw new IllegalArgumentException("Unknow name import option: " + opts);
            }
    		}
        }
    }

    /**
     * A leading '-' sets the flag false; a leading '+' or no sign sets it true, so "-ocr" turns
     * OCR correction off. The method returns false for unknown names so the caller can try its own
     * options. For "dict=", the sign is ignored and the path after the first '=' is used.
     */
    public static boolean applyOption(String option, Options options) {
    	boolean value = true;
    	if (option.startsWith("-")) {
    		value = false;
    		option = option.substring(1);
    	} else if (option.startsWith("+")) {
    		option = option.substring(1);
    	}    	    	
    	if (option.equals("systematic")) {
    		options.systematic = value;
		} else if (option.equals("common")) {
			options.common = value;
		} else if (option.equals("elements")) {
			options.convertElements = value;
		} else if (option.equals("ions")) {
			options.convertIons = value;
		} else if (option.equals("rgroups")) {
			options.useRGroupAttachments = value;
		} else if (option.equals("ocr")) {
			options.ocrCorrection = value;
		} else if (option.startsWith("dict=")) {
			options.userDictPath = option.substring(option.indexOf('=') + 1);		
		} else {
			return false;
		}
    	return true;
    }  
}
