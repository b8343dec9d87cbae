/*
 * Builds display copies of a target molecule in which a query's hits are coloured, and optionally
 * aligned, partially cleaned, stripped of unused R-group definitions or shown with the Markush
 * target expanded. A target setter stores the target with an optional supergraph and resets the
 * per-target state. getHits then calls getNextHit until it has enough structures or a call returns
 * null. getNextHit first asks HitDisplayFactory for a display tool and hands every call to it if
 * one is created. Otherwise init runs once per tool and initSearch runs on each call, but only the
 * first call after a target change sets up the search. Graph-search hits come from a
 * QueryEnumerantHitIterator that walks query enumerants against the standardized target or
 * supergraph.
 */
package beldetia.util;

import beldetia.common.util.IntVector;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.SimilarityException;
import beldetia.enumeration.AromUtil;
import beldetia.enumeration.SearchEnumerator;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.hitdisplay.AbstractHitDisplayTool;
import beldetia.hitdisplay.Hit;
import beldetia.hitdisplay.HitDisplayFactory;
import beldetia.hitdisplay.QueryEnumerantHitIterator;
import beldetia.hitdisplay.SimilaritySearchDisplay;
import beldetia.jchem.db.cdmarkush.CDMarkushFromDB;
import beldetia.jchem.db.cdmarkush.CDMarkushHandlerCache;
import beldetia.license.Licensable;
import beldetia.marvin.util.CleanUtil;
import beldetia.reaction.Standardizer;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ServiceConfigurationError;

/**
 * Produces display structures of a target compound in which the hits of the query are highlighted,
 * optionally aligned to the query.
 *
 * Markush targets can be given as a Markush molecule or as a Markush source in byte array format;
 * such targets can be expanded for display.
 */

public class HitDisplayTool
        implements SearchConstants, Licensable {

    public static final int HIT_ATOM_SET = 1;
    public static final int NON_HIT_ATOM_SET = 0;
    public static final int HIT_BOND_SET = 0;
    public static final int NON_HIT_BOND_SET = 1;

    /**
     * Set through setLicenseEnvironment and read once in init, which compares it
     * case-insensitively to choose the license environment of the internal searcher.
     */
    private String licenseEnvironment = "";

    private HitColoringAndAlignmentOptions options = null;
    private MolSearchOptions searchOptions = null;
    private MolSearch searcher = null;
    /**
     * Copied from searchOptions in init; in the code shown, it matters only in whether it equals
     * SUPERSTRUCTURE, where query and target swap roles.
     */
    private int searchType = 0;
    private Standardizer standardizer = null;
    /**
     * Bit flags built in init and handed to each SearchEnumerator that initSearch creates.
     */
    private int enumeratedFeatures = 0;

    /**
     * Set in init when the effective alignment mode is 1 and the query has at least two atoms; it
     * routes getNextHit through getHitAndRotate.
     */
    private boolean rotate = false;
    /**
     * Set in init when the effective alignment mode is 2; each display structure is then partially
     * cleaned around its hit.
     */
    private boolean partialClean = false;

    private Molecule query = null;
    private Molecule target; // can be Supergraph
    private Supergraph markushSupergraph;

    /**
     * Set by init and never reset by the target setters, so the searcher, standardizer and
     * alignment flags built there are shared by every later target.
     */
    private boolean initialized = false;
    private boolean graphSearchNeeded = false;

    /**
     * One flattened index array per returned graph-search hit; initSearch replaces it with an
     * empty list on the first call for each target.
     */
    private ArrayList<int[]> hitIndexes = null;

    /**
     * Raw value from the caller (-1 best hit, 0 all hits); initMaxHitCount or the delegate display
     * tool may overwrite it while hits are produced.
     */
    private int maxHitCount;
    /**
     * Counts initSearch calls since the last target change. A value below 1 in getNextHit means
     * the current call is the first for this target.
     */
    private int commingSearchInd = 0;
    /**
     * Untouched display copy made in initSearch; getNextHit clones it on every call, so colouring
     * from an earlier hit never shows on a later one.
     */
    private Molecule targetForDisplayOrig;

    private SearchEnumerator enumerator;
    private Molecule targetForGraphSearch;
    private Molecule queryForGraphSearch;
    /**
     * New-to-old atom index map from target standardization. It stays null when the target is a
     * Markush structure or comes with a supergraph.
     */
    private int[] standOrder;
    /**
     * True only when Markush reduction is requested and the target is Markush; hits are then drawn
     * on an expanded copy of the supergraph.
     */
    private boolean doEnumerateMarkush;
    private boolean isMarkush;
    /**
     * True only when the caller asked for the best hit (maxHitCount -1); getHitAndRotate then
     * compares up to twenty hits.
     */
    private boolean bestFit;

    /**
     * True when the current query enumerant has no more hits, so the next loop pass in getNextHit
     * advances the iterator to a new enumerant.
     */
    private boolean getNextEnumeration = true;

    /**
     * Only stores the references; the standardizer may be null, and init then creates a default
     * one.
     */
    public HitDisplayTool(HitColoringAndAlignmentOptions options,
                          MolSearchOptions searchOptions,
                          Standardizer standardizer,
                          Molecule query) {
        this.options = options;
        this.searchOptions = searchOptions;
        this.standardizer = standardizer;
        this.query = query;
    }

    /**
     * Gets the highlighted target for a single hit.
     * @param targetMol The target to find and highlight the query in.
     * @return The highlighted target.
     */
    public Molecule getHit(Molecule targetMol) throws SearchException, SupergraphException {
        // getHits(-1) asks for the best hit only, so the array has at most one element; an empty
        // array becomes null.
        setTarget(targetMol);
        Molecule[] hits = getHits(-1);
        if (hits.length == 0) {
            return null;
        }
        return hits[0];
    }

    /**
     * This method gets the highlighted hits for a target Markush.
     * @param targetMol The target without enumeration.
     * @param markushSource Full Markush definition in byte[] format or simple byte stream format. (Null for generic molecule target)
     * @param maxHitCount If 0 then all hits are generated. If -1 then only the best hit is generated.
     * @return array of Molecules containing the highlighted hits
     */
    public Molecule[] getHits(Molecule targetMol, byte[] markushSource, int maxHitCount) throws MolFormatException, SupergraphException, SearchException {
        // A null source makes this a plain-molecule target.
        setMoleculeMarkushSourceTarget(targetMol, markushSource);
        return getHits(maxHitCount);
    }

    /**
     * This method gets the highlighted hits for a mol or a non-expanded supergraph target.
     * @param targetMol The target without enumeration.
     * @param markush The Markush molecule.
     * @param maxHitCount The count of the maximal hits that will get highlighted. If 0 then all hits are generated. If -1 then only the best hit is generated.
     * @return array of Molecules containing the highlighted hits
     */
    public Molecule[] getHits(Molecule targetMol, Molecule markush, int maxHitCount) throws SupergraphException, SearchException {
        setMoleculeMarkushTarget(targetMol, markush);
        return getHits(maxHitCount);
    }

    /**
     * No supergraph is kept, so Markush handling later depends only on whether the molecule itself
     * is Markush.
     */
    public void setTarget(Molecule targetMol) {
        setMoleculeSupergraphTarget(targetMol, null);
    }

    private CDMarkushHandlerCache markushHandlerCache = null;
    private QueryEnumerantHitIterator qehi;
        
    /**
     * Created lazily and kept for the life of the tool. It is not synchronized and caches only the
     * last handler, so one tool must not parse sources from several threads.
     */
    private CDMarkushHandlerCache getMarkushHandlerCache() {
        if (markushHandlerCache == null) {
            markushHandlerCache = new CDMarkushHandlerCache(CDMarkushHandlerCache.ThreadSafety.NOTSYNCHRONIZED, CDMarkushHandlerCache.CacheBehavior.CACHELAST);
        }
        return markushHandlerCache;
    }

    /**
     * Sets the target together with its Markush source.
     * @param markushSource Full Markush definition in byte array format or simple byte stream format. (Can be Null for generic molecule target)
     * @throws ServiceConfigurationError
     */
    public void setMoleculeMarkushSourceTarget(Molecule targetMol, byte[] markushSource) throws MolFormatException, ServiceConfigurationError {
        if (markushSource != null) {
            try {
                // Any IllegalArgumentException thrown while parsing is turned into a
                // MolFormatException that keeps the cause.
                CDMarkushFromDB markush = getMarkushHandlerCache().parseWithCompatibleHandler(markushSource);
                setMoleculeSupergraphTarget(targetMol, markush.getSupergraph());
            } catch (IllegalArgumentException e) {
                throw new MolFormatException("Could not read markush from byte array.", e);
            }
        } else {
            setMoleculeSupergraphTarget(targetMol, null);
        }
    }

    private void setMoleculeMarkushTarget(Molecule targetMol, Molecule markush) throws SupergraphException {
        Supergraph supergraph;
        // Only a Markush molecule becomes an aromatized supergraph; a null or plain markush
        // argument leaves only targetMol in use.
        if (markush != null && Supergraph.isMarkushMolecule(markush)) {
            supergraph = new Supergraph();
            supergraph.setMoleculeWithAromatization(markush);
        } else {
            supergraph = null;
        }
        setMoleculeSupergraphTarget(targetMol, supergraph);
    }

    private void setMoleculeSupergraphTarget(Molecule targetMol, Supergraph supergraph) {
        // Dropping the delegate and its flag makes the next getNextHit ask the factory again for
        // this target.
        hitdisplay2 = null;
        hdtdisplay2_initialization_tried = false;

        target = targetMol;
        markushSupergraph = supergraph;

        // Set to -1 so that the next initSearch raises it to 0 and runs the full search setup for
        // the new target. Every later call raises it above 0 and skips the setup. The new
        // target's search starts with a fresh query enumerant.
        commingSearchInd = -1;
        getNextEnumeration = true;
    }

    /**
     * Get the highlighted hits.
     *
     * @param maxHitCountIn
     *              Count of the hits that will get highlighted.
     *              Use 0 for all hits. Can be -1 for only the best hit.
     * @throws SearchException
     */
    public Molecule[] getHits(int maxHitCountIn) throws SearchException, SupergraphException {
        // The loop condition reads the field after getNextHit, which may have normalized it. On
        // the first call after a target change, -1 becomes 1 and 0 becomes Integer.MAX_VALUE, so a
        // -1 request yields at most one structure.
        maxHitCount = maxHitCountIn;
        Molecule hit = null;
        ArrayList<Molecule> displayStructures = new ArrayList<Molecule>();

        do {
            hit = getNextHit();
            if (hit != null) {
                displayStructures.add(hit);
            }
        } while (displayStructures.size() < maxHitCount && hit != null);

        return displayStructures.toArray(new Molecule[0]);
    }

    private boolean hdtdisplay2_initialization_tried = false;
    private AbstractHitDisplayTool hitdisplay2;

    /**
     * Get the next highlighted hit.
     *
     * @throws SearchException
     */
    public Molecule getNextHit() throws SearchException, SupergraphException {

        boolean hdt2_enabled = true;
        // The factory is asked once per target; when it returns null the flag still records the
        // attempt, so later calls go straight to the built-in path.
        if (!hdtdisplay2_initialization_tried && hdt2_enabled) {
            hitdisplay2 = HitDisplayFactory.createFor(searchOptions, options, standardizer, query, target, null, markushSupergraph, maxHitCount);
            hdtdisplay2_initialization_tried = true;
        }
        if (hitdisplay2 != null) {
            // Taking the delegate's count keeps the loop in getHits stopping where the delegate
            // expects.
            maxHitCount = hitdisplay2.getADeprecatedMaxHitCountValue();
            return hitdisplay2.getNextHit();
        } else {

            if (target == null) {
                throw new IllegalArgumentException("No target specified for hit display.");
            }

            // init runs once per tool; initSearch must follow on every call because it advances
            // the per-target call counter.
            if (!initialized) {
                init();
            }
            initSearch();

            // Without graph search there is nothing to highlight. The first call returns a plain
            // copy and later calls return null, which ends the loop in getHits.
            if (!graphSearchNeeded) {
                
                // The SG_STRUCTURE object is detached so the clone is made without it, then put
                // back on the caller's target.
                Object sgdata = target.getPropertyObject("SG_STRUCTURE");
                target.setPropertyObject("SG_STRUCTURE", null);
                Molecule targetForDisplay = (commingSearchInd < 1 ? target.cloneMolecule() : null);
                if (targetForDisplay != null) {
                    clearProperties(targetForDisplay);
                }
                target.setPropertyObject("SG_STRUCTURE", sgdata);
                return targetForDisplay;
            } else if (searchOptions != null && searchOptions.getSearchType() == SIMILARITY) {
                // similarity search
                return (commingSearchInd < 1 ? getSimilaritySearchHit(target) : null);
            } else {

                SearchHit hit = null;
                // A fresh copy per call; it may be replaced below by an expanded Markush
                // structure.
                Molecule targetForDisplay = targetForDisplayOrig.cloneMolecule();

                Molecule expandedTarget = null;
                // Each pass tries the current query enumerant. A miss sets getNextEnumeration so
                // the next pass moves on, and an exhausted iterator (null query) returns null.
                while (hit == null) {

                    if (getNextEnumeration) {
                        qehi.nextEnumerant();
                        queryForGraphSearch = qehi.getCurrentQuery();
                        getNextEnumeration = false;

                        if (queryForGraphSearch == null) {
                            return null;
                        }
                    }

                    int[] extendedHit = null;
                    // Rotation path: the searcher's next hit (or the best of several) is aligned
                    // onto the query before colouring.
                    if (rotate) {
                        HitAndExpandedMarkush hitAndExpandedMarkush =
                                getHitAndRotate(searcher, queryForGraphSearch, targetForDisplay, standOrder, isMarkush, doEnumerateMarkush, expandedTarget, targetForGraphSearch, bestFit);
                        hit = hitAndExpandedMarkush.bestHit;
                        expandedTarget = hitAndExpandedMarkush.expandedMarkush;
                        if (hit != null) {
                            // Without Markush expansion the group hit is flattened; with expansion
                            // the single hit is used as it is.
                            if (!doEnumerateMarkush) {
                                extendedHit = add2DHitIndexes(hit);
                            } else {
                                extendedHit = hit.getSingleHit();
                            }
                        }
                    } else {

                        // Non-rotating path: the iterator supplies the next hit of the current
                        // enumerant against targetForGraphSearch.
                        Hit hdtHit = qehi.next();
                        if (hdtHit != null) {
                            hit = hdtHit.getSearchHit();
                            extendedHit = add2DHitIndexes(hit);

                            if (doEnumerateMarkush) {
                                // The expansion uses the iterator's current target and the
                                // searcher's matching query; with homology expansion it also
                                // rewrites extendedHit in place.
                                expandedTarget = expandMarkush(qehi.getCurrentTarget(), searcher.getMatchingQuery(), extendedHit);
                            }
                            // The single hit becomes the flattened group hit and the group hit
                            // one row per flattened index. Only then are indexes mapped back to
                            // the original atom order.
                            hit.setSingleHit(extendedHit);
                            hit.setGroupHit(Arrays.stream(extendedHit).mapToObj(i -> new int[] {i}).toArray(int[][]::new));

                            rearrangeHitIfNeeded(hit, standOrder, this.isMarkush);
                            extendedHit = hit.getSingleHit();
                        }
                    }

                    // An expanded Markush structure replaces the plain copy, so the colouring
                    // below lands on the expansion.
                    if (expandedTarget != null) {
                        targetForDisplay = expandedTarget;
                    }

                    if (hit == null) {
                        getNextEnumeration = true;

                        continue;
                    } else {
                        hitIndexes.add(extendedHit);
                    }

                    // colour the query+target if wanted
                    // important the target is cloned:
                    if (partialClean) {
                        // Only for alignment mode 2; the display copy is partially cleaned using
                        // the query enumerant and the hit indexes.
                        targetForDisplay.partialClean(queryForGraphSearch, extendedHit, null);
                    }

                    HitDisplayUtil.color(
                            queryForGraphSearch,
                            targetForDisplay,
                            extendedHit,
                            options);
                    // R-group members that contain no hit atom are taken off the display copy
                    // after colouring.
                    if (options.isRemoveUnusedDefitions()) {
                        removeUnusedDefinitions(targetForDisplay, hit);
                    }

                    break;
                }

                if (targetForDisplay != null) {
                    clearProperties(targetForDisplay);
                }

                return targetForDisplay;
            }
        }
    }

    /**
     * Applied to every structure handed out, so the SG_STRUCTURE object and ambiguous aromatic
     * ring markers never reach the caller.
     */
    private static void clearProperties(Molecule targetForDisplay) {
        targetForDisplay.setPropertyObject("SG_STRUCTURE", null);
        AromUtil.clearAmbigAromRingMarkers(targetForDisplay);
    }

    /**
     * Clears the flag, takes the next enumerant, standardizes it as a query and installs it on the
     * searcher: as its query normally, as its target in superstructure search. Returns null once
     * the enumerator is exhausted.
     */
    private Molecule getAndSetNextEnumerate() throws SearchException {
        getNextEnumeration = false;
        if (!enumerator.hasMoreElements()) {
            return null;
        }

        Molecule queryForGraphSearch = enumerator.nextElement();
        standardizeQuery(queryForGraphSearch);

        if (searchType != SUPERSTRUCTURE) {
            searcher.setQuery(queryForGraphSearch);
        } else {
            searcher.setTarget(queryForGraphSearch);
        }
        return queryForGraphSearch;
    }

    private void initSearch() throws SupergraphException, SearchException {
        // The setters put -1 here, so only the call that raises it to 0 goes on; every later call
        // for the same target returns at once.
        commingSearchInd = commingSearchInd + 1;
        if (commingSearchInd > 0) {
            return;
        }

        // Reduction means the caller wants a Markush display mode or enumeration; otherwise
        // homologies in the target are deconverted right away.
        boolean markushReduction = options.getMarkushDisplayMode() != 0
                || options.enumerateMarkush;

        if (!markushReduction) {
            HomologyConversionUtil.deconvertHomologies(target, true);
        }

        // Similarity search and targets that need no graph search skip the iterator setup and fall
        // to the else branch.
        if (graphSearchNeeded && (searchOptions == null || searchOptions.getSearchType() != SIMILARITY)) {
            initMaxHitCount();

            hitIndexes = new ArrayList<int[]>();
            // The copy is taken before target may be replaced by the supergraph, so the display
            // keeps the caller's molecule.
            Molecule originalTarget = target.cloneMolecule();
            if (markushSupergraph != null) {
                target = markushSupergraph;
            }
            // Markush handling needs both the option and a target that really is a Markush
            // molecule; a supplied supergraph is checked the same way.
            isMarkush =
                    searchOptions.isMarkushEnabled()
                            && Supergraph.isMarkushMolecule(target);

            doEnumerateMarkush = markushReduction && isMarkush;

            MolSearchOptions mso = searcher.getSearchOptions();
            // Hit index type 1 is used only while expanding Markush hits, 0 otherwise; the options
            // are set back so the searcher uses them.
            mso.setHitIndexType(doEnumerateMarkush ? 1 : 0);
            searcher.setSearchOptions(mso);

            targetForGraphSearch = null;
            // For superstructure search the query is searched inside the target, so the two swap
            // roles; the query is cloned, or replaced by an empty molecule when null.
            if (searchType != SUPERSTRUCTURE) {
                targetForGraphSearch = target;
                queryForGraphSearch = query != null ? (Molecule) query.clone() : new Molecule();
            } else {
                // query and target swap roles
                targetForGraphSearch = query != null ? (Molecule) query.clone() : new Molecule();
                queryForGraphSearch = target;
            }

            standOrder = null;
            // A supplied supergraph is used as it is. A Markush molecule is turned into a
            // supergraph here. A plain target is standardized, and its index map is kept so hits
            // can be mapped back.
            if (markushSupergraph == null) {
                if (isMarkush) {
                    targetForGraphSearch = buildSupergraph(targetForGraphSearch);
                } else {
                    standOrder = standardizeTarget(targetForGraphSearch);
                }
            }

            Molecule targetForDisplay = null;

            // The display shows the caller's target, stripped of properties and supergraph
            // markers, or the query when roles are swapped.
            if (searchType != SUPERSTRUCTURE) {
                targetForDisplay = originalTarget;
                targetForDisplay.clearProperties();
                Supergraph.clearMarkers(targetForDisplay);
            } else {
               targetForDisplay = query;
            }
            enumerator =
                    new SearchEnumerator(
                            enumeratedFeatures,
                            queryForGraphSearch);
            qehi = new QueryEnumerantHitIterator(
                    enumerator,
                    standardizer,
                    this.searcher,
                    maxHitCount);
            qehi.setTarget(targetForGraphSearch);

            targetForDisplayOrig = targetForDisplay.cloneMolecule();
        } else {
            // A similarity or non-graph result is a single structure, so getHits stops after one.
            maxHitCount = 1;
        }
    }

    /**
     * Turns the caller's count into a loop limit. For example, -1 sets bestFit, makes the search
     * order-sensitive and becomes 1, while 0 becomes Integer.MAX_VALUE; positive values are kept.
     */
    private void initMaxHitCount() {

        bestFit = false;
        if (maxHitCount == -1) {
            bestFit = true;
            searchOptions.setOrderSensitiveSearch(true);
            maxHitCount = 1;
        }
        if (maxHitCount == 0) {
            maxHitCount = Integer.MAX_VALUE;
        }
    }

    /**
     * Aromatizes the molecule in place before wrapping it, so the supergraph is built from the
     * aromatized form.
     */
    private Supergraph buildSupergraph(Molecule mol) throws SupergraphException {

        MarkushAromata ma = new MarkushAromata();
        ma.aromatize(mol);
        return new Supergraph(mol);
    }

    private Molecule getSimilaritySearchHit(Molecule target) throws SearchException {
        Molecule result;
        try {
            // A target carrying a dissimilarity property hands it, parsed as a float, to the
            // display; a value that is not a number becomes a RuntimeException.
            String prop = target.getProperty("dissimilarity");
            if (prop != null) {
                float dissim = Float.valueOf(prop);
                result = new SimilaritySearchDisplay().getTargetWithQuery(query, target, options, standardizer, dissim);
            } else {
                result = new SimilaritySearchDisplay().getTargetWithQuery(query, target, options, standardizer);
            }
        } catch (SimilarityException e) {
            throw new RuntimeException("Failed to compute similarity score!");
        } catch (MDGeneratorException e) {
            throw new RuntimeException("Failed to compute similarity score!");
        } catch (NumberFormatException e) {
            throw new RuntimeException("Bad similarity format in molecule property.", e);
        }

        return result;
    }

    // flattens the group hit column by column; shorter rows repeat their last index
    private int[] add2DHitIndexes(SearchHit hit) {
        // Example: group hit {{3,4},{5},{}} gives maxLen 2. Column 0 adds 3 and 5; column 1 adds 4
        // and repeats 5; the empty row adds nothing. Result [3,5,4,5].
        int[][] hit2D = hit.getGroupHit();
        int maxLen = 0;
        for (int i = 0; i < hit2D.length; i++) {
            maxLen = hit2D[i].length < maxLen ? maxLen : hit2D[i].length;
        }
        IntVector hitV = new IntVector();
        for (int i = 0; i < maxLen; i++) {
            for (int j = 0; j < hit2D.length; j++) {
                if (hit2D[j].length > i) {
                    hitV.add(hit2D[j][i]);
                } else if (hit2D[j].length > 0) {
                    hitV.add(hit2D[j][hit2D[j].length - 1]);
                }
            }
        }
        return hitV.toArray();
    }

    /**
     * Returns the delegate's indexes when a factory display tool is in use, otherwise this tool's
     * own list, which is null before the first graph-search setup.
     */
    public ArrayList<int[]> getHitIndexes() {
        if (hitdisplay2 != null) {
            return hitdisplay2.getHitIndexes();
        } else {
            return hitIndexes;
        }
    }

    private void init() throws SearchException {
        // If no graph search is needed, the searcher, standardizer and alignment flags are never
        // built.
        graphSearchNeeded = isGraphSearchNeeded(searchOptions, options);


        if (!graphSearchNeeded) {
            this.initialized = true;
            return;
        }

        if (this.standardizer == null) {
            this.standardizer =
                    new Standardizer("aromatize");
        }

        searchType = searchOptions.getSearchType();

        // Superstructure search never aligns, because the display shows the query rather than the
        // target.
        if (options.getAlignmentMode() != 0 && searchType != SUPERSTRUCTURE) {
            int alignmentMode = options.getAlignmentMode();
            // partial alignment of a query without coordinates falls back to full alignment
            if (alignmentMode == 2 && query.getDim() == 0) {
                alignmentMode = 1;
            }
            rotate = (alignmentMode == 1);
            // A query with fewer than two atoms is never rotated.
            if( query.getAtomCount() < 2 ){
              rotate = false;
            }
            partialClean = (alignmentMode == 2);
        }

        // ---- enumeratedFeatures

        enumeratedFeatures = 8
                | SearchUtil.getEnumerationOption(
                searchOptions.isExactQueryAtomMatching(), searchOptions.isExactBondMatching(),
                searchOptions.getTautomerSearch() == 1, searchOptions.getVagueBondLevel());

        // ---- end of enumeratedFeatures


        searcher = new MolSearch();

        if (licenseEnvironment.equalsIgnoreCase("InstantJChemLicenseEnvironment")){
            searcher.setLicenseEnvironment("StructureSearchForInternalMolSearchLicenseEnvironment");
        }
        
        // Must follow the computation of enumeratedFeatures, which reads the tautomer setting.
        // This changes the caller's searchOptions object, which the searcher then uses.
        searchOptions.setTautomerSearch(0);
        searcher.setSearchOptions(searchOptions);
        searcher.setFilter(null);

        this.initialized = true;
    }

    ///////////////////////////////////////////
    /////////// private classes ///////////////
    ///////////////////////////////////////////
	private class HitAndExpandedMarkush {
		private SearchHit bestHit;
      private Molecule expandedMarkush;
      HitAndExpandedMarkush(SearchHit bestHit, Molecule expandedMarkush){
    	   this.bestHit = bestHit;
    	   this.expandedMarkush = expandedMarkush;
      }
	}
    
    /**
     * Tries up to twenty hits when a best fit is wanted on a non-Markush target, otherwise one.
     * Each hit's aligner computes an error, and only the aligner with the lowest error aligns the
     * template. A null hit ends the search early.
     */
    private HitAndExpandedMarkush getHitAndRotate(MolSearch searcher, Molecule template, Molecule targetForDisplay, int[] standOrder, boolean isMarkush, boolean doEnumerateMarkush,
            Molecule expandedMarkush, Molecule targetForGraphSearch, boolean bestFit) throws SearchException, SupergraphException {
        double lowestError = Double.MAX_VALUE;
        SearchHit bestHit = null;
        int hitsToTry = 20;
        MolAligner bestAligner = null;
        if( isMarkush ){
          hitsToTry = 1;
        }
        if( !bestFit ){
            hitsToTry = 1;
        }
        for( int x = 0; x < hitsToTry; x++ ){
          SearchHit hit = searcher.findNextHit();
          if (hit == null) {
              break;
          }

          MolAligner aligner;
          double error = 0.0;
          if(doEnumerateMarkush){
            // Since doEnumerateMarkush implies isMarkush, which limits the loop to one hit, the
            // expansion returned always belongs to the hit tried.
            expandedMarkush = expandMarkush(targetForGraphSearch, searcher.getMatchingQuery(), hit.getSingleHit());
            aligner = new MolAligner(template, expandedMarkush);
            aligner.calculate(hit.getSingleHit());
            error = aligner.getError();
          } else {
              // The displayed target keeps the original atom order, so the hit is mapped back to
              // it before the aligner takes it.
              rearrangeHitIfNeeded(hit, standOrder, isMarkush);
              aligner = new MolAligner(template, targetForDisplay);
              aligner.calculate(hit.getSingleHit());
              error = aligner.getError();
          }

          // With <= a later hit wins a tie; for errors 0.4, 0.2, 0.2 the third hit is kept.
          if( error <= lowestError ){
              lowestError = error;
              bestHit = hit;
              bestAligner = aligner;
          }
        }

        // Earlier aligners only measured their error; only the best one moves coordinates.
        if(bestAligner!=null)
            bestAligner.align();

        return new HitAndExpandedMarkush(bestHit, expandedMarkush);
    }

    // maps the hit indexes of the standardized target back to the original atom order
    private static void rearrangeHitIfNeeded(SearchHit hit, int[] standOrder, boolean isMarkush) {
        // Markush hits are left untouched. Negative indexes pass through unchanged. Example:
        // standOrder {2,0,1} and single hit [1,-1] give [0,-1]. The group hit needs at least as
        // many rows as the single hit has entries.
        if (!isMarkush) {
            int[] shit = hit.getSingleHit();
            int[][] ghit = hit.getGroupHit();
            int[] shitForOriginal = new int[shit.length];
            int[][] ghitForOriginal = new int[shit.length][];
            for (int y = 0; y < shit.length; y++) {
                int index = shit[y];
                if (index < 0) {
                    shitForOriginal[y] = index;
                    ghitForOriginal[y] = ghit[y];
                } else {
                    shitForOriginal[y] = standOrder[index];
                    ghitForOriginal[y] = new int[ghit[y].length];
                    for (int x = 0; x < ghit[y].length; x++) {
                        int g = ghit[y][x];
                        if (g < 0) {
                            ghitForOriginal[y][x] = g;
                        } else {
                            ghitForOriginal[y][x] = standOrder[g];
                        }
                    }
                }
            }
            hit.setSingleHit(shitForOriginal);
            hit.setGroupHit(ghitForOriginal);
        }
    }

    /**
     * Works only on RgMolecule. Collects every index in the group hit and maps each atom of the
     * molecule to its position. Members are visited from the end, so removals never shift members
     * not yet visited.
     */
    private void removeUnusedDefinitions(Molecule mol, SearchHit hit) {

        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) mol;

            HashSet<Integer> hitIndices = new HashSet<Integer>();

            int[][] groupHit = hit.getGroupHit();
            for (int[] line : groupHit) {
                for (int index : line) {
                    hitIndices.add(index);
                }
            }

            MolAtom[] atomsInOrig = rgmol.getAtomArray();

            HashMap<MolAtom, Integer> atomIndexesInOrig = new HashMap<MolAtom, Integer>(atomsInOrig.length * 2);

            for (int atomIndex = 0; atomIndex < atomsInOrig.length; atomIndex++) {
                atomIndexesInOrig.put(atomsInOrig[atomIndex], atomIndex);
            }

            for (int rgIndex = rgmol.getRgroupCount() - 1; rgIndex >= 0; rgIndex--) {
                for (int rmIndex = rgmol.getRgroupMemberCount(rgIndex) - 1; rmIndex >= 0; rmIndex--) {
                    Molecule rmmol = rgmol.getRgroupMember(rgIndex, rmIndex);

                    boolean unused = true;

                    MolAtom[] atomsInRDef = rmmol.getAtomArray();
                    for (int atomIndex = 0; atomIndex < atomsInRDef.length; atomIndex++) {
                        // An atom missing from the map yields null, which the index set never
                        // contains, so that atom counts as outside the hit.
                        if (hitIndices.contains(atomIndexesInOrig.get(atomsInRDef[atomIndex]))) {
                            unused = false;
                        }
                    }

                    if (unused) {
                        // Every atom but the first is taken off the member; the first is then
                        // removed through the parent molecule.
                        for (int atomIndex = rmmol.getAtomCount() - 1; atomIndex > 0; atomIndex--) {
                            rmmol.removeAtom(atomIndex);
                        }
                        rgmol.removeAtom(rmmol.getAtom(0));
                    }
                }
            }
            CleanUtil.arrangeComponents(mol);
        }
    }

    /**
     * The mol argument must be a Supergraph; the cast fails otherwise. Homology groups are
     * expanded only in Markush display mode 2, and the result gets a 2D clean before it is
     * returned.
     */
    private Molecule expandMarkush(Molecule mol, Molecule queryForGraphSearch, int[] extendedHit) throws SupergraphException {
        Molecule expandedTarget;
        boolean expandHomology = options.getMarkushDisplayMode() == 2;
        boolean deconvertHomologies = true;
        expandedTarget = ((Supergraph)mol).expand(null, extendedHit, null, expandHomology, deconvertHomologies);
        if(expandHomology) {
            // The hit indexes in the expanded structure go back into the caller's array, which
            // colors and aligns the expanded structure.
            System.arraycopy(HomologyExpansionUtil.expand(expandedTarget, queryForGraphSearch, extendedHit), 0, extendedHit, 0, extendedHit.length);
        }
        
        expandedTarget.clean(2, null);
        return expandedTarget;
    }

    /**
     * Both conditions must hold: the search type must be one this tool can search with, and some
     * output feature must call for it. Alignment does not count for superstructure search.
     */
    private static boolean isGraphSearchNeeded(SearchOptions searchOptions, HitColoringAndAlignmentOptions options) {

        int searchType = searchOptions.getSearchType();
        boolean searchModeAllowsIt =
                searchType == SUBSTRUCTURE
                        || searchType == SUPERSTRUCTURE
                        || searchType == 4
                        || searchType == 7
                        || searchType == 8
                        || searchType == SIMILARITY;

        boolean alignment = searchType != SUPERSTRUCTURE
                && options.getAlignmentMode() != 0;
        boolean needed =
                options.isColoringEnabled()
                        || alignment
                        || options.isRemoveUnusedDefitions()
                        || options.getMarkushDisplayMode() != 0
                        || searchOptions.getSearchType() == SIMILARITY;

        return searchModeAllowsIt && needed;
    }

    /**
     * Standardizes with the query group but keeps explicit hydrogens, which the removeexplicith
     * task would otherwise remove.
     */
    private void standardizeQuery(Molecule mol) throws SearchException {
        standardizer.setActiveGroup("query");
        standardizer.setInactiveTasks("removeexplicith");
        standardizer.standardize(mol);
    }

    /**
     * Enables every target task and index tracking, then returns the new-to-old map that
     * rearrangeHitIfNeeded uses to map hits back to the original atom order.
     */
    private int[] standardizeTarget(Molecule mol) throws SearchException {
        standardizer.setActiveGroup("target");
        standardizer.clearInactiveTasks();
        standardizer.setAtomIndexQuery(true);
        standardizer.standardize(mol);
        return standardizer.getNewToOld();
    }

    @Override
    public boolean isLicensed() {
        return true;
    }

    @Override
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

}
