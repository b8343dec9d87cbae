package beldetia.util.abbrevgroup;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.util.DotfileUtil;
import beldetia.util.storage.PreloadableStorage;
import beldetia.util.storage.Storage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The class gives accessibility for abbreviations stored in abbrevgroup files.
 * This storage can handle more files separately: 1 general and many custom 
 * files if methods provided in this class are called.
 *
 */
public class AbbrevGroupStorage extends PreloadableStorage<String, AbbrevGroup> {
	
	private String defaultFilePath;
	private List<String> customFiles = new ArrayList<String>();
	/**
	 * File name handed to DotfileUtil.getDotFile to locate the user's abbreviation file.
	 */
	private final String USERFILEPATH = "user.abbrevgroup";
	private File userFile = null;
	private int dimension = 2;
	private boolean userAbbreviationsAllowed = true;
	private WeakReference<HashMap<String, AbbrevGroup>> otherNamesMapping = null; 
	
	public AbbrevGroupStorage(String defaultFilePath) {
		this.defaultFilePath = defaultFilePath;
		this.userFile = DotfileUtil.getDotFile(USERFILEPATH);
	}
		
	/**
	 * Tasks are queued as default file, custom files, then user file. The single-thread executor
	 * runs them in that order, so a later file's entry replaces an earlier one with the same prior
	 * name.
	 */
	public synchronized void prepareLoading() {
		submitTask(createTask(defaultFilePath));
		for(String path : customFiles) {
			submitTask(createTask(path));
		}
		// The user file is checked when loading is prepared. Changing the flag afterwards does not
		// remove tasks already queued.
		if (userFile.exists() && userAbbreviationsAllowed) {
			submitTask(createTask(userFile.getAbsolutePath()));
		}
	}
	
	/**
	 * Adds a file to glance in addition to the primary file.
	 * Unified storage is able to look up in more than 1 files. 
	 * Be noted the files should be abbrevgroup files.
	 * @param path Path of the abbrevgroup file.
	 */
	public void addCustomFile(String path) {
		customFiles.add(path);
	}
	
	/**
	 * Returns the dimension of the stored structures.
	 * @return
	 */
	public int getDimension() {
		return dimension;
	}
	
	/**
	 * Sets the dimension of the stored structures.
	 * If the dimension is modified, all molecules on demand will be cleaned in the new dimension.
	 * @param dim
	 */
	public void setDimension(int dim) {
		if (dim != 2 && dim != 3) throw new IllegalArgumentException("Dimension can be 2 or 3 only.");
		// Stored groups keep the dimension they were built with. getAbbrevGroup cleans to the new
		// value when a molecule is handed out.
		this.dimension = dim;
	}
	
	/**
	 * Gets the status of the user's abbreviation avoiding.
	 */
	public boolean isUserAbbreviationsAllowed() {
		return userAbbreviationsAllowed;
	}
	
	/**
	 * As the user is able to modify common groups by the GUI 
	 * we need an opportunity to set whether the user's abbreviation shall be found.
	 * False value of this property means that the abbreviations of 
	 * the user file are not loaded.
	 */
	public void setUserAbbreviationsAllowed(boolean b) {
		userAbbreviationsAllowed = b;
	}
	
	/**
	 * Add a molecule to the storage.
	 * As it can contain abbreviation sgroups and 1 hidden group, 
	 * each of these should be added as a separate entry to the storage. 
	 * Adding a mol has to be used when user changes name(s) of abbreviation groups, 
	 * or add a new one.
	 * Existing record with the same prior name will be rewritten.
	 * @param mol
	 */
	public void addMolecule(Molecule mol) {
		// When the molecule has sgroups, each named sgroup becomes its own entry and the
		// "abbreviation" property is ignored. Without sgroups, the whole molecule is stored under
		// that property, or nothing if it is absent.
		int n = mol.getSgroupCount();
		String name = "";
		//if mol contains Sgroups, each of them should be added separately
		if (n != 0) 
			mol = mol.cloneMolecule();
		else if ((name = MPropHandler.convertToString(mol.properties(), "abbreviation")) != null)
			putRecord(name, new AbbrevGroup(name, mol, dimension));
		for(int i = 0; i < n; i++) {
			Sgroup sg = mol.getSgroup(i);
			String s = sg.getSubscript();
			// The subscript is the key, so a later sgroup with the same subscript replaces the
			// earlier entry.
			if (s != null && !s.isEmpty()) //sgroups without a name are skipped
				putRecord(s, new AbbrevGroup(s, sg.createMolecule(), dimension));
		}
	}
	
	/**
	 * Gets abbreviation names.
	 */
	public List<String> getAbbreviationNames() {
		List<String> names = new ArrayList<String>(getKeys());
        // Prior names are sorted case-insensitively. Other names are appended afterwards in
        // hash-map order, unsorted.
        Collections.sort(names, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareToIgnoreCase(o2);
			}
        });
        names.addAll(getOtherNamesMapping().keySet());
        return Collections.unmodifiableList(names);
	}

	private HashMap<String, AbbrevGroup> getOtherNamesMapping() {
        // The mapping is weakly held and rebuilt from the current records whenever it has been
        // collected; the caller holds it strongly while it reads it.
        HashMap<String, AbbrevGroup> mapping = otherNamesMapping == null ? null : otherNamesMapping.get();
        if (mapping == null) {
        	otherNamesMapping = new WeakReference<HashMap<String, AbbrevGroup>>(mapping = buildOtherNamesMapping());
        }
        return mapping;
	}
	
	private HashMap<String, AbbrevGroup> buildOtherNamesMapping() {
		HashMap<String, AbbrevGroup> groups = new HashMap<String, AbbrevGroup>();
        for(AbbrevGroup g : getRecords()) {
        	// If two groups share an other name, the one met later in iteration wins.
        	if (g.getOtherName() != null) groups.put(g.getOtherName(), g); 
        }
        return groups;
	}
	
	/**
	 * Gets abbreviation group as a Molecule in the current storage for the given name.
	 * @param name The searched abbreviation group's name.
	 */
	public Molecule getAbbrevGroup(String name) {
		// Prior names are searched first. Other names are only a fallback.
		AbbrevGroup group = getRecord(name);
		
		if (group == null) {
			group = getOtherNamesMapping().get(name);
		}
		
		if (group == null) {
			return null;
		} else {
			Molecule mol = group.getMolecule();
			// The storage dimension may have changed since the group cached its molecule, so it is
			// cleaned again here.
			if (mol != null && mol.getDim() != dimension) {
				Cleaner.clean(mol, dimension, null);
			}
			return mol;
		}
	}

	@Override
	protected int measureWork() {
		// Without listeners no progress is reported, so the files are not read just to count them.
		if (!hasListeners()) return 0;
		int structureCount = 0;
		InputStream stream = null;
		try {
			stream = getStreamFor(defaultFilePath);
			BufferedReader r = null;
			if (stream != null) {
				r = new BufferedReader(new InputStreamReader(stream));
				// One line yields one entry in load, so the line count stands for the number of
				// records.
				structureCount += calculateLineCount(r);
			}
			
			for (String customFile : customFiles) {
				if (customFile != null && !customFile.isEmpty()) {
					stream = getStreamFor(customFile);
					if (stream != null) {
						r =  new BufferedReader(new InputStreamReader(stream));
						structureCount += calculateLineCount(r);
					}
				}
			}
			
			if (userAbbreviationsAllowed && userFile.exists() ) {
				r = new BufferedReader(new InputStreamReader(userFile.toURI().toURL().openStream()));
				structureCount += calculateLineCount(r);
			}
		} catch (IOException e) {
		}
		// After an IOException, the count gathered up to that point is returned.
		return structureCount;
	}

	@Override
	protected ExecutorService getDefaultExecutor() {
		// One worker thread runs the tasks in submission order, which keeps the override order of
		// prepareLoading.
		return Executors.newSingleThreadExecutor();
	}
	
	private InputStream getStreamFor(String path) throws IOException, MalformedURLException {
		// A classpath resource is tried first. Only when none is found is the path opened as a
		// file.
		InputStream stream = BasicEnvironment.getResourceAsStream(getClass(),path);
		if (stream == null) {
			 stream = new File(path).toURI().toURL().openStream();
		}
		return stream;
	}
	
	private List<String> load(String path) throws IOException {			
		BufferedReader reader = null;
		try {
			InputStream stream = getStreamFor(path);
			if (stream == null) return null;
			reader = new BufferedReader(new InputStreamReader(stream));
			List<String> lines = new ArrayList<String>();
			String line = null;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			reader.close();
			return lines;
		} finally {
			if (reader != null) reader.close();
		}
	}
	
	private PreloadTask createTask(final String path) {
		return new PreloadTask() {
			@Override
			protected List<Entry> runImpl() {
				List<Entry> entries = new ArrayList<Entry>();
				try {
					for(String s : load(path)) {
						// Every line, blank ones included, becomes a group keyed by its first
						// column.
						AbbrevGroup group = new AbbrevGroup(s, dimension);
						Entry e = new Entry(group.getPriorName(), group);
						entries.add(e);
					}
					
					return entries;
				} catch (IOException e) {
					return null;
				}
			}
		};
	}
	
	private int calculateLineCount(Reader r) {
		try (LineNumberReader lnr = new LineNumberReader(r)) {
			// Skipping to the end makes the reader count every line terminator. For example,
			// "a\nb\n" gives 2. The reader, and the stream under it, is closed afterwards.
			lnr.skip(Long.MAX_VALUE);
			return lnr.getLineNumber();
		} catch (IOException e) {
			return -1;
		}
	}
	
	/**
	 * Package private to allow unittests.
	 */
	void setUserFileForTesting(File f) {
		this.userFile = f;
	}

}
