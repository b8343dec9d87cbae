/*
 * Finds a set of distinct low-energy conformations of a single-fragment molecule and returns them
 * as the plugin's result molecules. run() turns the settings fields into an MD simulation that
 * serves as the structure source, or reads ready-made structures from a file instead. It hands
 * these, with a force field, energy window, count and match limits and a timeout canceller, to a
 * ConformationMatch and keeps that matcher's output in confs. getConformations() runs the
 * calculation lazily, and setMol clears the cached result. main parses command-line options and
 * runs the plugin on a separate thread for each input molecule; while that thread lives, main
 * polls the shared volatile matcher and writes the conformations it returns to SDF.
 */
package beldetia.marvin.calculations;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.gui.MoleculeLoader;
import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.newmd.MD;
import beldetia.marvin.modelling.newmd.MDSettings;
import beldetia.marvin.modelling.struc.ConformationMatch;
import beldetia.marvin.modelling.struc.ConformationStream;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.marvin.modelling.util.RunClass;
import beldetia.marvin.modelling.util.TimeoutCancellerImpl;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * Calculator plugin that can also be submitted as a Callable. Its settings fields must be set
 * before run() or getConformations() is called, and most of them match a command-line option of
 * main.
 */
@SuppressWarnings("deprecation")
public class ConformationPlugin extends CalculatorPlugin implements Callable {
	
	private Molecule mol = null;
	/**
	 * Passed to the matcher as its energy window. main replaces this 5.0 with positive infinity
	 * unless -energywindow is given.
	 */
	private double energyWindow = 5.0;	
	private double lowestEnergy = 0.0;
	/**
	 * Reference diversity limit: in automatic mode the count limit is scaled by matchLimit divided
	 * by this value.
	 */
	private final double baseMatchLimit=0.4;
	private double matchLimit = baseMatchLimit; 
	/**
	 * Count limit handed to the matcher; in automatic mode run() replaces it with ten per atom.
	 */
	private int countLimit=100;
	private boolean automatic=false;
	private ForceField ff=null;
	/**
	 * Only "mmff94" selects MMFF94, both for the MD settings and for the force field object; any
	 * other name gives Dreiding.
	 */
	private String ffName="cxn";
	/**
	 * run() overwrites this with its own MD instance on every call.
	 */
	private StructureStream ss = null;
	/**
	 * Result of the last run. Null means not yet computed, so getConformations() will run the
	 * calculation.
	 */
	private Molecule[] confs = null;
	private int conformationCount = 0;
	/**
	 * run() writes this on the plugin thread while main polls it from its own thread, hence
	 * volatile. main clears it before each start so that its wait sees only the new run's matcher.
	 */
	private volatile ConformationMatch cm = null;
	private boolean opt = false;
	private boolean raw = false;
	/**
	 * True when structures come from conformationInput rather than from simulation; the flag is
	 * passed on to the matcher.
	 */
	private boolean hasConformations = false;
	private String conformationInput=null;
	/**
	 * Optional external canceller, null by default. run() checks it before and after matching,
	 * separately from the timeout canceller it builds itself.
	 */
	private Canceller canceller = null;
	/**
	 * Leaves the number of conformations uncapped unless it is set.
	 */
	private int maxN = Integer.MAX_VALUE;
	/**
	 * 15 * 60 * 1000 = 900000 ms, fifteen minutes; setTimeLimit takes its argument in seconds.
	 */
	private long timeLimit = 15 * 60 * 1000; // in msec
	private int verbose=0;
	private boolean coolinternals=true;
	private boolean naturals=true;
	private double temperature=900.0;
	private double timestep=0.5;
	// 1 = forced thermostat
	private int termostat=1;
	private String logfile=null;
	/**
	 * Null means logging is off: every log write in run() and main is guarded by a null check.
	 */
	private FileWriter log=null;

	@Override
	public String getProductName() {
		return "ConformationPlugin";
	}

	/**
	 * Goes through setMol, so cached conformations are cleared as well.
	 */
	@Override
	protected void setInputMolecule(Molecule mol) throws PluginException {
		setMol(mol);
	}

	/**
	 * Runs one calculation and returns true only when at least one conformation was found. It
	 * returns false on cancellation before matching or on an empty result, and throws
	 * PluginException when there is no input molecule and no conformation file, or when the
	 * molecule has more than one fragment.
	 */
	@Override
	public boolean run() throws PluginException {
		MDSettings mds = new MDSettings();
		// force field type 2 = MMFF94, 0 = BeldeTia DREIDING
		if("mmff94".equals(ffName))mds.setForceFieldType(2);
		else mds.setForceFieldType(0);
		mds.setNaturals(this.isNaturals());
		mds.setCoolInternals(this.isCoolinternals());
		mds.setStepSize(getTimestep());
		mds.setTemperature(getTemperature());
		mds.setThermostatTimeConstant(10);
		mds.setCoolInternals(coolinternals);
		mds.setNaturals(naturals);;
		// The MD is built before the log and the checks, so it exists even when run() returns
		// early; below, it becomes the structure stream.
		MD md = new MD(mds,mol);
		if (getLog()!=null){
			try {
				getLog().write("ConformationPlugin entered for molecule "+(mol==null?"Null":mol.getName())+"\n");
				getLog().write("Configuration for this run is:\n");
				getLog().write("ForceField:\t"+this.ffName+"\n");
				getLog().write("Temperature:\t"+getTemperature()+"\n");
				String ts="";
				// Gives readable names to thermostat codes 1, 2 and 0 for the log; any other code
				// leaves the label empty.
				switch(mds.getThermostat()){
				case 1:ts="Forced";break;
				case 2:ts="Nose-Hoover";break;
				case 0:ts="None";break;
				}
				String cl="";
				if(this.isAutomatic()) cl="Automatic";
				else cl=" "+this.getCountlimit();
				getLog().write("Thermostat:\t"+ts+"\n"+
						"Timestep:"+mds.getStepSize()+"\n"+
						"Selective cooling:\t"+mds.isCoolInternals()+"\n"+
						"Natural inernals:\t"+mds.isNaturals()+"\n"+
						"Time limit:\t"+getTimeLimit()+"\n"+
						"MD step count limit:\t"+cl+"\n"+
						"Energy window:\t"+getEnergyWindow()+"\n"+
						"Conformer optimiation:\t"+isOpt()+"\n"+
						"Diversity limit:\t"+getMatchLimit()+"\n"+
						"Max. number of conformations:"+getMaxNumberOfConformations()+"\n"
				);
			}catch (IOException e){e.printStackTrace();}
		}

		// Returns false before any matcher exists if the MD already reports cancellation.
		if(md.getCanceller()!=null&&md.getCanceller().isCancelled()) {
			if (getLog()!=null){
				try { 
					getLog().write("Run cancelled");
				}catch(IOException e){e.printStackTrace();}
			}
			return false;
		}
		this.setStructureStream(md);
		// Automatic mode sets the count limit to ten per atom, e.g. 30 atoms give 300. This
		// overwrites the stored limit, so each later run sizes it to its own molecule.
		if(isAutomatic()&&mol!=null)setCountlimit(mol.getAtomCount()*10);
		// A force field is created only when none was set, so a ForceField object passed to setFf
		// takes precedence over ffName.
		if(this.ff==null){
			if(this.ffName.equals("mmff94"))setFf(new MMFF94());
			else setFf(new Dreiding());
		}
		if (ss==null) throw new PluginException(
		"Structure source (like MD) is not given for ConformationPlugin.");
		if (mol==null&&conformationInput==null) throw new PluginException(
		"Input molecule is not given for ConformationPlugin.");
		if (mol!=null&&mol.getFragCount(0)>1) throw new PluginException(
		"Conformation plugin works only for single fragment molecules.");
		// A conformation file, when given, replaces the MD as the source. Its structures are
		// matched against mol, which may then be null.
		if (getConformationInput()!=null) cm = new ConformationMatch(
				new ConformationStream(
						new MoleculeLoader(this.conformationInput))
						,mol);
		else 					cm = new ConformationMatch(ss,mol);


		cm.setFf(getFf());
		// The time limit is in msec, e.g. -timelimit 60 gives 60000. The canceller is reset so
		// that its clock starts here, before matching.
		Canceller canceller = new TimeoutCancellerImpl(this.getTimeLimit());
		canceller.reset();
		if (verbose>0) System.err.println("Set canceller with time limit: "+this.getTimeLimit());	
		cm.setHasConformations(hasConformations);
		if (verbose>0){
			System.err.println("Forcefield is: "+ffName);
			if(this.getFf()!=null) System.err.println("Forcefield class is: "+ff.getClass().getName());
			System.err.println("Energy window: "+energyWindow);
			if (isOpt()) 
				System.err.println("Conformations will be optimized, conformer mode.");
			else 
				System.err.println("Conformations won't be optimized, conformation mode.");
			if (automatic)
				System.err.println("Count limit will be set automatically.");
			else 
				System.err.println("Maximum count limit is: "+getCountlimit());
			System.err.println("Maximum number of conformations is "+getMaxNumberOfConformations());
		}
		if(this.getFf()==null){
			if("mmff94".equals(this.ffName))setFf(new MMFF94());
			else setFf(new Dreiding());
		}
		cm.setFf(getFf());
		cm.setEnergyWindow(getEnergyWindow());
		cm.setOpt(isOpt());
		cm.setRaw(isRaw());
		cm.setHasConformations(hasConformations);
		cm.setAutomatic(automatic);
		cm.setCanceller(this.getCanceller());
		cm.setMaxNumberOfConformations(maxN);
		cm.setCanceller(canceller);
		if (automatic){
			System.err.println("Use automatic count stop criteria.");
			// The automatic count limit grows in proportion to the diversity limit. For example,
			// 20 atoms give 200 in automatic mode, and a match limit of 0.8 against the base 0.4
			// doubles that to 400.
			cm.setCountLimit(Math.round(this.getCountlimit()*(this.matchLimit/this.baseMatchLimit)));
		}else{
			cm.setCountLimit(getCountlimit());
		}
		cm.setMatchLimit(getMatchLimit());
		// Only the external canceller is checked here; returning false leaves confs null.
		if(this.getCanceller()!=null&&this.getCanceller().isCancelled()){
			return false;
		}
		if (getLog()!=null){
			try {
				getLog().write("TimeStamp for starting conformation selection:\t"+System.currentTimeMillis());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Blocks until matching ends; meanwhile main may read partial results from cm on another
		// thread.
		cm.run();
		if (getLog()!=null){
			try {
				getLog().write("TimeStamp for finishing conformation selection:\t"+System.currentTimeMillis());
				getLog().write("Number of MD steps for this run:\t"+md.getCount());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.err.println("CM finished.");

		// Stored even after cancellation, so results gathered before the timeout are kept.
		confs = cm.getConformations();
		if(this.getCanceller()!=null&&this.getCanceller().isCancelled()){
			System.err.println("Run cancelled.");
			if (getLog()!=null){
				try { 
					getLog().write("Run cancelled");
				}catch(IOException e){e.printStackTrace();}
			}
		}
		// An empty array stays in confs and is not recomputed by getConformations(), while a null
		// one makes it run again.
		if (confs==null||confs.length<1){
			System.err.println("There are no available conformations.");
			return false;		
		}
		if (confs != null){
			System.err.println("Run finished, # of conformations is "+confs.length);
			if (getLog()!=null){
				try {
					getLog().write("Run finished, # of conformations is "+confs.length);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	
	public Molecule getMol() {
		return mol;
	}
	
	public void setMol(Molecule mol) {
		this.mol = mol;
		// Dropping the old results makes the next getConformations() compute them for the new
		// molecule.
		confs = null;
	}
	
	public double getEnergyWindow() {
		return energyWindow;
	}
	
	public void setEnergyWindow(double energyWindow) {
		this.energyWindow = energyWindow;
	}

	public double getLowestEnergy() {
		return lowestEnergy;
	}

	public void setLowestEnergy(double lowestEnergy) {
		this.lowestEnergy = lowestEnergy;
	}
	public int getCountlimit() {
		return countLimit;
	}
	
	public void setCountlimit(int countlimit) {
		this.countLimit = countlimit;
	}
	
	public boolean isAutomatic() {
		return automatic;
	}
	
	public void setAutomatic(boolean automatic) {
		this.automatic = automatic;
	}
	
	public ForceField getFf() {
		return ff;
	}
	
	public void setFf(ForceField ff) {
		// ff must not be null, because its class name is printed first.
		System.err.println("Set ff to: "+ff.getClass().getName());
		this.ff = ff;
	}
	
	public void setFf(String ffName){
		System.err.println("Set ffName to: "+ffName);
		// Changes only the name. The MD force field type follows it at the next run, but a
		// ForceField object that is already set is kept.
		this.ffName=ffName;
	}
    
	public StructureStream getStructueStream() {
		return ss;
	}
	
	public void setStructureStream(StructureStream ss) {
		this.ss = ss;
	}
	
	/**
	 * Command-line entry point; see the usage text for the options. Each positional argument is an
	 * input file, and one SDF output is written per molecule.
	 */
	public static void main(String[] args) throws PluginException{
		int speed=0;
		ConformationPlugin cp = new ConformationPlugin();
		String usage = "Usage:\n"+
			"ConformationPlugin [options] <input_molecule>\n"+
			"\toptions are:\n"+
			" General options:\n"+
			"\t-v               \t:\tincrease verbose level\n"+
			"\t-help           \t:\tPrint this help message\n"+
			"\t-o <filename>\t\t:\toutput file in SDF format\n"+
			"\t-ci <filename>\t\t:\tthe structures are taken from file \"filename\", no simulation\n"+
			"\t-mc <num>       \t:\tmaximum number of conformations\n" +
			"\t-timelimit <num>\t:\ttime limit in seconds\n"+
			" Selection options:\n"+
			"\t-raw        \t\t:\tno selection, results trajectory\n"+
			"\t-matchlimit <num>\t:\tthe RMS limit between resulting conformations is num\n"+
			"                           If -raw is set use simple pairwise fit\n"+
			"\t-energywindow <num>\t:\tSet the energy window for allowed conformations or conformers\n"+
			"\t-opt\t    \t\t:\toptimize, results conformers\n"+
			"\t-countlimit <num>\t:\tSet the starting limit of the number of structures to evaluate\n"+
			"\t-auto           \t:\tAdjust count limit automatically\n"+
			" Simulation options\n"+
			"\t-dt              \t:\tStep size in femtoseconds\n"+
			"\t-T <num>          \t:\tSimulation temperature in Kelvin is num\n"+
			"\t-dc             \t:\tdisable cooling, the default is enable intenal coordinate cooling\n"+
			"\t-ric\t\t       \t:\tUse redundant internal coordinates for cooling instead of non-redundant natural internals\n"+
			"\t-ff [mmff94|cxn]\t:\tForcefield: use MMFF94 or BeldeTia version of the DREIDING forcefield\n"+
			"\t-log <logfile>\t\t:\tPrint a log summary about the computations in logfile";

		String outname=null;
		// Command-line default: no energy cutoff unless -energywindow is given.
		cp.setEnergyWindow(Double.POSITIVE_INFINITY);
		cp.setMatchLimit(cp.matchLimit);
		cp.setCountlimit(cp.countLimit);
		// Given in seconds and stored as 900000 ms.
		cp.setTimeLimit(15*60);
		Vector<String>argV=new Vector<String>();
		for (int i = 0;i<args.length;i++){
			String arg=args[i];
			if (arg.equals("-matchlimit")){
				// Each option that takes a value consumes the next argument. A missing value
				// throws ArrayIndexOutOfBoundsException, and a malformed number throws
				// NumberFormatException.
				cp.setMatchLimit(Double.parseDouble(args[++i]));
			}else if (arg.equals("-mc")){
				cp.setMaxNumberOfConformations(Integer.parseInt(args[++i]));
			} else if (arg.equals("-v")){
				cp.verbose++; 
			}else if (arg.equals("-dc")){
				cp.setCoolinternals(false);
			}else if (arg.equals("-ric")){
				cp.setNaturals(false);
			}else if (arg.equals("-help")){System.err.println(usage);
			System.exit(0);
			}
			else if(arg.equals("-auto")){ 
				cp.setAutomatic(true);
			}
			else if(arg.equals("-countlimit")){ 
				cp.setCountlimit(Integer.parseInt(args[++i]));
			}
			else if(arg.equals("-T")){ 
				cp.setTemperature(Double.parseDouble(args[++i]));
			}
			else if(arg.equals("-dt")){ 
				cp.setTimestep(Double.parseDouble(args[++i]));
			}
			else if(arg.equals("-energywindow")){ 
				cp.setEnergyWindow(Double.parseDouble(args[++i]));
			}
			else if(arg.equals("-opt")){ 
				// -opt and -raw exclude each other; whichever of the two comes second throws.
				if (cp.isRaw())
				{
					System.err.println("Ambigous options -raw and -opt.");
					throw new PluginException("Ambigous options.");
				}
				cp.setOpt(true);
			}
			else if(arg.equals("-raw")){ 
				if (cp.isOpt())
				{
					System.err.println("Ambigous options -raw and -opt.");
					throw new PluginException("Ambigous options.");
				}
				cp.setRaw(true);
			}
			else if(arg.equals("-o")){
				outname = args[++i];	
			}else if (arg.equals("-ci")){
				//Get the file of the conformations
				cp.conformationInput = args[++i];
				// This flag lets the program run with no input molecule file.
				cp.hasConformations=true;
			}else if (arg.equals("-timelimit")){
				long timeLimit = Long.parseLong(args[++i]);
				cp.setTimeLimit(timeLimit);
			}else if (arg.equals("-speed")){
				speed=Integer.parseInt(args[++i]);
			}else if (arg.equals("-ff")){
				String ff = args[++i];
				// Only mmff94, in any letter case, changes the name; other values keep the
				// default, which selects Dreiding.
				if (ff.equalsIgnoreCase("mmff94")) cp.ffName="mmff94";
				System.err.println("FF is: "+cp.ffName);
			}else if (arg.equals("-log")){
				cp.setLog(args[++i]);
				// The log file is opened before its name is stored, so a failed open still prints
				// the name here.
				cp.logfile=args[i];
				System.err.println("Log file is: "+cp.logfile);
			}
			else {
				// Any argument that is not an option is kept as an input file name.
				argV.addElement(args[i]);
			}
		}
		args= new String[argV.size()];
		args = argV.toArray(args);

		// Without input files or -ci there is nothing to process, so the usage text is printed and
		// main returns.
		if(args.length==0&&!cp.hasConformations()){
			System.err.println(usage);
			return;
		}

		ConformationStream css=null;
		if (cp.getConformationInput()!=null) {
			// A single stream of stored structures is shared by every pass of the loop below.
			css=new ConformationStream(new MoleculeLoader(cp.getConformationInput()));
			try {
				ForceField ff;
				if(cp.ffName.equals("mmff94")) ff=new MMFF94();
				else ff=new Dreiding();
				cp.setFf(ff);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		MoleculeLoader ml=null;
		if (args!=null&&args.length>0){
			ml = new MoleculeLoader(args);
		}
		int count=0;
		long timeStart=0;
		long timeFinish=0;
		// count==0 forces one pass even without input files, e.g. with only -ci; after that, the
		// loop continues while the loader has molecules. Each pass handles one molecule completely
		// before the next one starts.
		while (count==0||(ml!=null&&ml.hasNext())){ 
			if (cp.getLog()!=null){
				try {
					cp.getLog().write("====================================================================================\n");
					cp.getLog().write("Next run if for molecule #"+count+"\n");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			timeStart=System.currentTimeMillis();
			count++;
			Molecule mol=null;
			if (ml!=null){
				mol=ml.next();
				// Also clears cp's previous results before the new run.
				cp.setInputMolecule(mol);
			}
			try {
				if(cp.getFf()==null){
					if(cp.ffName=="mmff94")  cp.setFf(new MMFF94());
					else cp.setFf(new Dreiding());
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (css!=null) cp.setStructureStream(css);
			cp.setMatchLimit(cp.matchLimit);
			if (cp.getVerboseLevel()>0){
				System.err.println("Set match limit to "+cp.matchLimit);
				System.err.println("Set count limit to "+cp.countLimit);
				System.err.println("Set speed level to "+speed);
				System.err.println("Forcefield class is:" +cp.getFf().getClass().getName());
			}	
			// The plugin runs on its own thread while this thread streams the results out.
			Thread t = new Thread(new RunClass(cp));
			// The previous molecule's matcher must not be taken for this run's.
			cp.cm=null;
			t.start();
			System.err.println("ConformationPlugin thread has been started.");
			MolExporter exporter = null;
			if (outname==null){
				try {
					exporter = new MolExporter(System.out,"sdf");
				} catch (MolExportException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}else{			
				try {
					// The output name gets the 1-based molecule number: -o out gives out_1.sdf,
					// out_2.sdf and so on.
					exporter = new MolExporter(
							new FileOutputStream(outname+"_"+count+".sdf"),"sdf");
				} catch (MolExportException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (exporter==null){
				// Nothing can be written: the error above ends the program.
				System.exit(-1);
			}
			if (cp.getVerboseLevel()>0){
				if (outname==null){
					System.err.println("Output results to standard output.");
				}
				else {
					System.err.println("Output results to "+outname+"_"+count+".sdf");
				}
			}
			System.err.println("Entering main \"getRemainingConformations\" loop.");
			// A run that fails before building its matcher ends the wait too.
			while(cp.cm==null&&t.isAlive()){
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (cp.cm!=null){
				System.err.println("Call cp.cm.setSpeedLevel("+speed+").");
				// The speed level can only be set once the matcher exists.
				cp.cm.setSpeedLevel(speed);
			}
			System.err.println("Entering main \"getRemainingConformations\" loop.");
			// Each pass waits about two seconds (1000 ms here plus 990 ms below) and writes
			// whatever the matcher returns, so conformations reach the output while the run is
			// still going.
			while (t.isAlive()){
				System.err.println("We are in main \"getRemainingConformations\" loop.");
				if(cp.cm!=null) {
					System.err.println("Call getRemainingConformations()");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					Molecule[] confs=cp.cm.getRemainingConformations();
					if(confs.length>0) System.err.println("Number of new conformations is "+confs.length);
					for (int i=0;i<confs.length;i++){
						System.err.print(".");
						try {
							exporter.write(confs[i]);
						} catch (MolExportException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}	
					}
				}else System.err.print("cm is null!");
					// Runs on every pass whatever cm is, because the else above covers only the
					// previous print.
					System.err.print("!");
					try {
						Thread.sleep(990);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			}
			System.err.println("Conformation plugin thread is dead.");
			// Once the thread has ended, this collects what is left, or an empty array when no
			// matcher was built.
			Molecule[] confs=cp.cm==null?new Molecule[0]:cp.cm.getRemainingConformations();
			try {
				String mName="Null";
				if (mol!=null) mName=mol.getName();
				// The confs null check keeps getConformationCount from calling run() again on this
				// thread.
				System.err.println("# "+count+"\t"+
						"Conformations: "+(cp.confs==null?0:cp.getConformationCount())+
						"\t Name: " +mName);
				for (int i=0;i<confs.length;i++){
					exporter.write(confs[i]);
				}
				// Standard output stays open for the next molecule; write flushes it.
				if (outname!=null) exporter.close();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (MolExportException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			timeFinish=System.currentTimeMillis();
			if (cp.getLog()!=null){
				try {
					cp.getLog().write("Elapsed time is:"+(timeFinish-timeStart)+" ms.");
					cp.getLog().write("====================================================================================\n");
					// The log is flushed after each molecule, so finished runs appear in the file
					// before it is closed after the loop.
					cp.getLog().flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (cp.getLog()!=null){
			try {
				cp.getLog().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public Molecule[] getConformations() throws PluginException{
		// Lazy: runs only while no result is stored, and returns null if run() ended before
		// matching.
		if(confs==null) run();
		return confs;
	}

	public int getConformationCount() throws PluginException {
		// May start a full calculation, and throws NullPointerException when the result is still
		// null afterwards.
		this.conformationCount = this.getConformations().length;
		return conformationCount;
	}

	public void setMatchLimit(double matchLimit) {
		this.matchLimit = matchLimit;
	}

	public double getMatchLimit() {
		return matchLimit;
	}

	@Override
	public Molecule[] getResultMolecules() throws PluginException {
		return getConformations();
	}
	
	@Override
	public Object call() throws Exception {
		// Returns run()'s Boolean outcome, so the plugin can be submitted to an executor.
		return run();
	}

	public void setOpt(boolean opt) {
		this.opt = opt;
	}

	public boolean isOpt() {
		return opt;
	}

	public void setHasconformations(boolean hasconformations) {
		this.hasConformations = hasconformations;
	}

	public boolean hasConformations() {
		return hasConformations;
	}

	public void setConformationInput(String conformationInput) {
		this.conformationInput = conformationInput;
	}

	public String getConformationInput() {
		return conformationInput;
	}

	public void setCanceller(Canceller canceller){
		this.canceller=canceller;
	}

	public Canceller getCanceller(){
		return this.canceller;
	}

	public void setMaxNumberOfConformations(int number){
		maxN=number;
		// Also updates a matcher that is already running or has finished.
		if (cm!=null) cm.setMaxNumberOfConformations(number);
	}

	public int getMaxNumberOfConformations(){
		return maxN;
	}

	public void setTimeLimit(long timelimit){
		// Convert to msec
		this.timeLimit=timelimit*1000;
	}

	public long getTimeLimit(){
		// in msec
		return timeLimit;
	}

	public boolean isRaw() {
		return raw;
	}

	public void setRaw(boolean raw) {
		this.raw = raw;
	}

	public boolean isCoolinternals() {
		return coolinternals;
	}

	public void setCoolinternals(boolean coolinternals) {
		this.coolinternals = coolinternals;
	}

	public int getVerboseLevel() {
		return verbose;
	}

	public void setVerboseLevel(int verbose) {
		this.verbose = verbose;
	}

	public boolean isNaturals() {
		return naturals;
	}

	public void setNaturals(boolean naturals) {
		this.naturals = naturals;
	}

	public int getCountLimit() {
		return countLimit;
	}

	public void setCountLimit(int countLimit) {
		this.countLimit = countLimit;
	}

	public double getTemperature() {
		return temperature;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}

	public double getTimestep() {
		return timestep;
	}

	public void setTimestep(double timestep) {
		this.timestep = timestep;
	}

	public int getTermostat() {
		return termostat;
	}

	public void setTermostat(int termostat) {
		this.termostat = termostat;
	}

	public FileWriter getLog() {
		return log;
	}

	/**
	 * If the file cannot be opened, the log keeps its previous value, null by default, and every
	 * log write is skipped. An existing file with this name is overwritten; the previous log is
	 * closed.
	 */
	public void setLog(String logName) {
		try {
			FileWriter previous = this.log;
			this.log = new FileWriter(logName);
			// Closed only after the new writer has opened, so a failed open leaves the old log in
			// use.
			if (previous != null) previous.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
