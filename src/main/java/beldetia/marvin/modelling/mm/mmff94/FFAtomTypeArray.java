package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * A class to hold a vector of valid FFAtomType objects.
 */
public class FFAtomTypeArray {

	/**
	 * The patterns are static, so each constructor replaces them for all instances. fcharge is
	 * indexed in parallel with this vector.
	 */
	private static Vector<FFAtomType> atomtypes;
	/**
	 * formal charges of the atom types
	 */
	private static double[] fcharge;

	
	
	private void addAtomType(Molecule m, int type){
		    
		FFAtomType atomtype = new FFAtomType(m, type);
		
		atomtypes.add(atomtype);

		
	}
	
	
	private void addAtomType(String smiles, int type){
		
		SmilesImport si = new SmilesImport();
		Molecule m = new Molecule();
		try {
			// On a parse error the molecule is still added, which keeps the vector aligned with
			// fcharge.
			si.readMol(smiles, m);
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
		addAtomType(m, type);
		
	}
	
	/**
	 * Returns the atom type stored at the given index.
	 * 
	 * @param index  the index of the atom type in the vector atomtype
	 */
	private FFAtomType getAtomType(int index){
		
		return atomtypes.get(index);
		
		
	}
	
	
	/**
	 * Synchronized because the pattern vector and fcharge are shared static state.
	 */
	public synchronized boolean setMoleculeProp(MMFFMolecule mol){
		
		/*
		 * Sets atom types and formal charges of an MMFFMolecule mol according to
		 * the matching atom type patterns; returns false if some atom got no type.
		 */
		
		Molecule m = mol.getMolecule(); 
		
		// Aromatized first so that aromatic patterns can match.
		m.aromatize(1);

		int[] molAtomTypes = new int[m.getAtomCount()];
		double[] molFormalCharges = new double[m.getAtomCount()];
		
        Substructure3DSearch ss = new Substructure3DSearch();
        ss.setIgnoreCharge(false);
        ss.setIgnoreQueryProperties(false);
        ss.setTarget(m);
        
        Molecule qm = new Molecule();
        
    	// Patterns are applied in vector order. A later match overwrites an earlier type on the
    	// same atom, so order sets priority.
    	for(int i = 0; i < atomtypes.size(); i++ ){
		
        
	    		qm = getAtomType(i).getMolecule();

			
            ss.setQuery(qm);
            
            if (ss.findFirst()) {
            	
                do {
                    int[] map = ss.getResult();
                   
                    if (map == null)
                        break;
  

                    int iLabel = getAtomType(i).getLabel();
                     
                	
                	// Only the labelled query atom, mapped to its target atom, receives the type
                	// and charge.
                	molAtomTypes[map[iLabel]] = atomtypes.get(i).getType(); 
                	molFormalCharges[map[iLabel]] = fcharge[i]; 
                	


                } while (ss.findNext());
            }
            
            
    	
    	}

    mol.setAtomTypes(molAtomTypes);
    mol.setFormalCharges(molFormalCharges);

    // A charge the structure decides (NaN) is the charge of the terminal O and S atoms of the
    // atom's neighbour, shared over them.
    int[][] ctab = m.getCtab();
    for (int i = 0; i < molFormalCharges.length; i++) {
    	if (Double.isNaN(molFormalCharges[i])) {
    		int[] group = Arrays.stream(ctab[ctab[i][0]]).filter(k -> ctab[k].length == 1 && (m.getAtom(k).getAtno() == 8 || m.getAtom(k).getAtno() == 16)).toArray();
    		molFormalCharges[i] = Arrays.stream(group).map(k -> m.getAtom(k).getCharge()).sum() / (double) group.length;
    	}
    }



	boolean allTypeisValid = true;		
    // atoms without a matching atom type keep type 0 and their original
    // formal charge
    	for(int i = 0; i < molAtomTypes.length; i++){
    		// An untyped atom keeps type 0, takes its own charge in the array and makes the result
    		// false.
    		if(molAtomTypes[i] == MMFF94.DUMMY_ATOM) { 
    			molFormalCharges[i] = m.getAtom(i).getCharge();
    			allTypeisValid = false;
    		} 
    	}

    
    return allTypeisValid;    
	
	    
	}
	
	

    
    public FFAtomTypeArray(XMLParser xml)
	{
    	//prepare atom types
    	atomtypes = new Vector<FFAtomType>();
    	
    	
     	xml.readAtomtypes();
 	    		
     	for(int i = 0; i < xml.smiles.length; i++){
 		
     		addAtomType(xml.smiles[i], xml.type[i]);
 			
     	}     	

     	fcharge = xml.fcharge;

      
	}

    /**
     * Clears the patterns and leaves fcharge unchanged.
     */
    public FFAtomTypeArray()
	{
    	
    	atomtypes = new Vector<FFAtomType>();
    	
      
	}

}
