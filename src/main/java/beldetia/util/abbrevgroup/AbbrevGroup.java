/*
 * Holds one abbreviation group, built either from a tab-separated text line or directly from a
 * molecule. The line form parses only names up front: the first tab column is the primary name,
 * and a leftName= or rightName= value is the other name. getMolecule imports the line on demand,
 * cleans it to the requested dimension, caches it behind a soft reference and returns a clone.
 * Equality and hashing use the dimension, the identity of the given molecule and the original
 * line.
 */
package beldetia.util.abbrevgroup;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abbreviation group.
 *
 */
public class AbbrevGroup {

	/**
	 * The lookbehind captures the text after leftName= up to the next tab, CR, LF or end of line.
	 * Because the leading .* is greedy, the last occurrence wins: "Me\tleftName=CH3" gives "CH3".
	 */
	private final static Pattern LEFT_NAME_PATTERN = Pattern.compile(".*(?<=left[nN]ame=)([^\t\n\r]*)(?=(?:\t|\n|\r|$)).*");
	private final static Pattern RIGHT_NAME_PATTERN = Pattern.compile(".*(?<=right[nN]ame=)([^\t\n\r]*)(?=(?:\t|\n|\r|$)).*");
	
	private String priorName, otherName, original;
	private SoftReference<Molecule> molRef;
	private int dimension;
	private Molecule hardReferencedMolecule = null;
	
	/**
	 * Parses the given MRV to initiate the constructing of this group.
	 * @param line
	 * @param dim 
	 */
	public AbbrevGroup(String line, int dim) {
		original = line;
		molRef = null;
		dimension = dim;
		
		//lazy implementation, parsing & storing takes some time so just get the name in the first column
		priorName = original.split("\t")[0];
		
		Matcher m = LEFT_NAME_PATTERN.matcher(original);
		// A rightName= value is read only when no leftName= is found.
		if (m.matches() && m.groupCount() > 0) otherName = m.group(1);
		else {
			m = RIGHT_NAME_PATTERN.matcher(original);
			if (m.matches() && m.groupCount() > 0) otherName = m.group(1);
			else otherName = null;
		}
		
	}
	
	/**
	 * Hard references the given mol to this group.
	 * @param name 
	 * @param mol 
	 */
	public AbbrevGroup(String name, Molecule mol, int dim) {
		priorName = name;
		otherName = null;
		// An empty line makes equality rest on the molecule reference and the dimension.
		original = "";
		dimension = dim;
		hardReferencedMolecule = mol;
	}
	
	/**
	 * Returns the holded molecule.
	 * Can be a null object if abbrevgroup is defined incorrectly.
	 * @return the holded molecule
	 */
	public Molecule getMolecule() { 
		if (hardReferencedMolecule != null) return hardReferencedMolecule.cloneMolecule();
	
		// The soft reference may have been cleared by the collector, so the line is imported
		// again.
		if (molRef != null && molRef.get() == null) molRef = null;
		if (molRef != null) 
			return molRef.get().cloneMolecule();
		try {
			MolImporter importer = new MolImporter(new ByteArrayInputStream(original.getBytes()), "abbrevgroup");
			Molecule mol = importer.read();
			if (mol.getDim() != dimension) {
				Cleaner.clean(mol, dimension, null);
			}
			molRef = new SoftReference<Molecule>(mol);
			// Returning a clone keeps callers from changing the cached molecule.
			return mol.cloneMolecule();
		} catch (IOException e) { 
			e.printStackTrace();
		}
		// Reached only after an IOException, so callers must handle null.
		return null;
		
	}

	public String getPriorName() {
		return priorName;
	}

	public String getOtherName() {
		return otherName;
	}

	public String getOriginalStringRepresentation() {
		return original;
	}

	public int getDimension() {
		return dimension;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + dimension;
		result = prime
				* result
				+ ((hardReferencedMolecule == null) ? 0
						: hardReferencedMolecule.hashCode());
		result = prime * result + ((original == null) ? 0 : original.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AbbrevGroup other = (AbbrevGroup) obj;
		if (dimension != other.dimension)
			return false;
		if (hardReferencedMolecule == null) {
			if (other.hardReferencedMolecule != null)
				return false;
		} else if (hardReferencedMolecule != other.hardReferencedMolecule)
			return false;
		if (original == null) {
			if (other.original != null)
				return false;
		} else if (!original.equals(other.original))
			return false;
		
		return true;
	}
}
