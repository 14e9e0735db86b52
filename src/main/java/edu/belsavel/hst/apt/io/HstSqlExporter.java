/*
 * Builds a SQL script that reloads one HST proposal into the ASSIST database tables.
 * exportProposal clears the record list, then the process_* methods walk the cover page, targets,
 * exposures, visits, link sets, special requirements, exposure groups, patterns and diagnostics.
 * Each step appends records whose ordered field maps pair column names with values already
 * rendered as SQL literals by the format helpers. writeFile wraps everything in one transaction: a
 * DELETE per table for the proposal ID, then every record's INSERT sorted and grouped by table,
 * with an error counter deciding commit or rollback. The group-ID counters and the last parallel
 * configuration are instance state shared by the walkers, and initialize does not clear them.
 */
package edu.belsavel.hst.apt.io;

import edu.belsavel.apt.controller.AptController;
import edu.belsavel.apt.model.Angles;
import edu.belsavel.apt.model.CosiBetween;
import edu.belsavel.apt.model.FixedTarget;
import edu.belsavel.apt.model.GenericTarget;
import edu.belsavel.apt.model.NumberedTarget;
import edu.belsavel.apt.model.OffsetPosition;
import edu.belsavel.apt.model.OrientRange;
import edu.belsavel.apt.model.ProposalSpecification;
import edu.belsavel.apt.model.RegionPosition;
import edu.belsavel.apt.model.SolarSystemTarget;
import edu.belsavel.apt.model.Target;
import edu.belsavel.apt.model.TargetPosition;
import edu.belsavel.apt.model.XYOffset;
import edu.belsavel.hst.apt.model.ExposureCopy;
import edu.belsavel.hst.apt.model.ExposureGroup;
import edu.belsavel.hst.apt.model.ExposureRequirements;
import edu.belsavel.hst.apt.model.ExposureSpecification;
import edu.belsavel.hst.apt.model.GroupWithin;
import edu.belsavel.hst.apt.model.HSTProposalSpecification;
import edu.belsavel.hst.apt.model.HstFluxInformation;
import edu.belsavel.hst.apt.model.HstPatternSpecification;
import edu.belsavel.hst.apt.model.InstrumentParameter;
import edu.belsavel.hst.apt.model.InstrumentParameters;
import edu.belsavel.hst.apt.model.InstrumentUsage;
import edu.belsavel.hst.apt.model.Patterns;
import edu.belsavel.hst.apt.model.Phase2ProposalQuestions;
import edu.belsavel.hst.apt.model.PredefinedTarget;
import edu.belsavel.hst.apt.model.Qasistates;
import edu.belsavel.hst.apt.model.Qelogsheet;
import edu.belsavel.hst.apt.model.Qesiparm;
import edu.belsavel.hst.apt.model.SpatialScan;
import edu.belsavel.hst.apt.model.Time;
import edu.belsavel.hst.apt.model.VisitLinkSet;
import edu.belsavel.hst.apt.model.VisitRequirements;
import edu.belsavel.hst.apt.model.VisitSpecification;
import edu.belsavel.hst.apt.model.Visits;
import edu.belsavel.hst.apt.model.solarsystem.HstSolarSystemTarget;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.util.Converter;
import edu.belsavel.util.astropos.J2000Position;
import edu.belsavel.util.diagnostics.Diagnostic;
import edu.belsavel.util.progress.ProgressMonitor;
import edu.belsavel.util.view.TinaOptionPane;

import gov.nasa.gsfc.util.MessageLogger;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class HstSqlExporter {
	
	/**
	 * Filled by the process_* methods during one export and read by writeFile; it stays null until
	 * initialize runs, so getRecords returns null before the first export.
	 */
	protected Vector<AssistRecord> recordVector = null; //Used for sorting statements
	
	/**
	 * Incremented once per GROUP WITHIN entry, so each entry gets its own sr_id even when its
	 * records are skipped; the numbering continues across visits.
	 */
	protected int fGroupWithinGroupID = 0;
	/**
	 * Incremented once per visit whose sequential-within list is non-empty; every row produced
	 * from that list shares the value as its sr_id.
	 */
	protected int fSeqWithinGroupID = 0;
	/**
	 * ID shared by a PRIMARY exposure and the PAR WITH exposures that follow it; it only grows, so
	 * IDs stay distinct across the whole export.
	 */
	int nParallelGroupID = 0;
	/**
	 * Configuration of the most recent primary or parallel exposure; process_special_requirements
	 * resets it to "" for each visit, so grouping starts afresh per visit.
	 */
	String fLastParallelConfig = "";
	/**
	 * Incremented for every exposure group with a non-empty type, including types that no branch
	 * handles, so the three-digit suffixes of group IDs can skip numbers.
	 */
	protected int nGroupID = 0;
	
	/**
	 * Maps predefined target names to the one-letter intern_tar_type codes written by
	 * ExposureRecord. It is static and shared by all exporters, and each constructor call puts the
	 * same pairs again.
	 */
	static HashMap<String,String> predefinedTargetType = new HashMap<String,String>();

	static final double BYr = 365.242198781;	// Besselian year in days
	static final double JYr = 365.25;			// Julian year in days

	static final double JD_J2000 = 2451545.0D;			// Julian Date for 2000-01-01, 12:00
	static final double JD_B1900 = 2415020.31352D;	// Julian Date for Besselian epoch B1900.0
	/**
	 * BYtoJD can run during static initialisation because BYr and JD_B1900 are compile-time
	 * constants. Worked value: 2415020.31352 + 50 × 365.242198781 = 2433282.42345905.
	 */
	static final double JD_B1950 = BYtoJD(1950.0);	// Julian Date for Besselian epoch B1950.0
	/**
	 * formatString("") yields a pair of double quotes, the SQL empty-string literal. Records seed
	 * text columns with it and isValid overrides compare against it, so it differs from the plain
	 * "" that put discards.
	 */
	public final String EMPTY_STRING = formatString("");
	
  /**
   * Hands out the live list, not a copy, so callers see and can alter the records of the latest
   * export.
   */
  public List<AssistRecord> getRecords() { return recordVector; }
	
	/**
	 * Fills the shared predefined-target map; several calibration names share "I", and the three
	 * orbit-pole variants share "P".
	 */
	public HstSqlExporter() {
		predefinedTargetType.put(PredefinedTarget.EARTHCALIB.getName(), "E");
		predefinedTargetType.put(PredefinedTarget.DARKEARTHCALIB.getName(), "D");
		predefinedTargetType.put(PredefinedTarget.ANTISUN.getName(), "A");
		predefinedTargetType.put(PredefinedTarget.ORBITPOLE.getName(), "P");
		predefinedTargetType.put(PredefinedTarget.ORBITPOLENORTH.getName(), "P");
		predefinedTargetType.put(PredefinedTarget.ORBITPOLESOUTH.getName(), "P");
		predefinedTargetType.put(PredefinedTarget.ANY.getName(), "B");
		predefinedTargetType.put(PredefinedTarget.NONE.getName(), "I");
		predefinedTargetType.put(PredefinedTarget.BIAS.getName(), "I");
		predefinedTargetType.put(PredefinedTarget.CCDFLAT.getName(), "I");
		predefinedTargetType.put(PredefinedTarget.DARK.getName(), "I");
		predefinedTargetType.put(PredefinedTarget.DEUTERIUM.getName(), "I");
		predefinedTargetType.put(PredefinedTarget.TUNGSTEN.getName(), "I");
		predefinedTargetType.put(PredefinedTarget.WAVE.getName(), "I");
		predefinedTargetType.put(PredefinedTarget.INTFLAT.getName(), "I");
		predefinedTargetType.put(PredefinedTarget.KSPOTS.getName(), "I");
		predefinedTargetType.put(PredefinedTarget.UVFLAT.getName(), "I");
		predefinedTargetType.put(PredefinedTarget.VISFLAT.getName(), "I");
	}
	
	/**
	 * Returns true once the file step finishes, and false for a null proposal (silently) or for a
	 * proposal without a Phase 2 ID (after logging and showing a dialog). Phase 1 proposals get
	 * only cover page, abstract and description rows; any other phase also gets targets,
	 * exposures, visits and the rest.
	 */
	public boolean exportProposal(File file, HSTProposalSpecification proposal) throws IOException {
		// Starts a fresh record list; counters such as nGroupID keep their values.
		initialize();
		if (null != proposal) {
			if (null != proposal.getPhase2ID()) {
				// Progress jumps from 0 to 100 with no intermediate steps.
				ProgressMonitor.setProgress("Export Proposal to " + file.getName(), 0.0);
				boolean bPhase1 = (TinaDocument.ProposalPhase.PHASE1MODE == proposal.getProposalPhase());
				process_coverpage(proposal);
				process_abstract(proposal);
				process_description_text(proposal);
				if (!bPhase1) {
					process_parallel_proposal(proposal);
					if (proposal.getTargets() != null && proposal.getTargets().getFixedTargets() != null) {
						// Positions are resolved before process_targets so that the fixed-target
						// records, offset targets included, read resolved coordinates.
						Resolve_Target_Positions(proposal.getTargets().getFixedTargets());
					}
					process_targets(proposal);
					process_target_fluxes(proposal);
					process_exposures(proposal);
					process_visit_comments(proposal);
					process_linksets(proposal);
					process_special_requirements(proposal);
					process_exposure_groups(proposal);
					process_pattern_data(proposal);
					process_diagnostics(proposal);
				}
				// Cover page, abstract and description records are added unconditionally, so the
				// list is non-empty here and writeFile produces a file.
				writeFile(file, proposal);
				ProgressMonitor.setProgress("Export Proposal to " + file.getName(), 100.0);
				return true;
            } else {
            	String message = "Unable to export SQL without a Phase 2 proposal ID.";
	            MessageLogger.getInstance().writeError(this, message);
	            TinaOptionPane.showMessageDialog(null, message);
            }
        }
        return false;
    }
	
	public void initialize() {
		recordVector = new Vector<AssistRecord>();
	}
	
	/**
	 * Adds one link_set row per member visit of each link set. Unlike the visit walkers below, it
	 * calls getVisits() without a null test, so the proposal must have a Visits container.
	 */
	private void process_linksets(HSTProposalSpecification proposal) {
		List<VisitLinkSet> sets = (List) proposal.getVisits().getLinkSets();
		for (VisitLinkSet set : sets) {
			for (VisitSpecification visitSpec : set.getVertexes()) {
				LinkSetMemberRecord record = new LinkSetMemberRecord(set, visitSpec, proposal);
				recordVector.add(record);
			}
		}
	}
	/**
	 * Writes one isql batch script: header, transaction setup, a DELETE of every table's rows for
	 * this proposal, the sorted INSERTs, then commit or rollback. When the record list is empty
	 * nothing is written and the file is not created.
	 */
	protected void writeFile(File file, HSTProposalSpecification proposal) throws IOException {
		DateFormat.getDateTimeInstance().setTimeZone(TimeZone.getTimeZone("EST"));
		
        String headerString = "-- -*- mode:sql; eval: (sql-highlight-sybase-keywords) -*-\n--\n";
        headerString = headerString.concat("/*\n**"+ " " + file.getName() + ": SQL to load proposal " + proposal.getPhase2ID() + " into ASSIST.\n" +
                AptController.getStandardHeaderString("**") +
                "** USAGE: isql -D [database] -S [server] -i " + proposal.getPhase2ID()+ ".sql\n" +
                "*/\n" + "\n");
        // Sybase's @@error holds the error number of the previous statement; adding it to the #AOK
        // counter after each statement lets the closing block see whether any statement failed.
        String updateAok = "update #AOK set aok = aok+@@error\ngo\n";
        // Creates the error-counter table, opens the transaction and seeds the counter with 0.
        String startTransaction = "create table #AOK (aok int)\ngo\nbegin transaction\ngo\ninsert into #AOK values (0)\ngo\n\n";
        // A non-zero counter rolls back everything from this run, deletes included, so a failed
        // load leaves the earlier rows for the proposal in place; the temporary table is dropped
        // either way.
        String endTransaction = "\ndeclare @aok int\nselect @aok = aok from #AOK\nif @aok != 0\nbegin\n" +
                "   print \">>> There were ISQL Errors...Rolling back the transaction.\"\n" +
                "   rollback transaction\nend\nelse\nbegin\n" +
                "   print \"No ISQL Errors occurred...committing the transaction.\"\n" +
                "   commit transaction\nend\ngo\ndrop table #AOK\ngo\nexit";
		String startInserts = "print \"##############\"\nprint \"### INSERT ###\"\nprint \"##############\"\ngo\n";
		String startDeletes = "print \"##############\"\nprint \"### DELETE ###\"\nprint \"##############\"\ngo\n";
		
		if (recordVector.size() > 0) {
	        FileWriter writer = new FileWriter(file);
	        try {
		        writer.write(headerString);
		        writer.write(startTransaction);
		        writer.write(startDeletes);

				// Each table gets a DELETE for this proposal ID in enum order, even tables that
				// receive no rows, so a rerun replaces all data loaded earlier for the proposal.
				for (AssistDatabaseTable table : AssistDatabaseTable.values()) {
			        String tableHeaderString = "PRINT \"### " + table.getTableName() + " ###\"\n" + "go\n";
			        String deleteSql = "DELETE from " + table.getTableName() + " WHERE prop_id = " + proposal.getPhase2ID() + "\ngo\n";
	                writer.write(tableHeaderString);
	                writer.write(deleteSql);
	                writer.write(updateAok);
				}

		        writer.write(startInserts);
				String[] sortedInserts = new String[recordVector.size()];
			
				for(int i = 0; i < recordVector.size(); i++) {
					AssistRecord rec = recordVector.get(i);
					sortedInserts[i] = ((AbstractAssistRecord)rec).toSqlString();
				}
			
				// Each string begins "INSERT INTO name (", so a case-insensitive sort keeps each
				// table's rows together and orders the tables alphabetically. A space sorts before
				// an underscore, so "exposure (" rows come before "exposure_comment (" rows and
				// names sharing a prefix never interleave; within a table, rows order by column
				// list and then by values.
				Arrays.sort(sortedInserts, String.CASE_INSENSITIVE_ORDER);
			
				String lastTableName = "";
				for(int i=0; i<sortedInserts.length; i++) {
					// A table header is printed only when the name changes, which depends on the
					// sort having made each table's rows contiguous.
					String tableName = getTableNameFromSql(sortedInserts[i]);
					if(!tableName.equalsIgnoreCase(lastTableName)) {
						writer.write("PRINT \"### " + tableName + " ###\"\n" + "go\n");
						lastTableName = tableName;
					}
					// toSqlString ends each statement with a newline, so "go" lands on its own
					// line, and each insert is followed by an error-counter update.
					writer.write(sortedInserts[i] + "go\n");
					writer.write(updateAok);
				}
				writer.write(endTransaction);
	        } finally {
	        	writer.close();
	        }
		}
	}	
	
	/**
	 * Any text that does not start with INSERT INTO followed by a non-empty third token, the empty
	 * string included, yields an empty table name.
	 */
	protected String getTableNameFromSql(String sql) {
		// Sample sql: INSERT INTO fixed_targets (prop_id, targ_name, area_type, ...)
		String split[] = sql.split(" ");
		// Return the table name, which is at index 2 of the array
		if (split.length >= 3 && split[0].equalsIgnoreCase("INSERT") && split[1].equalsIgnoreCase("INTO") && split[2].length() > 0)
			return split[2];
		else return "";
	}

	/**
	 * The cover page record is added even when the proposal has no title or type, because its
	 * defaults keep it non-empty.
	 */
	protected void process_coverpage(HSTProposalSpecification proposal) {
		CoverpageRecord record = new CoverpageRecord(proposal);
		recordVector.add(record);
	}
	
	protected void process_abstract(HSTProposalSpecification proposal) {
		AbstractRecord record = new AbstractRecord(proposal);
		recordVector.add(record);
	}
	
	protected void process_description_text(HSTProposalSpecification proposal) {
		DescriptionTextRecord record = new DescriptionTextRecord(proposal);
		recordVector.add(record);
	}
	
	protected void process_parallel_proposal(ProposalSpecification proposal) {
		ParallelProposalRecord record = new ParallelProposalRecord(proposal);
		if (record.isValid()) {
			recordVector.add(record);
		}
	}
	
	/**
	 * Only targets with a non-empty name are exported. Each gets a targets row; a fixed target
	 * adds a fixed_targets row, a J2000 row, and a circular or rectangular row when its position
	 * is a region; a generic target adds a generic row and a solar-system target a moving-target
	 * row.
	 */
	protected void process_targets(HSTProposalSpecification proposal) {
		if (proposal.getTargets() != null) {
			List children = proposal.getTargets().getChildren(Target.class);

			for (int i = 0; i < children.size(); ++i) {
				Object o = children.get(i);
				if (o instanceof Target) {
					Target target = (Target) o;
					if (target.getName() != null && target.getName().length() > 0) {
						process_target(target, proposal);
						
						if (target instanceof FixedTarget) {
							FixedTarget fixedTarget = (FixedTarget) target;
							process_fixed_target(fixedTarget, proposal);
							process_J2000(fixedTarget, proposal);
							
							boolean hasRegion = false;
							String regionType = null;
							if (fixedTarget.getPosition() != null) {
								TargetPosition position = fixedTarget.getPosition();
								if (position instanceof RegionPosition) {
									RegionPosition region = (RegionPosition) position;
									regionType = region.getRegionType();
									hasRegion = true;
								}
							}
							
							// Region types other than Circular and Rectangular, compared
							// case-insensitively, get no extra row; a RegionPosition must report a
							// non-null type here.
							if (hasRegion) {
								if (regionType.equalsIgnoreCase("Circular")) {
									process_circ_fixed_target(fixedTarget, proposal);
								} else if (regionType.equalsIgnoreCase("Rectangular")) {
									process_quad_fixed_target(fixedTarget, proposal);
								}
							}
						} else if (target instanceof GenericTarget) {
							process_generic_target((GenericTarget) target, proposal);
						} else if (target instanceof HstSolarSystemTarget) {
							process_moving_target((HstSolarSystemTarget) target, proposal);
						}
					}
				}
			}
		}
	}
	
	/**
	 * For each exposure of each visit, adds its optional-parameter rows, its exposure row, its
	 * comment row when it has one, and one sub-exposure row per copy; null visit or exposure lists
	 * are skipped. The order in which rows are added does not matter, since writeFile sorts them.
	 */
	protected void process_exposures(HSTProposalSpecification proposal) {
		Visits visits = proposal.getVisits();
		
		if (visits == null) return;
		
		List childrenVisits = visits.getChildren(VisitSpecification.class);
		if (childrenVisits == null) return;
		
		for (int i = 0; i < childrenVisits.size(); ++i) {
			VisitSpecification visit = (VisitSpecification) childrenVisits.get(i);
			List exposures = visit.getExposures();
			if (exposures == null) continue;
			
			for (int j = 0; j < exposures.size(); ++j) {
				ExposureSpecification exposure = (ExposureSpecification) exposures.get(j);
				
				process_exp_opparm(exposure, proposal);
				process_exposure(exposure, proposal);
				process_exposure_comment(exposure, proposal);
				process_sub_exposure(exposure, proposal);
			}
		}
	}
	
	/**
	 * Only parameters with both a non-empty name and a non-empty value produce an exp_opparm row;
	 * getOptionalParameters() must not return null.
	 */
	protected void process_exp_opparm(ExposureSpecification exposure, HSTProposalSpecification proposal) {
		List<InstrumentParameter> opParamList = exposure.getOptionalParameters().getValue();
		
		for (InstrumentParameter opParam : opParamList) {
			if (opParam.getName() != null && opParam.getName().length() > 0 &&
					opParam.getValue() != null && opParam.getValue().length() > 0)
			{
				ExpOpparmRecord record = new ExpOpparmRecord(exposure, proposal, opParam);
				recordVector.add(record);
			}
		}
	}
	
	protected void process_exposure(ExposureSpecification exposure, HSTProposalSpecification proposal) {
		ExposureRecord record = new ExposureRecord(exposure, proposal);
		recordVector.add(record);
	}

	/**
	 * ExposureCommentRecord.isValid drops exposures whose comment is missing or formats to the
	 * empty literal.
	 */
	protected void process_exposure_comment(ExposureSpecification exposure, HSTProposalSpecification proposal) {
		ExposureCommentRecord record = new ExposureCommentRecord(exposure, proposal);
		if (record.isValid()) {
			recordVector.add(record);
		}
	}

	/**
	 * One sub_exposure row per exposure copy; a null or empty copy list adds nothing.
	 */
	protected void process_sub_exposure(ExposureSpecification exposure, HSTProposalSpecification proposal) {
		List exposureCopies = exposure.getExposureCopies();

		if (exposureCopies != null && !exposureCopies.isEmpty()) {
			Iterator iter = exposureCopies.iterator();

			while (iter.hasNext()) {
				ExposureCopy copy = (ExposureCopy) iter.next();
				SubExposureRecord record = new SubExposureRecord(exposure, copy, proposal);
				recordVector.add(record);
			}
		}
	}
	
	/**
	 * A visit gets a visit_comment row when it has an on-hold comment, a comment or a label; the
	 * record itself prefers the on-hold comment over the ordinary one.
	 */
	protected void process_visit_comments(HSTProposalSpecification proposal) {
		Visits visits = proposal.getVisits();
		
		if (visits == null) return;
		
		List childrenVisits = visits.getChildren(VisitSpecification.class);
		if (childrenVisits == null) return;
		
		for (Object obj : childrenVisits) {
			VisitSpecification visit = (VisitSpecification) obj;
			if ((visit.getOnHoldComments() != null && visit.getOnHoldComments().length() > 0) ||
				(visit.getComments() != null && visit.getComments().length() > 0) ||
				(visit.getLabel() != null && visit.getLabel().length() > 0))
			{
				VisitCommentRecord record = new VisitCommentRecord(visit, proposal);
				recordVector.add(record);
			}
		}
	}

	/**
	 * Same-orient group IDs are assigned before the loop because
	 * process_visit_special_requirements reads them back for each visit.
	 */
	protected void process_special_requirements(HSTProposalSpecification proposal) {
		
		setSameOrientAsGroupIDs(proposal);
		
		Visits visits = proposal.getVisits();
		
		if (visits == null) return;
		
		List childrenVisits = visits.getChildren(VisitSpecification.class);
		if (childrenVisits == null) return;
		
		for (int i = 0; i < childrenVisits.size(); ++i) {
			// Clearing the last configuration keeps PRIMARY and PAR WITH grouping from carrying
			// over from the previous visit's exposures.
			fLastParallelConfig = "";
			
			VisitSpecification visit = (VisitSpecification) childrenVisits.get(i);
			
			process_visit_special_requirements(visit, proposal);
			
			List exposures = visit.getExposures();
			if (exposures == null) continue;
			
			for (int j = 0; j < exposures.size(); ++j) {
				ExposureSpecification exposure = (ExposureSpecification) exposures.get(j);
				process_exposure_special_requirements(visit, exposure, proposal);
			}
		}
	}

	/**
	 * Adds special-requirement rows for every exposure group of every visit; the grouping rules
	 * are in process_exposure_group.
	 */
	protected void process_exposure_groups(HSTProposalSpecification proposal) {
		Visits visits = proposal.getVisits();
		
		if (visits == null) return;
		
		List childrenVisits = visits.getChildren(VisitSpecification.class);
		if (childrenVisits == null) return;
		
		for (int i = 0; i < childrenVisits.size(); ++i) {
			VisitSpecification visit = (VisitSpecification) childrenVisits.get(i);
			
			Vector exp_groups = visit.getExposureGroups(null);
			
			if (exp_groups == null) continue;
			
			for (int j = 0; j < exp_groups.size(); ++j) {
				process_exposure_group(visit, (ExposureGroup) exp_groups.get(j), proposal);
			}
		}
	}
	
	/**
	 * Adds one pattern_data row per pattern specification; a missing Patterns container or child
	 * list adds nothing.
	 */
	protected void process_pattern_data(HSTProposalSpecification proposal) {
		Patterns patterns = proposal.getPatterns();
		
		if (patterns == null) return;
		
		List childrenPatterns = patterns.getChildren(HstPatternSpecification.class);
		if (childrenPatterns == null) return;
		
		for (int i = 0; i < childrenPatterns.size(); ++i) {
			HstPatternSpecification pattern = (HstPatternSpecification) childrenPatterns.get(i);
			PatternRecord record = new PatternRecord(pattern, proposal);
			recordVector.add(record);
		}
    }
	
	/**
	 * Clears the shared same-orient numbering, then has each visit that names a same-orient
	 * partner take a group ID; process_visit_special_requirements treats an ID of 0 as no group.
	 * getVisits() and each visit's requirements must be non-null.
	 */
	protected void setSameOrientAsGroupIDs(HSTProposalSpecification proposal) {
		VisitRequirements.resetSameOrientAsGroupID();
		
		List childrenVisits = proposal.getVisits().getChildren(VisitSpecification.class);
		if (childrenVisits == null) return;
		
		VisitRequirements reqs = null;
		
		for (int i = 0; i < childrenVisits.size(); ++i) {
			VisitSpecification visit = (VisitSpecification) childrenVisits.get(i);
			reqs = visit.getRequirements();
			
			if ((reqs.getSameOrientAs()) != null) {
				visit.getRequirements().setSameOrientAsGroupID();
			}
		}
	}
	
	/**
	 * Emits one visit_special_reqs row per requirement present, named by its keyword, with an
	 * sr_id (a group ID or the empty literal) and up to three arguments. Boolean flags count only
	 * when non-null and true, and dates become Julian Dates through Converter, written as quoted
	 * strings.
	 */
	protected void process_visit_special_requirements(VisitSpecification visit, HSTProposalSpecification proposal) {
		VisitRequirements reqs = visit.getRequirements();
		if (reqs == null) return;
		
		if (reqs.getAfter() != null) {
			String date = formatString(String.valueOf(Converter.convertDateToJD(reqs.getAfter())));
			VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(visit, proposal, formatString("AFTER"), EMPTY_STRING, date);
			recordVector.add(record);
		}
		
		// AFTER BY defaults to a window from 0 to ":plus-infinity"; only when both the by and to
		// times are given are they replaced, each in seconds rounded to the nearest integer, so
		// 1.5 hours gives "5400".
		String visitNumber = null, minTime = null, maxTime = null;
		
		if (reqs.getAfterVisit() != null) {
			visitNumber = formatString(reqs.getAfterVisit().getNumber());
			minTime = formatString("0");
			maxTime = formatString(":plus-infinity");
			
			if (reqs.getAfterVisitBy() != null && reqs.getAfterVisitBy().isSpecified() &&
				reqs.getAfterVisitTo() != null && reqs.getAfterVisitTo().isSpecified())
			{
				double by = doubleValue(reqs.getAfterVisitBy().getValueInUnits("Secs"));
				double to = doubleValue(reqs.getAfterVisitTo().getValueInUnits("Secs"));
				minTime = formatString(formatInteger(by));
				maxTime = formatString(formatInteger(to));
			}
			
			VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(visit, proposal, formatString("AFTER BY"), EMPTY_STRING, visitNumber, minTime, maxTime);
			recordVector.add(record);
		}
		
		if (reqs.getBefore() != null) {
			String date = formatString(String.valueOf(Converter.convertDateToJD(reqs.getBefore())));
			VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(visit, proposal, formatString("BEFORE"), EMPTY_STRING, date);
			recordVector.add(record);
		}
		
		// Only BETWEEN windows with both a start and an end are written; a window missing either
		// is skipped.
		if (reqs.getBetweens() != null) {
			for (CosiBetween between : reqs.getBetweens()) {
				Date start = between.getStart();
				Date end = between.getEnd();
				
				String start_s = null;
				String end_s = null;
				
				if (start != null && end != null) {
					start_s = formatString(String.valueOf(Converter.convertDateToJD(start)));
					end_s = formatString(String.valueOf(Converter.convertDateToJD(end)));
					
					VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(visit, proposal, formatString("BETWEEN"), EMPTY_STRING, start_s, end_s);
					recordVector.add(record);
				}
			}
		}
		
		if (reqs.getBrightEarthAvoid()!=null) {
			String earthAvoid = formatString(String.valueOf(reqs.getBrightEarthAvoid()));
			VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(visit, proposal, formatString("BRIGHT EARTH AVOID"), EMPTY_STRING, earthAvoid);
			recordVector.add(record);
		}
		
		if (reqs.getCvz() != null && reqs.getCvz()) {
			VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(visit, proposal, formatString("CVZ"), EMPTY_STRING);
			recordVector.add(record);
		}
		
		if (reqs.getDropToGyro() != null && reqs.getDropToGyro()) {
			VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(visit, proposal, formatString("DROP TO GYRO IF NECESSARY"), EMPTY_STRING);
			recordVector.add(record);
			// The NO REACQ variant is written only together with DROP TO GYRO, never on its own.
			if (reqs.getNoReacq() != null && reqs.getNoReacq()) {
				VisitSpecialRequirementRecord noreacq = new VisitSpecialRequirementRecord(visit, proposal, formatString("DROP TO GYRO IF NECESSARY NO REACQ"), EMPTY_STRING);
				recordVector.add(noreacq);
			}
		}
		
		// Each GroupWithin entry takes the next group ID and writes one row per member visit,
		// filed under that member rather than under the visit holding the requirement. Members
		// share the ID and the within time in seconds, so 2 days gives "172800"; an entry without
		// visits or time still uses up an ID.
		if (reqs.getGroupWithins() != null) {
			List groupWithins = reqs.getGroupWithins();
			
			for (int i = 0; i < groupWithins.size(); ++i) {
				fGroupWithinGroupID++;
				GroupWithin grw = (GroupWithin) groupWithins.get(i);
				
				List groupVisits = grw.getVisits();
				Time within = grw.getWithin();
				
				if (groupVisits != null && groupVisits.size() > 0 && within != null) {
					for (int j = 0; j < groupVisits.size(); ++j) {
						VisitSpecification groupVisit = (VisitSpecification) groupVisits.get(j);
						
						String groupID = formatString(String.valueOf(fGroupWithinGroupID));
						String groupTime = formatString(formatInteger(doubleValue(within.getValueInUnits("Secs"))));
						
						VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(groupVisit, proposal, formatString("GROUP WITHIN"), groupID, groupTime);
						recordVector.add(record);
					}
				}
			}
		}
		
		// The tolerance is converted to degrees, and unknown units give 0. Small values print in
		// Java's E notation, which sends them through formatScientific: 1 arcsec, about 2.78E-4
		// degrees, becomes "2.777777777777778e-04".
		if (reqs.getGuidingTolerance() != null && Angles.getAngle(reqs.getGuidingTolerance()) != null) {
			double v = toDegrees(Angles.getAngle(reqs.getGuidingTolerance()), Angles.getHstUnitsString(reqs.getGuidingTolerance()));
			String sValue = String.valueOf(v);
			if (sValue.indexOf("E")>0)
				sValue = formatScientific(v);
			String tolerance = formatString(sValue);
			VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(visit, proposal, formatString("GUID TOL"), EMPTY_STRING, tolerance);
			recordVector.add(record);
		}
		
		if (reqs.getNoTrack() != null && reqs.getNoTrack()) {
			VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(visit, proposal, formatString("NOTRACK"), EMPTY_STRING);
			recordVector.add(record);
		}

		if (reqs.getGyroMode() != null) {
			String mode = formatString(reqs.getGyroMode());
			VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(visit, proposal, formatString("GYRO MODE"), EMPTY_STRING, mode);
			recordVector.add(record);
		}

		if (reqs.getTargetOfOpportunityTime() != null) {
			// The time is written in days through Double.toString, so 2 days becomes "2.0".
			String time = formatString(Double.toString(reqs.getTargetOfOpportunityTime().inDays()));
			VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(visit, proposal, formatString("TARGET OF OPPORTUNITY"), EMPTY_STRING, time);
			recordVector.add(record);
		}

		// Without an after-visit, visitID is the plain empty string, which put discards, so the
		// row has no argument_1.
		if (reqs.isTargetOfOppFollowup()) {
			String visitID;
			if (reqs.getAfterVisit()!=null)
				visitID = formatString(reqs.getAfterVisit().getNumber());
			else
				visitID = "";
			VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(visit, proposal, formatString("TARGET OF OPPORTUNITY FOLLOW-UP"), EMPTY_STRING, visitID);
			recordVector.add(record);
		}
		
		if (reqs.getOnHold() != null && reqs.getOnHold()) {
			VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(visit, proposal, formatString("ON HOLD"), EMPTY_STRING);
			recordVector.add(record);
		}
		

		VisitSpecification onHoldFor = reqs.getOnHoldFor();
        if (onHoldFor != null) {
        	String visitID = formatString(onHoldFor.getNumber());
            VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(visit, proposal, formatString("ON HOLD FOR"), EMPTY_STRING, visitID);
            recordVector.add(record);
        }

        // One ORIENT row per range, in degrees; entries that are not OrientRange objects are
        // skipped.
        if (reqs.getOrientRanges() != null) {
			List ranges = reqs.getOrientRanges();
			
			for (int i = 0; i < ranges.size(); ++i) {
				Object range_o = ranges.get(i);
				if (range_o instanceof OrientRange) {
					OrientRange range = (OrientRange) range_o;
					
					String minOrient = formatString(String.valueOf(range.getMinSpacecraftOrientDegrees()));
					String maxOrient = formatString(String.valueOf(range.getMaxSpacecraftOrientDegrees()));
					
					VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(visit, proposal, formatString("ORIENT"), EMPTY_STRING, minOrient, maxOrient);
					recordVector.add(record);
				}
			}
		}
		
		// ORIENT FROM needs the reference visit and both bounds; its arguments are the minimum,
		// the maximum, then the reference visit number.
		if (reqs.getOrientFrom() != null && reqs.getOrientFromMin() != null && reqs.getOrientFromMax() !=null) {
			String minOrient = formatString(reqs.getOrientFromMin().toString());
			String maxOrient = formatString(reqs.getOrientFromMax().toString());
			String fromOrient = formatString(reqs.getOrientFrom().getNumber());
			
			VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(visit, proposal, formatString("ORIENT FROM"), EMPTY_STRING, minOrient, maxOrient, fromOrient);
			recordVector.add(record);
		}
		
		// A PAR row marks the visit when the whole proposal is pure parallel or the visit asks for
		// it.
		boolean visitLevelPar = (proposal.getProposalInformation().getPureParallelProposal() != null && proposal.getProposalInformation().getPureParallelProposal().booleanValue() == true);
		boolean visitReqLevelPar = (reqs.getPureParallel() != null && reqs.getPureParallel().booleanValue() == true);
		
		if (visitLevelPar || visitReqLevelPar) {
			VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(visit, proposal, formatString("PAR"), EMPTY_STRING);
			recordVector.add(record);
		}
		
		if (reqs.getPcsMode() != null) {
			// Only the first character of the PCS mode is written, so the mode must be a non-empty
			// string.
			String pcsMode = formatString(String.valueOf(reqs.getPcsMode().charAt(0)));
			VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(visit, proposal, formatString("PCS MODE"), EMPTY_STRING, pcsMode);
			recordVector.add(record);
		}
		
		if (reqs.getPeriod() != null && reqs.getZeroPhase() != null) {
			// The period is in days with one to twenty decimals; the zero phase drops a trailing
			// ".0", so 0.0 gives "0" and 0.25 gives "0.25".
			String period = formatString(formatReal(doubleValue(reqs.getPeriod().getValueInUnits("Days")), 20, 1));
			String phase = formatString(formatRealOrInteger(doubleValue(reqs.getZeroPhase())));
			VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(visit, proposal, formatString("PERIOD AND ZERO PHASE"), EMPTY_STRING, period, phase);
			recordVector.add(record);
		}

		// SAME ORIENT carries the group ID as its sr_id and has no arguments.
		if (reqs.getSameOrientAsGroupID() != 0) {
			String gid = formatString(String.valueOf(reqs.getSameOrientAsGroupID()));
			VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(visit, proposal, formatString("SAME ORIENT"), gid);
			recordVector.add(record);
		}
		
		if (reqs.getSchedulability() != null) {
			String schedulability = formatString(reqs.getSchedulability());
			VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(visit, proposal, formatString("SCHED"), EMPTY_STRING, schedulability);
			recordVector.add(record);
		}
		
		// Forms one sequential-within group per visit with a non-empty list: the counter rises
		// once, and each listed visit gets a row under its own number with the shared ID and the
		// within time in seconds. The visit holding the requirement gets a row only if it is in
		// its own list; entries without a number, or a missing time, write nothing.
		if (reqs.getSeqWithin() != null) {
			List vlist = reqs.getSeqWithin();
			
			VisitSpecification nextVisit = null;
			String groupID = null;
			
			if (vlist != null) {
				Iterator iter2 = vlist.iterator();
				
				if (iter2.hasNext()) {
					++fSeqWithinGroupID;
					
					while (iter2.hasNext()) {
						nextVisit = (VisitSpecification) iter2.next();
						
						String visitID = nextVisit.getNumber();
						Time withinT = reqs.getSeqWithinTime();
						
						if (visitID != null && visitID.length() > 0 && withinT != null) {
							groupID = formatString(String.valueOf(fSeqWithinGroupID));
							String withinTime = formatString(formatInteger(doubleValue(withinT.getValueInUnits("Secs"))));
							VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(nextVisit, proposal, formatString("SEQUENTIAL WITHIN"), groupID, withinTime);
							recordVector.add(record);
						}
					}
				}
			}
		}
		
		// The interval is written in seconds through toString, such as "1800.0"; a null value
		// formats to "" and leaves no argument.
		if (reqs.getVisibilityInterval() != null) {
			Double interval = reqs.getVisibilityInterval().getValueInUnits("Secs");
			String sInterval = formatString(interval == null? null : interval.toString());
			VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(visit, proposal, formatString("VISIBILITY INTERVAL"), EMPTY_STRING, sInterval);
			recordVector.add(record);
		}
		
		// CORON is written as a second VISIBILITY INTERVAL row whose only argument is the word
		// CORON.
		if (reqs.getCoron() != null && reqs.getCoron()) {
			VisitSpecialRequirementRecord record = new VisitSpecialRequirementRecord(visit, proposal, formatString("VISIBILITY INTERVAL"), EMPTY_STRING, formatString("CORON"));
			recordVector.add(record);
		}
	}
	
	/**
	 * Finds the exposure by equals, scanning from the end, then walks back to the nearest earlier
	 * exposure that is not parallel. For exposures A, B (parallel), C, the result for C is A. The
	 * first exposure, or one not in the visit, gives null.
	 */
	protected ExposureSpecification getPreviousExposure(VisitSpecification visit, ExposureSpecification exposure) {
		ExposureSpecification previousExposure = null;
		int idx = -1;

		// Find the index of the exposure in the current visit
		List<ExposureSpecification> visitExposures = visit.getExposures();
		for (int k = visitExposures.size()-1; k >= 0; k--) {
			ExposureSpecification exp = visitExposures.get(k);
			if (exp != null && exposure.equals(exp)) {
				idx = k;
				break;
			}
		}

		// Now find the previous exposure from the current index, looking at all previous exposures
		idx--;
		if (idx>=0) {
			for (int k = idx; k >= 0; k--) {
				ExposureSpecification exp = visitExposures.get(k);
				if (exp != null && !exp.isParallel()) {
					previousExposure = exp;
					break;
				}
			}
		}
		
		return previousExposure;
	}
	
	protected void process_exposure_special_requirements(VisitSpecification visit, ExposureSpecification exposure, HSTProposalSpecification proposal) {
		ExposureRequirements reqs = exposure.getSpecialRequirements();
		if (reqs == null) return;
		
		// The AFTER BY bounds are in days with exactly 20 decimals, because the two-argument
		// formatReal forces the full size: 0.5 days gives "0.50000000000000000000". Without an end
		// the maximum is "0.0", and the reference is the previous non-parallel exposure or the
		// empty literal.
		if (reqs.getAfterByStart() != null && reqs.getAfterByStart().isSpecified()) {
			String minTime = formatString(formatReal(doubleValue(reqs.getAfterByStart().getValueInUnits("Days")), 20));
			String maxTime = formatString("0.0");
			if (reqs.getAfterByEnd() != null && reqs.getAfterByEnd().isSpecified())
				maxTime = formatString(formatReal(doubleValue(reqs.getAfterByEnd().getValueInUnits("Days")), 20));
			
			// Find the previous exposure
			ExposureSpecification prevExp = getPreviousExposure(visit, exposure);
			String prevExpNumber = (prevExp != null && prevExp.getNumber() != null) ? formatString(prevExp.getNumber()) : EMPTY_STRING;
			
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("AFTER BY"), EMPTY_STRING, prevExpNumber, minTime, maxTime);
			recordVector.add(record);
		}
		
		if (reqs.getExpPCSMode() != null) {
			String pcsMode= formatString(String.valueOf(reqs.getExpPCSMode().charAt(0)));
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("EXP PCS MODE"), EMPTY_STRING, pcsMode);
			recordVector.add(record);
		}
		
		if (reqs.getExpand() != null && reqs.getExpand()) {
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("EXPAND"), EMPTY_STRING);
			recordVector.add(record);
		}

		if (reqs.getFormat() != null) {
			String format = formatString(reqs.getFormat());
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("FORMAT"), EMPTY_STRING, format);
			recordVector.add(record);
		}

		if (reqs.getGSAcqScenario() != null) {
			String acqScenario = formatString(reqs.getGSAcqScenario());
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("GS ACQ SCENARIO"), EMPTY_STRING, acqScenario);
			recordVector.add(record);
		}

		if (reqs.getGSPair() != null) {
			String gsPair = formatString(reqs.getGSPair());
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("GSPAIR"), EMPTY_STRING, gsPair);
			recordVector.add(record);
		}

		if (reqs.getLowSky() != null && reqs.getLowSky()) {
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("LOW-SKY"), EMPTY_STRING);
			recordVector.add(record);
		}

		// A specified time takes precedence over a percentage
		if (reqs.getMaxDurTime() != null && reqs.getMaxDurTime().isSpecified()) {
			String max = formatString(formatInteger(doubleValue(reqs.getMaxDurTime().getValueInUnits("Secs"))));
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("MAX DUR"), EMPTY_STRING, max, formatString("secs"));
			recordVector.add(record);
		} else if(reqs.getMaxDurPercent() != null) {
			String max = formatString(formatReal(doubleValue(reqs.getMaxDurPercent())/100, 0, 2));
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("MAX DUR"), EMPTY_STRING, max, formatString("%"));
			recordVector.add(record);
		}

		// A specified time takes precedence over a percentage
		if (reqs.getMinDurTime() != null && reqs.getMinDurTime().isSpecified()) {
			String min = formatString(formatInteger(doubleValue(reqs.getMinDurTime().getValueInUnits("Secs"))));
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("MIN DUR"), EMPTY_STRING, min, formatString("secs"));
			recordVector.add(record);
		} else if(reqs.getMinDurPercent() != null) {
			String min = formatString(formatReal(doubleValue(reqs.getMinDurPercent())/100, 0, 2));
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("MIN DUR"), EMPTY_STRING, min, formatString("%"));
			recordVector.add(record);
		}

		if (reqs.getNewAlignment() != null && reqs.getNewAlignment()) {
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("NEW ALIGNMENT"), EMPTY_STRING);
			recordVector.add(record);
		}

		// NEW OBSET FULL ACQ replaces NEW OBSET when both are set, so only one of the two rows is
		// written.
		if (reqs.getNewObsetFullAcq() != null && reqs.getNewObsetFullAcq()) {
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("NEW OBSET FULL ACQ"), EMPTY_STRING);
			recordVector.add(record);
		} else if (reqs.getNewObset() != null && reqs.getNewObset()) {
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("NEW OBSET"), EMPTY_STRING);
			recordVector.add(record);
		}
		
		if (reqs.getObsetID() != null) {
			String obsetID = formatString(reqs.getObsetID());
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("OBSET ID"), EMPTY_STRING, obsetID);
			recordVector.add(record);
		}
		
		// A primary exposure opens a new parallel group when its configuration differs, ignoring
		// case, from the last primary or parallel seen in this visit. With the counter at 0,
		// primary X, parallel Y, primary X give IDs 1, 1, 2, because the parallel changed the last
		// configuration to Y; two consecutive primaries with X share ID 1. The configuration must
		// be non-null.
		if (exposure.isPrimaryParallel()) {
			if (!exposure.getConfig().equalsIgnoreCase(fLastParallelConfig)) {
				nParallelGroupID++;
				fLastParallelConfig = exposure.getConfig();
			}
			String parID = formatString(String.valueOf(nParallelGroupID));
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("PRIMARY"), parID);
			recordVector.add(record);
		}
		
		// A parallel exposure joins the current group and stores its configuration, so a later
		// primary with a different configuration starts a new group.
		if (exposure.isParallel()) {
			fLastParallelConfig = exposure.getConfig();
			String parID = formatString(String.valueOf(nParallelGroupID));
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("PAR WITH"), parID);
			recordVector.add(record);
		}

		// The phase window becomes a center and half-width, wrapping through 1.0 when the start
		// exceeds the end: 0.2 to 0.4 gives "0.3" and "0.1", while 0.9 to 0.3 gives center "0.1"
		// and half-width "0.2".
		if (reqs.getPhaseStart() != null && reqs.getPhaseEnd() != null) {
			double start = doubleValue(reqs.getPhaseStart());
			double end = doubleValue(reqs.getPhaseEnd());
			
			Point2D.Double pt = Range_To_Base_And_Range(new Point2D.Double(start, end), "around-zero");
			String startValue = formatString(formatReal(pt.x, 6, 1));
			String endValue = formatString(formatReal(pt.y, 6, 1));
			
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("PHASE"), EMPTY_STRING, startValue, endValue);
			recordVector.add(record);
		}
		
		// Offsets are in arcseconds with up to six decimals, and whole numbers are shown as
		// integers: 1.0 gives "1", 0.25 gives "0.25".
		if (reqs.getPosTarg() != null) {
			XYOffset pTarg = reqs.getPosTarg();
			String x = formatString(formatRealOrInteger(pTarg.getX("ARCSEC"), 6, 1));
			String y = formatString(formatRealOrInteger(pTarg.getY("ARCSEC"), 6, 1));
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("POS TARG"), EMPTY_STRING, x, y);
			recordVector.add(record);
		}
		
		// getSpatialScan must not return null; the scan row uses all five arguments the exposure
		// record accepts.
		SpatialScan spatialScanObj = reqs.getSpatialScan();
		if (spatialScanObj.isSpatialScan()) {
			String rate = formatString(spatialScanObj.getRateAsString());
			String orient = formatString(spatialScanObj.getOrientAsString());
			String direction = formatString(spatialScanObj.getDirectionAsString());
			String nLines = formatString(spatialScanObj.getNumLinesAsString());
			String lineSep = formatString(spatialScanObj.getLineSeparationAsString());
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("SPATIAL SCAN"), EMPTY_STRING, rate, orient, direction, nLines, lineSep);
			recordVector.add(record);
		}

		if (reqs.getRequiresEphemerisCorrection() != null) {
			String ephemerisCorrection = formatString(reqs.getRequiresEphemerisCorrection());
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("REQ EPHEM CORR"), EMPTY_STRING, ephemerisCorrection);
			recordVector.add(record);
		}
		
		if (reqs.getRequiresUplink() != null && reqs.getRequiresUplink()) {
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("REQ UPLINK"), EMPTY_STRING);
			recordVector.add(record);
		}
		
		if (reqs.getRealtimeAnalysis() != null && reqs.getRealtimeAnalysis()) {
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("RT ANALYSIS"), EMPTY_STRING);
			recordVector.add(record);
		}
		
		if (reqs.getSAAContour() != null) {
			String SAAContour = formatString(reqs.getSAAContour());
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("SAA CONTOUR"), EMPTY_STRING, SAAContour);
			recordVector.add(record);
		}
		
		if (reqs.getSaveOffset() != null) {
			String saveOffset = formatString(reqs.getSaveOffset());
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("SAVE OFFSET"), EMPTY_STRING, saveOffset);
			recordVector.add(record);
		}

    	if (reqs.getSamePosAs() != null) {
	    	String samePos = formatString(reqs.getSamePosAs().getNumber());
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("SAME POS"), EMPTY_STRING, samePos);
			recordVector.add(record);
		}

		if (reqs.getShadow() != null && reqs.getShadow()) {
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("SHADOW"), EMPTY_STRING);
			recordVector.add(record);
		}

		// Without an instruction the argument is the plain empty string, which put discards.
		if (reqs.getSpecCom() != null && reqs.getSpecCom()) {
			String scInstruct = "";
			if (reqs.getSCInstruct()!=null && reqs.getSCInstruct().length()>0)
				scInstruct = formatString(reqs.getSCInstruct());
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("SPEC COM"), EMPTY_STRING, scInstruct);
			recordVector.add(record);
		}

		// These three loops write one row per entry; the lists must not be null.
		for (Qasistates qasistates : reqs.getQasistates()) {
			String SI = formatString(qasistates.getSI());
			String Detector = formatString(qasistates.getDetector());
			String Start = formatString(qasistates.getStart());
			String End = formatString(qasistates.getEnd());
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("QASISTATES"), EMPTY_STRING, SI, Detector, Start, End);
			recordVector.add(record);
		}
		
		for (Qesiparm qesiparm : reqs.getQesiparms()) {
			String param = formatString(qesiparm.getParam());
			String value = formatString(qesiparm.getValue());
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("QESIPARM"), EMPTY_STRING, param, value);
			recordVector.add(record);
		}
		
		for (Qelogsheet qelogsheet : reqs.getQelogsheet()) {
			String param = formatString(qelogsheet.getParam());
			String value = formatString(qelogsheet.getValue());
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("QELOGSHEET"), EMPTY_STRING, param, value);
			recordVector.add(record);
		}
		
    	if (reqs.getUseOffset() != null) {
			String useOffset = formatString(reqs.getUseOffset());
			ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, exposure, proposal, formatString("USE OFFSET"), EMPTY_STRING, useOffset);
			recordVector.add(record);
		}
	}
	
	/**
	 * Each call with a typed group takes the next nGroupID and writes one row per member exposure,
	 * all sharing an sr_id made of a type prefix and the ID padded to three digits: group 7 of
	 * type Same Alignment gives "SAMEAL007", and IDs above 999 print all their digits. Types match
	 * case-insensitively; an unknown type writes nothing but still uses an ID, while a null group
	 * or empty type returns before counting.
	 */
	void process_exposure_group(VisitSpecification visit, ExposureGroup exposureGroup, HSTProposalSpecification proposal) {
		if (exposureGroup == null || exposureGroup.getType() == null || exposureGroup.getType().length() <= 0) return;
		
		String exposureGroupID = null;
		
		Vector exposures = null;
		
		++nGroupID;
		
		if (exposureGroup.getType().equalsIgnoreCase("Same Alignment")) {
			exposures = exposureGroup.getExposures();
			
			ExposureSpecification child_exposure = null;
			
			for (int i = 0; i < exposures.size(); ++i) {
				child_exposure = (ExposureSpecification) exposures.get(i);
				
				exposureGroupID = formatString("SAMEAL" + formatInteger(nGroupID, 3));
				ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, child_exposure, proposal, formatString("SAME ALIGNMENT"), exposureGroupID);
				recordVector.add(record);
			}
		}
		
		if (exposureGroup.getType().equalsIgnoreCase("Same Guide Stars")) {
			exposures = exposureGroup.getExposures();
			
			ExposureSpecification child_exposure = null;
			
			for (int i = 0; i < exposures.size(); ++i) {
				child_exposure = (ExposureSpecification) exposures.get(i);
				
				exposureGroupID = formatString("SAMEGS" + formatInteger(nGroupID, 3));
				ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, child_exposure, proposal, formatString("SAME GUIDE STARS"), exposureGroupID);
				recordVector.add(record);
			}
		}
		
		if (exposureGroup.getType().equalsIgnoreCase("Same Obset")) {
			exposures = exposureGroup.getExposures();
			
			ExposureSpecification child_exposure = null;
			
			for (int i = 0; i < exposures.size(); ++i) {
				child_exposure = (ExposureSpecification) exposures.get(i);
				
				exposureGroupID = formatString("SAMEOB" + formatInteger(nGroupID, 3));
				ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, child_exposure, proposal, formatString("SAME OBSET"), exposureGroupID);
				recordVector.add(record);
			}
		}
		
		if (exposureGroup.getType().equalsIgnoreCase("Non-Interruptible Sequence")) {
			exposures = exposureGroup.getExposures();
			
			ExposureSpecification child_exposure = null;
			
			for (int i = 0; i < exposures.size(); ++i) {
				child_exposure = (ExposureSpecification) exposures.get(i);
				
				exposureGroupID = formatString("SEQ" + formatInteger(nGroupID, 3));
				ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, child_exposure, proposal, formatString("SEQ NON-INT"), exposureGroupID);
				recordVector.add(record);
			}
		}
		
		// Pattern rows also carry the group's pattern number as argument_1.
		if (exposureGroup.getType().equalsIgnoreCase("Pattern")) {
			exposures = exposureGroup.getExposures();
			
			ExposureSpecification child_exposure = null;
			String patternID = null;
			
			for (int i = 0; i < exposures.size(); ++i) {
				child_exposure = (ExposureSpecification) exposures.get(i);
				
				exposureGroupID = formatString("PAT" + formatInteger(nGroupID, 3));
				patternID = formatString(exposureGroup.getPatternNumber().toString());
				
				ExposureSpecialRequirementRecord record = new ExposureSpecialRequirementRecord(visit, child_exposure, proposal, formatString("PATTERN"), exposureGroupID, patternID);
				recordVector.add(record);
			}
		}
	}
	
	protected void process_target(Target target, HSTProposalSpecification proposal) {
		TargetRecord record = new TargetRecord(target, proposal);
		recordVector.add(record);
	}
	
	protected void process_fixed_target(FixedTarget target, HSTProposalSpecification proposal) {
		FixedTargetRecord record = new FixedTargetRecord(target, proposal);
		recordVector.add(record);
	}
	
	protected void process_J2000(FixedTarget target, HSTProposalSpecification proposal) {
		J2000Record record = new J2000Record(target, proposal);
		recordVector.add(record);
	}

	protected void process_circ_fixed_target(FixedTarget target, HSTProposalSpecification proposal) {
		CircFixedTargetRecord record = new CircFixedTargetRecord(target, proposal);
		recordVector.add(record);
	}

	protected void process_quad_fixed_target(FixedTarget target, HSTProposalSpecification proposal) {
		QuadFixedTargetRecord record = new QuadFixedTargetRecord(target, proposal);
		recordVector.add(record);
	}

	protected void process_generic_target(GenericTarget target, HSTProposalSpecification proposal) {
		GenericTargetRecord record = new GenericTargetRecord(target, proposal);
		recordVector.add(record);
	}

	protected void process_moving_target(HstSolarSystemTarget target, HSTProposalSpecification proposal) {
		MovingTargetRecord record = new MovingTargetRecord(target, proposal);
		recordVector.add(record);
	}

	/**
	 * Uses the same name filter as process_targets; TargetFluxRecord.isValid keeps only targets
	 * with a magnitude.
	 */
	protected void process_target_fluxes(HSTProposalSpecification proposal) {
		if (proposal.getTargets()==null) return;
		List children = proposal.getTargets().getChildren(Target.class);
		if (children == null) return;
		
		for (int i = 0; i < children.size(); ++i) {
			Object o = children.get(i);
			if (o instanceof Target) {
				Target target = (Target) o;
				if (target.getName() != null && target.getName().length() > 0) {
					process_target_flux(target, proposal);
				}
			}
		}
	}

	protected void process_target_flux(Target target, HSTProposalSpecification proposal) {
		TargetFluxRecord record = new TargetFluxRecord(target, proposal);
		if (record.isValid()) {
			recordVector.add(record);
		}
	}
	
	/**
	 * Writes one apt_diagnostics row per diagnostic of the proposal and its children.
	 */
	protected void process_diagnostics(HSTProposalSpecification proposal) {
		List<Diagnostic> diagnostics = (List<Diagnostic>) proposal.getDiagnosticsIncludingChildren();
		for (Diagnostic diagnostic : diagnostics) {
			process_diagnostic(diagnostic, proposal);
		}
	}
	
	protected void process_diagnostic(Diagnostic diagnostic, HSTProposalSpecification proposal) {
		AptDiagnosticRecord record = new AptDiagnosticRecord(diagnostic, proposal);
		recordVector.add(record);
	}

	/**
	 * Units match case-insensitively: 30 Arcsec gives 30 / 3600, about 0.00833, and 2 Arcmin gives
	 * about 0.0333.
	 */
	double toDegrees(double angle, String units) {
		// converts an angle in the given units to degrees; unknown units give 0
        double degrees = 0;
        if (units.equalsIgnoreCase("Arcsec")) degrees = angle / 3600;
        else if (units.equalsIgnoreCase("Arcmin")) degrees = angle / 60;
        else if (units.equalsIgnoreCase("Degrees")) degrees = angle;
        return (degrees);
	}

	//------------------------------------------------------
	// Method to convert a range to its center and half-width:
	//------------------------------------------------------

	Point2D.Double Range_To_Base_And_Range( Point2D.Double pt , String meth) {
	    // Returns the center in x and the half-width in y. A null point gives (0, 0); the
	    // wrap-around formulas apply only when start exceeds end and a method is named, and
	    // otherwise the plain formula runs even for reversed ranges. An unknown method returns
	    // null.
	    Point2D.Double new_pt = new Point2D.Double(0.0,0.0);
	    if (pt == null) return new_pt;

	    if (pt.x > pt.y && meth != null && meth.length()>0) {
		// special cases for ranges that wrap around:
		if (meth.equalsIgnoreCase("around-zero")) {
		    // range wraps around 1.0 (e.g. phases):
		    double base = (((1.0 - pt.x) + pt.y) / 2.0);
		    // Example: 0.9 to 0.3 gives half-width (0.1 + 0.3) / 2 = 0.2 and center 0.9 + 0.2 =
		    // 1.1, folded back by the remainder to 0.1.
		    double limit = pt.x + base;
		    if (limit > 1.0) limit = Math.IEEEremainder(limit, 1.0);
		    new_pt.x = limit;
		    new_pt.y = base;
		} else if (meth.equalsIgnoreCase("around-circle")) {
		    // range wraps around 360 degrees:
		    double base = (((360.0 - pt.x) + pt.y) / 2.0);
		    // Example: 300 to 20 degrees gives half-width (60 + 20) / 2 = 40 and center 20 − 40 =
		    // −20, moved to 340.
		    double limit = pt.y - base;
		    if (limit < 0.0) limit = 360.0 + limit;
		    new_pt.x = limit;
		    new_pt.y = base;
		} else {
		    // unknown method:
		    System.err.println("Range_To_Base_And_Range: unknown special case");
		    return null;
		}
	    } else {
		// plain range: center and half-width
		double limit = ((pt.x + pt.y) / 2.0);
		double base = Math.abs(pt.x - pt.y) / 2.0;
		new_pt.x = limit;
		new_pt.y = base;
	    }

	    return new_pt;
	}
	
	/**
	 * Makes two passes, so every offset position is resolved after all plain positions it may
	 * refer to. The list must hold FixedTarget objects; targets without a position are skipped.
	 */
	protected void Resolve_Target_Positions(List fixed_targets) {
		if (fixed_targets == null) return;
		
		FixedTarget target = null;
		TargetPosition position = null;
		Iterator iter = fixed_targets.iterator();
				
		while (iter.hasNext()) {
			target =(FixedTarget) iter.next();
			position = target.getPosition();
			if (position != null) {
				if (!(position instanceof OffsetPosition)) {	// resolve non-offset positions first
					position.resolvePosition(null, null);
				}
			}
		}
		
		iter = fixed_targets.iterator();
		while (iter.hasNext()) {
			target = (FixedTarget) iter.next();
			position = target.getPosition();
			if (position != null) {
				if (position instanceof OffsetPosition) {
					position.resolvePosition(null, null);
				}
			}
		}
	}

	/**
	 * Uses the same letters and class order as TargetRecord's targ_type; returns "" for null or
	 * other kinds, and ExposureRecord uses it for extern_tar_type.
	 */
	protected String getTargetType(Target target) {
		String targ_type = "";

		if (target != null) {
			if (target instanceof FixedTarget) {
				targ_type = "F";
			} else if (target instanceof SolarSystemTarget) {
				targ_type = "S";
			} else if (target instanceof GenericTarget) {
				targ_type = "G";
			}
		}

		return targ_type;
	}

	//-----------------------------------------------------
	// Functions to convert the APT system and epoch to Julian Date:
	//-----------------------------------------------------
	protected static double Get_Equinox_In_JD(double epoch, String sys) {
				
		// A zero epoch means none was given and yields 0. Systems B and J match
		// case-insensitively, and any other system also yields 0. Example: (2000.0, "J") gives
		// 2451545.0, the equinox written for fixed targets.
		double jd = 0.0;

		if(epoch != 0.0) {
			if (sys == "") {
				if (epoch < 2000.0) {	// assume Besselian system
					jd = BYtoJD(epoch);
				} else {				// assume Julian system
					jd = JYtoJD(epoch);
				}
			} else if (sys.equalsIgnoreCase("B")) {
				jd = BYtoJD(epoch);
			} else if (sys.equalsIgnoreCase("J")) {
				jd = JYtoJD(epoch);
			} else {
				jd = 0.0;	// can't determine equinox
			}
		}

		return jd;
	}

	// Same as Get_Equinox_In_JD except conversion always based on epoch value.
	protected static double Get_Epoch_In_JD(double epoch) {
		// Epochs below 2000 are read as Besselian and others as Julian: 1950.0 gives
		// 2433282.42345905, and 2015.5 gives 2451545 + 15.5 × 365.25 = 2457206.375.
		double jd = 0.0;

		if(epoch != 0.0) {
			if(epoch < 2000.0) {	// assume Besselian system
				jd = BYtoJD(epoch);
			} else {				// assume Julian system
				jd = JYtoJD(epoch);
			}
		}

		return jd;
	}

	protected static double JYtoJD(double epoch) {
			// Example: 2010.0 gives 2451545 + 10 × 365.25 = 2455197.5.
			return( JD_J2000 + ((epoch - 2000.0D) * JYr) );
	}

	protected static double BYtoJD(double epoch) {
			// Counts Besselian years of 365.242198781 days from the Julian Date of 1900.0.
			return( JD_B1900 + ((epoch - 1900.0D) * BYr) );
	}

	protected static double JDtoJY(double jd) {
		// Inverse of JYtoJD: 2455197.5 gives 2010.0.
		return ( 2000.0D + ((jd - JD_J2000)/JYr) );
	}

	protected static double JDtoBY(double jd) {
		// Inverse of BYtoJD: 2433282.42345905 gives 1950.0.
		return ( 1900.0D + ((jd - JD_B1900)/BYr) );
	}

	/**
	 * The two year lengths differ, so Besselian 1950.0 comes out as Julian 1949.99979 or so.
	 */
	protected static double BYtoJY(double epoch) {
	// (i.e., 1950 Bessel yr -> 2000 Jul yr)
		return ( JDtoJY(BYtoJD(epoch)) );
	}

	/**
	 * Reverse conversion, also through the Julian Date.
	 */
	protected static double JYtoBY(double epoch) {
	// (i.e., 2000 Jul yr -> 1950 Bessel yr)
	return ( JDtoBY(JYtoJD(epoch)) );
	}	
	
	/**
	 * Builds the sunit_id value from the proposal ID padded to five digits and a two-character
	 * visit: proposal 42 with visit "7" gives "0004207", visit "ABC" keeps "AB", and a null visit
	 * leaves just "00042". A null proposal ID gives "".
	 */
	protected String Visit2SU(Integer propid,String vid) {
		String suid = "";
		String vnum = "";
		String prop = "";
		
		if (vid != null) {
			if (vid.length() == 2) {
				vnum = vid;
			} else if (vid.length() == 1) {
				vnum = "0" + vid;
			} else if (vid.length() == 0) {
				vnum = "00";
			} else {
				vnum = vid.substring(0,2);
			}
		}
		
		if (propid != null) {
			prop = ID2SPSSID(propid);
			suid = prop + vnum;
		}
		
		return suid;
	}

	/**
	 * Pads to five digits with zeros; longer IDs print all their digits.
	 */
	protected String ID2SPSSID(int propid) {
		return formatInteger(propid,5);
	}

	/**
	 * True only for one or more ASCII digits; signs, points and the empty string fail.
	 */
	protected boolean isInteger(String string) { return string.matches("\\d+");}
	
	// Drops a trailing .0 from the value's string form
	protected String formatNumber(Object obj) {
		return formatNumber(obj, "");
	}
	
	/**
	 * A null object gives the default's text. Otherwise a string form ending in ".0" loses it, so
	 * Double 3.0 gives "3", while 2.5 and Integer 12 come back unchanged. Values are not quoted,
	 * which suits numeric columns such as prop_id.
	 */
	protected String formatNumber(Object obj, Object def) {
		String str = null;
		
		if (obj != null) {
			str = obj.toString();
			int len = str.length();
			if (str.endsWith(".0")) {
				str = str.substring(0, len-2);
			} else {
				return obj.toString();
			}
		} else {
			return def.toString();
		}
		return str;
	}
	
	protected String formatChar(String chars) {
		if(chars != null && chars.length() > 0) {
			char firstChar = chars.charAt(0);
			return ("'" + firstChar + "'");
		} else {
			return ("");
		}
	}

	/**
	 * A null string yields the default's text unquoted; anything else is fully formatted and
	 * quoted.
	 */
	protected String formatString(String string, Object def) {
		return (string != null ? formatString(string) : def.toString());
	}

	/**
	 * Turns free text into one SQL string literal: whitespace runs, newlines included, shrink to
	 * one space, a space goes after each comma, every "!" is deleted, the ends are trimmed, and
	 * sqlString quotes the result. "a,b!" plus a newline and "  c" becomes "a, b c" in quotes.
	 * Null gives the plain "" that put discards, and an empty string gives the empty literal.
	 */
	protected String formatString(String string) {
		String outstring = "";
		String newString = "";
		if (string != null) {
			if (string.length()>0) {
				String temp = new String(string.replaceAll("\n"," "));
				temp = temp.replaceAll("\\s+", " ");

				//Add space after commas if there isn't one there already
				char[] tempChars = temp.toCharArray();
				StringBuffer tempBuffer = new StringBuffer(0);
				for(int i=0; i<temp.length(); i++) {
					char currentChar = tempChars[i];
					tempBuffer.append(currentChar);
					if(i+1 < temp.length()) {
						char nextChar = tempChars[i+1];
						if(currentChar == ',' && nextChar != ' ') {
							tempBuffer.append(' ');
						}
					}
				}
				temp = new String(tempBuffer.toString());
				newString = new String(temp.replaceAll("!",""));
				newString = newString.trim(); // remove leading and trailing spaces
			}
			outstring = sqlString(newString);
		}
		return (outstring);
	}

	/**
	 * Wraps text in double quotes, turns parentheses into braces and doubles inner double quotes,
	 * so ring (inner) "x" becomes "ring {inner} ""x""" in quotes. Null gives the plain "".
	 * Whitespace and "!" are left alone, and the abstract and description records call it
	 * directly, so their line breaks survive.
	 */
	protected String sqlString(String instring) {
		String outstring = "";
		String temp = "";

		if(instring != null) {
			if(instring.length() > 0) {
				temp = new String(instring.replace('(', '{'));
				temp = new String(temp.replace(')', '}'));
				temp = new String(temp.replaceAll("\"","\"\""));
			}

			outstring = '\"' + temp + '\"';
		} else {
			outstring = "";
		}

		return(outstring);
	}

	protected String formatExposureNumber(ExposureSpecification exp) {
		return formatExposureNumber(exp, "");
	}
	
	/**
	 * Parses the exposure number as an int and pads it to three digits, so "5" becomes 005,
	 * unquoted. The number must be decimal integer text, or parseInt throws NumberFormatException.
	 */
	protected String formatExposureNumber(ExposureSpecification exp, String def) {
		String exp_number = def;
		if (exp!=null && exp.getNumber()!=null) {
			int exp_no = Integer.parseInt(exp.getNumber());
			exp_number = formatInteger(exp_no, 3);
		}
		return exp_number;
	}
	
	protected String formatLineNumber(ExposureSpecification exp) {
		return formatLineNumber(exp, "");
	}

	/**
	 * Joins the visit number and the padded exposure number: visit "02" with exposure "5" gives
	 * "02.005", which callers then quote with formatString.
	 */
	protected String formatLineNumber(ExposureSpecification exp, String def) {
		String line_number = def;
		if (exp!=null && exp.getVisitNumber()!=null && exp.getNumber()!=null) {
			line_number = exp.getVisitNumber()+ "." + formatExposureNumber(exp, null);
		}
		return line_number;
	}

	/**
	 * Pads to size digits with US symbols: (7, 3) gives "007", (1234, 3) gives "1234", (-5, 3)
	 * gives "-005"; a size of zero or less gives "".
	 */
	protected String formatInteger(int value, int size) {
		String value_string = "";
		String format_string = "";
		if (size > 0) {
			for (int i = 0; i < size; ++i) {
				format_string += "0";
			}
			DecimalFormat formatter = new DecimalFormat(format_string, DecimalFormatSymbols.getInstance(Locale.US));
			formatter.setMaximumFractionDigits(0);
			value_string = formatter.format(value);
		}
		return (value_string);
	}
	
	protected String formatInteger(double value) {
		// Math.rint rounds halves to even, so 2.5 gives "2" and 3.5 gives "4"; values beyond the
		// int range are clamped by the cast.
		return Integer.toString((int)Math.rint(value));
	}
	
	protected String formatReal(double value, int size) {
		// Forces exactly size decimals: (12.5, 6) gives "12.500000".
		return formatReal(value, size, -1);
	}

	/**
	 * Uses between min_decimal_places and size decimals. When min_decimal_places is not positive,
	 * exactly size decimals are forced. If the minimum exceeds size, DecimalFormat raises the
	 * maximum to it. Example: (0.5, 0, 2) gives "0.50" and (0.0, 6) gives "0.000000". The decimal
	 * separator is a point in every locale.
	 */
	protected String formatReal(double value, int size, int min_decimal_places) {
		String value_string = "";
		String format_string = "0.";
		if (size >= 0) {
			for (int i = 0; i < size; ++i) {
				format_string += "#";
			}
			// Example: (2451545.0, 20, 1) gives "2451545.0", and (0.123456789, 6, 1) rounds to
			// "0.123457". A negative size gives "".
			DecimalFormat formatter = new DecimalFormat(format_string, DecimalFormatSymbols.getInstance(Locale.US));
			if (min_decimal_places>0)
				formatter.setMinimumFractionDigits(min_decimal_places);
			else
				formatter.setMinimumFractionDigits(size);
			value_string = formatter.format(value);
		}
		return (value_string);
	}

	protected String formatScientificOrRealOrInteger(double value, double threshold) {
		// Values under the threshold, negatives included, go to scientific form: with 1e-4, 5e-5
		// gives "5.000000000000000e-05" and 0.002 gives "0.002".
		return (value < threshold) ? formatScientific(value) : formatRealOrInteger(value, 20, 1);
	}
	
	protected String formatRealOrInteger(double value) {
		return formatRealOrInteger(value, 20, 1);
	}
	
	/**
	 * Formats a real, dropping a trailing ".0" so whole numbers appear as integers.
	 */
	protected String formatRealOrInteger(double value, int size, int min_decimal_places) {
		// Example: 3.0 formats to "3.0" and returns "3"; 3.25 returns "3.25" unchanged.
		String value_string = formatReal(value, size, min_decimal_places);
		String int_string = "";
		
		if (value_string.endsWith(".0")) {
			int len = value_string.length();
			if (len > 2) {
				int_string = value_string.substring(0, len-2);
			}
		} else return value_string;
		
		return int_string;
	}
	
	protected String formatScientificCheck0(double value) {
		// An exact zero is written as "0.0" instead of a fifteen-decimal mantissa.
		return (value == 0.0) ? "0.0" : formatScientific(value);
	}

	protected String formatScientific(double value) {
		return formatScientific(value, 15);
	}
	
	protected String formatScientific(double value, int min_decimal_places) {
		// One integer digit and, by default, fifteen decimals, with a lowercase exponent of at
		// least two digits that carries a sign: 12345.678 gives "1.234567800000000e+04" and 0.0
		// gives "0.000000000000000e+00".
		DecimalFormat formatter = new DecimalFormat("0.###############E00", DecimalFormatSymbols.getInstance(Locale.US));
		formatter.setMinimumFractionDigits(min_decimal_places);
		String value_string = formatter.format(value).replaceAll("E","e");
		if (value_string.indexOf("e-")<0)
			value_string = value_string.replaceAll("e","e+"); // add the + symbol to non-negative exponents
		return (value_string);
	}
	
	/**
	 * Numeric text is normalised through Double. Example: "500" gives "500" and "1e3" gives
	 * "1000". Non-numeric text, NaN and infinities give "", which put() drops. Null returns null.
	 */
	protected String formatStringAsNumber(String instring) {
		if (instring == null) return null;
		String temp = "";
		try {
			double value = Double.parseDouble(instring);
			temp = Double.isNaN(value) || Double.isInfinite(value) ? temp : Double.toString(value);
		} catch (NumberFormatException what) {
		}
		return formatNumber(temp);
	}
	
	protected double doubleValue(Double dob) {
		// Unboxes the value; a null argument throws NullPointerException, so callers test for null
		// first.
		return (double)dob;
	}

    /**
     * Database table
     */
    private static enum AssistDatabaseTable
    {
        /**
         * Table names are these constants in lower case, and their order is the order of the
         * DELETE statements.
         */
        ABSTRACT, APT_DIAGNOSTICS, CIRC_FIXED_TARGETS, COVERPAGE, DESCRIPTION_TEXT, EXP_OPPARM,
        EXPOSURE, EXPOSURE_COMMENT, EXPOSURE_SPECIAL_REQS, FIXED_TARGETS, GENERIC_TARGETS,
        LINK_SET, MOVING_TARGETS, PARALLEL_PROPOSAL, PATTERN_DATA, QUAD_FIXED_TARGETS,
        SUB_EXPOSURE, TAR_FIXEDPOS_J2000, TARGET_FLUX, TARGETS, VISIT_COMMENT, VISIT_SPECIAL_REQS;

        public String getTableName()
        {
            // LINK_SET gives "link_set", for example.
            return name().toLowerCase();
        }
    }

    /**
     * Record in an ASSIST table
     */
    protected static interface AssistRecord
    {
        /**
         * Returns a column's formatted SQL value; AbstractAssistRecord returns "" for an absent
         * column.
         */
        String get(String field);

        AssistDatabaseTable getTable();
    }

    protected abstract class AbstractAssistRecord implements AssistRecord
    {
        /**
         * Insertion-ordered, so the column list and the VALUES list line up and columns keep the
         * order in which the no-argument constructor first put them; putting a key again replaces
         * its value but keeps its place.
         */
        protected LinkedHashMap<String, String> fieldMap = new LinkedHashMap<String, String>();

        public boolean isValid()
        {
            // A record with no columns produces no INSERT text, so callers that can build empty
            // records check this first.
            return (fieldMap.size() > 0);
        }

        public void put(String field, String value)
        {
            // Null or empty names and values are ignored, so an absent optional value leaves the
            // default from the no-argument constructor in place; the empty SQL literal, being two
            // quote characters, is kept.
            if (field != null && field.length() > 0 && value != null && value.length() > 0) {
                fieldMap.put(field, value);
            }
        }

        public String get(String field)
        {
            String get = "";
            if (field != null && fieldMap.containsKey(field)) {
                get = fieldMap.get(field);
            }
            return get;
        }

        /**
         * Drops the column, so the INSERT leaves it out entirely.
         */
        public void remove(String field)
        {
            if (field != null && fieldMap.containsKey(field)) {
                fieldMap.remove(field);
            }
        }

        /**
         * Renders the fields as a parenthesised definition form: an exposure_comment record opens
         * with "(define-exposure-comment", then has one "   :column value" line per field, and
         * closes with ")". An empty record gives "".
         */
        public String toAdfString()
        {
            String adfString = "";
            if (fieldMap.size() > 0) {
                adfString += "(define-" + getTable().getTableName().replace('_', '-') + "\n";
                for(Iterator iter = fieldMap.keySet().iterator(); iter.hasNext() ; ) {
                    String field = (String) iter.next();
                    String value = fieldMap.get(field);
                    adfString += "   :" + field + " " + value;
                    if(iter.hasNext()) {
                        adfString += "\n";
                    } else {
                        adfString += ")\n\n";
                    }
                }

            }
            return adfString;
        }

        /**
         * Builds one INSERT from the ordered map, such as INSERT INTO exposure (prop_id,
         * visit_id), a newline, VALUES (1234, "01") and a final newline. Values go in verbatim, so
         * each must already be a SQL literal; an empty map gives "".
         */
        public String toSqlString()
        {
            String sqlString = "";
            if (fieldMap.size() > 0) {
                sqlString += "INSERT INTO "+ getTable().getTableName()+ " (";
                for (Iterator iter = fieldMap.keySet().iterator(); iter.hasNext();) {
                    String field = (String) iter.next();
                    sqlString += field;
                    if (iter.hasNext()) {
                        sqlString += ", ";
                    } else {
                        sqlString += ")";
                    }
                }

                sqlString += "\nVALUES (";
                for (Iterator iter = fieldMap.keySet().iterator(); iter.hasNext();) {
                    String field = (String) iter.next();
                    String value = fieldMap.get(field);
                    sqlString += value;
                    if (iter.hasNext()) {
                        sqlString += ", ";
                    } else {
                        sqlString += ")";
                    }
                }
                sqlString += "\n";
            }
            return sqlString;
        }
    }

    protected class LinkSetMemberRecord extends AbstractAssistRecord
    {
        public LinkSetMemberRecord()
        {
            super();
            put("link_set_id", "-1");
            put("prop_id", "-1");
            put("visit", "-1");
        }

        /**
         * Built from the arguments alone, without the placeholder defaults, with prop_id taken
         * from getProposalID as returned, whereas the other records use
         * formatNumber(getPhase2ID()).
         */
        public LinkSetMemberRecord(VisitLinkSet linkSet, VisitSpecification visit,
                HSTProposalSpecification hstproposal)
        {
            super();
            put("link_set_id", formatString(linkSet.getUniqueID()));
            put("prop_id", hstproposal.getProposalID());
            put("visit_id", formatString(visit.getNumber()));
        }

        @Override
        public AssistDatabaseTable getTable()
        {
            return AssistDatabaseTable.LINK_SET;
        }
    }

    protected class AbstractRecord extends AbstractAssistRecord
    {
        public AbstractRecord()
        {
            super();
            put("prop_id", "-1");
            put("abstract", EMPTY_STRING);
        }

        /**
         * The abstract goes through sqlString only, so its line breaks and "!" characters are
         * kept; a missing abstract leaves the empty literal.
         */
        public AbstractRecord(HSTProposalSpecification proposal)
        {
            this();
            put("prop_id", formatNumber(proposal.getPhase2ID()));
            if (proposal.getProposalInformation() != null) {
                put("abstract", sqlString(proposal.getProposalInformation().getAbstract()));
            }
        }

        @Override
        public AssistDatabaseTable getTable()
        {
            return AssistDatabaseTable.ABSTRACT;
        }
    }

    protected class CoverpageRecord extends AbstractAssistRecord
    {
        public CoverpageRecord()
        {
            super();
            put("prop_id", "-1");
            put("title", EMPTY_STRING);
            put("type", EMPTY_STRING);
        }

        /**
         * A pure-parallel proposal gets "/PAR" after its type, so type X is stored as "X/PAR";
         * without a type the empty literal stays.
         */
        public CoverpageRecord(HSTProposalSpecification proposal)
        {
            this();
            put("prop_id", formatNumber(proposal.getPhase2ID()));
            if (proposal.getProposalInformation() != null && proposal.getProposalInformation().getTitle() != null) {
                put("title", formatString(proposal.getProposalInformation().getTitle()));
            }
            if (proposal.getProposalType() != null) {
                String type = proposal.getProposalType();
                if (proposal.getProposalInformation() != null
                        && proposal.getProposalInformation().getPureParallelProposal() != null
                        && proposal.getProposalInformation().getPureParallelProposal().booleanValue())
                {
                    type += "/PAR";
                }
                put("type", formatString(type));
            }
        }

        @Override
        public AssistDatabaseTable getTable()
        {
            return AssistDatabaseTable.COVERPAGE;
        }
    }

    protected class DescriptionTextRecord extends AbstractAssistRecord
    {
        public DescriptionTextRecord()
        {
            super();
            put("prop_id", "-1");
            put("observations_description", EMPTY_STRING);
            put("calibration_justification", EMPTY_STRING);
            put("additional_comments", EMPTY_STRING);
        }

        /**
         * Each of the three answers is written only when non-empty, through sqlString so its
         * formatting survives.
         */
        public DescriptionTextRecord(HSTProposalSpecification proposal)
        {
            this();
            put("prop_id", formatNumber(proposal.getPhase2ID()));
            if (proposal.getProposalInformation() != null) {
                if (proposal.getProposalInformation().getQuestions()!=null
                        && proposal.getProposalInformation().getQuestions().getPhase2ProposalQuestions()!=null) {
                	Phase2ProposalQuestions questions = proposal.getProposalInformation().getQuestions().getPhase2ProposalQuestions();
                	if (questions.getObservingDescription()!=null && !questions.getObservingDescription().isEmpty()) {
                        put("observations_description", sqlString(proposal.getProposalInformation().getQuestions().getPhase2ProposalQuestions().getObservingDescription()));
                	}
                	if (questions.getCalibrationJustification()!=null && !questions.getCalibrationJustification().isEmpty()) {
                		put("calibration_justification", sqlString(proposal.getProposalInformation().getQuestions().getPhase2ProposalQuestions().getCalibrationJustification()));
                	}
                	if (questions.getAdditionalComments()!=null && !questions.getAdditionalComments().isEmpty()) {
                		put("additional_comments", sqlString(proposal.getProposalInformation().getQuestions().getPhase2ProposalQuestions().getAdditionalComments()));
                	}
                }
            }
        }

        @Override
        public AssistDatabaseTable getTable()
        {
            return AssistDatabaseTable.DESCRIPTION_TEXT;
        }
    }

    protected class ParallelProposalRecord extends AbstractAssistRecord
    {
        public ParallelProposalRecord()
        {
            super();
        }

        public ParallelProposalRecord(ProposalSpecification proposal)
        {
            this();
        }

        @Override
        public AssistDatabaseTable getTable()
        {
            return AssistDatabaseTable.PARALLEL_PROPOSAL;
        }
    }

    protected class ExpOpparmRecord extends AbstractAssistRecord
    {
        public ExpOpparmRecord()
        {
            super();
            put("prop_id", "-1");
            put("visit_id", "-1");
            put("exp_num", "-1");
            put("line_num", EMPTY_STRING);
            put("opparm", EMPTY_STRING);
            put("value", EMPTY_STRING);
        }

        public ExpOpparmRecord(ExposureSpecification exp, HSTProposalSpecification proposal, InstrumentParameter opParam)
        {
            this();
            put("prop_id", formatNumber(proposal.getPhase2ID()));
            put("visit_id", formatString(exp.getVisitNumber()));
            put("exp_num", formatExposureNumber(exp));
            // The line number is quoted while exp_num stays a bare padded number.
            put("line_num", formatString(formatLineNumber(exp)));
            put("opparm", formatString(opParam.getName()));
            put("value", formatString(opParam.getValue()));
        }

        @Override
        public AssistDatabaseTable getTable()
        {
            return AssistDatabaseTable.EXP_OPPARM;
        }
    }

    protected class ExposureRecord extends AbstractAssistRecord
    {
        public ExposureRecord()
        {
            super();
            put("prop_id", "-1");
            put("visit_id", "-1");
            put("label", EMPTY_STRING);
            put("exp_num", "-1");
            put("line_num", EMPTY_STRING);
            put("targ_name", EMPTY_STRING);
            put("intern_tar_type", EMPTY_STRING);
            put("extern_tar_type", formatString("F"));
            put("config", EMPTY_STRING);
            put("opmode", EMPTY_STRING);
            put("ap", EMPTY_STRING);
            put("sp", EMPTY_STRING);
            put("minwave", "-1");
            put("maxwave", "-1");
            put("nexp", "1");
            put("exp_time", "0");
            put("def_exptime", formatString("Y"));
            put("actual_total_exposure_time", "0");
            put("scan_id", "-1");
        }

        /**
         * Fills the exposure row over the defaults. Only one of exp_time and def_exptime survives:
         * an explicit time is written in seconds, so 300.0 becomes "300" and def_exptime is
         * removed; otherwise exp_time is removed and def_exptime "Y" stays.
         */
        public ExposureRecord(ExposureSpecification exp, HSTProposalSpecification proposal)
        {
            this();
            put("prop_id", formatNumber(proposal.getPhase2ID()));
            put("visit_id", formatString(exp.getVisitNumber()));
            put("label", formatString(exp.getLabel()));
            put("exp_num", formatExposureNumber(exp));
            put("line_num", formatString(formatLineNumber(exp)));
            put("targ_name", formatString(exp.getTargetName()));
            // A predefined target clears extern_tar_type and takes its intern code from the shared
            // map; a predefined name missing from the map leaves intern_tar_type as the empty
            // literal.
            if (exp.isPredefinedTarget()) {
                if (exp.getTargetName() != null && exp.getTargetName().length() > 0) {
                    put("extern_tar_type", EMPTY_STRING);
                    if (predefinedTargetType.containsKey(exp.getTargetName())) {
                        put("intern_tar_type", formatString(predefinedTargetType.get(exp.getTargetName())));
                    }
                }
            } else {
                put("intern_tar_type", EMPTY_STRING);
                // Other targets are looked up by name, and when none matches, extern_tar_type
                // keeps its default "F"; getTargets() must not be null.
                Target target = proposal.getTargets().getTargetByName(exp.getTargetName());
                if (target != null) {
                    put("extern_tar_type", formatString(getTargetType(target)));
                }
            }
            put("config", formatString(exp.getConfig()));
            put("opmode", formatString(exp.getOpmode()));
            if (exp.getAperture() != null) {
                put("ap", formatString(exp.getAperture()));
            }
            // The second spectral element, when present, is appended after a space.
            if (exp.getSpectralElement() != null && exp.getSpectralElement().length() > 0) {
                String sp = exp.getSpectralElement();
                if (exp.getSpectralElement2() != null && exp.getSpectralElement2().length() > 0) {
                    sp += " " + exp.getSpectralElement2();
                }
                put("sp", formatString(sp));
            }
            // Both bounds come from the single wavelength value; text that is not a number formats
            // to "", which leaves the -1 defaults.
            put("minwave", formatStringAsNumber(exp.getWavelength()));
            put("maxwave", formatStringAsNumber(exp.getWavelength()));
            // A null iteration count leaves the default of 1.
            put("nexp", formatNumber(exp.getNumberOfIterations()));
            if (exp.getExposureTime() != null && exp.getExposureTime().isSpecified()) {
                put("exp_time", formatRealOrInteger(exp.getExposureTime().getValueInUnits("Secs").doubleValue()));
                remove("def_exptime");
            } else {
                remove("exp_time");
            }
            put("actual_total_exposure_time", formatNumber(Double.valueOf(exp.getActualTotalExposureTimeInSeconds())));
        }

        @Override
        public AssistDatabaseTable getTable()
        {
            return AssistDatabaseTable.EXPOSURE;
        }
    }

    protected class ExposureCommentRecord extends AbstractAssistRecord
    {
        public ExposureCommentRecord()
        {
            super();
            put("prop_id", "-1");
            put("visit_id", "-1");
            put("exp_num", "-1");
            put("line_num", EMPTY_STRING);
            put("exp_comment", EMPTY_STRING);
        }

        public ExposureCommentRecord(ExposureSpecification exp, HSTProposalSpecification proposal)
        {
            this();
            put("prop_id", formatNumber(proposal.getPhase2ID()));
            put("visit_id", formatString(exp.getVisitNumber()));
            put("exp_num", formatExposureNumber(exp));
            put("line_num", formatString(formatLineNumber(exp)));
            if (exp.getComments() != null && exp.getComments().length() > 0) {
                put("exp_comment", formatString(exp.getComments()));
            }
        }

        @Override
        public boolean isValid()
        {
            // A comment made only of whitespace and "!" characters formats to the empty literal,
            // so it counts as no comment.
            return super.isValid() && !get("exp_comment").equalsIgnoreCase(EMPTY_STRING);
        }

        @Override
        public AssistDatabaseTable getTable()
        {
            return AssistDatabaseTable.EXPOSURE_COMMENT;
        }
    }

    protected class SubExposureRecord extends AbstractAssistRecord
    {
        public SubExposureRecord()
        {
            super();
            put("prop_id", "-1");
            put("visit_id", "-1");
            put("exp_num", "-1");
            put("primary_pattern_pos", "0");
            put("secondary_pattern_pos", "0");
            put("iteration_num", "0");
            put("cr_split_num", "0");
            put("orbit_num", "0");
            // The default duration is "0.000000"; a specified time replaces it with six forced
            // decimals, so 12.5 seconds becomes "12.500000".
            put("duration", formatReal(0.0, 6));
        }

        public SubExposureRecord(ExposureSpecification exp, ExposureCopy copy, HSTProposalSpecification proposal)
        {
            this();
            put("prop_id", formatNumber(proposal.getPhase2ID()));
            put("visit_id", formatString(exp.getVisitNumber()));
            put("exp_num", formatExposureNumber(exp));
            // Position, iteration, split and orbit numbers pass through formatNumber, so numbers
            // appear bare and a null leaves the default 0.
            put("primary_pattern_pos", formatNumber(copy.getPrimaryPatternPosition()));
            put("secondary_pattern_pos", formatNumber(copy.getSecondaryPatternPosition()));
            put("iteration_num", formatNumber(copy.getCopyNumber()));
            put("cr_split_num", formatNumber(copy.getSplitNumber()));
            put("orbit_num", formatNumber(copy.getOrbitNumber()));
            if (copy.getActualTime() != null && copy.getActualTime().isSpecified()) {
                put("duration", formatReal(copy.getActualTime().getValueInUnits("Secs").doubleValue(), 6));
            }
        }

        @Override
        public AssistDatabaseTable getTable()
        {
            return AssistDatabaseTable.SUB_EXPOSURE;
        }

    }

    protected class VisitCommentRecord extends AbstractAssistRecord
    {
        public VisitCommentRecord()
        {
            super();
            put("prop_id", "-1");
            put("visit_id", "-1");
            put("sunit_id", EMPTY_STRING);
            put("label", EMPTY_STRING);
            put("su_comment_flg", EMPTY_STRING);
            put("visit_comment", EMPTY_STRING);
        }

        /**
         * The on-hold comment wins and sets flag O; otherwise the ordinary comment sets flag V. A
         * visit with only a label keeps the empty literal for both flag and comment.
         */
        public VisitCommentRecord(VisitSpecification visit, HSTProposalSpecification proposal)
        {
            this();
            if (visit != null && proposal != null) {
                put("prop_id", formatNumber(proposal.getPhase2ID()));
                put("visit_id", formatString(visit.getNumber()));
                put("sunit_id", formatString(Visit2SU(proposal.getPhase2ID(), visit.getNumber())));
                put("label", formatString(visit.getLabel()));
                if (visit.getOnHoldComments() != null && visit.getOnHoldComments().length() > 0) {
                    put("su_comment_flg", formatString("O"));
                    put("visit_comment", formatString(visit.getOnHoldComments()));
                } else if (visit.getComments() != null && visit.getComments().length() > 0) {
                    put("su_comment_flg", formatString("V"));
                    put("visit_comment", formatString(visit.getComments()));
                }
            }
        }

        @Override
        public AssistDatabaseTable getTable()
        {
            return AssistDatabaseTable.VISIT_COMMENT;
        }
    }

    protected abstract class SpecialRequirementRecord extends AbstractAssistRecord
    {
        /**
         * The instanceof test works during super-construction because the object already has its
         * subclass type; exposure rows thus get exp_num and line_num placed before
         * special_requirement in the column order.
         */
        public SpecialRequirementRecord()
        {
            super();
            put("prop_id", "-1");
            put("visit_id", "-1");
            put("sunit_id", EMPTY_STRING);
            if (this instanceof ExposureSpecialRequirementRecord) {
                put("exp_num", "-1");
                put("line_num", EMPTY_STRING);
            }
            put("special_requirement", EMPTY_STRING);
            put("sr_id", EMPTY_STRING);
        }
    }

    public class ExposureSpecialRequirementRecord extends SpecialRequirementRecord
    {
        /**
         * Up to five arguments are stored by position as argument_1 to argument_5, and more throw
         * IllegalArgumentException. Empty ones are dropped by put, so a later argument keeps its
         * number even when an earlier one is missing.
         */
        public ExposureSpecialRequirementRecord(VisitSpecification visit, ExposureSpecification exp,
                HSTProposalSpecification proposal, String specialReq, String srid, String... arguments)
        {
            super();
            if (arguments.length > 5) {
                throw new IllegalArgumentException(
                        "Only 5 arguments are allowed in exposure_special_requirement");
            }
            put("prop_id", formatNumber(proposal.getPhase2ID()));
            put("visit_id", formatString(visit.getNumber()));
            put("exp_num", formatExposureNumber(exp));
            put("line_num", formatString(formatLineNumber(exp)));
            put("sunit_id", formatString(Visit2SU(proposal.getPhase2ID(), visit.getNumber())));
            put("special_requirement", specialReq);
            put("sr_id", srid);

            for (int i = 0; i < arguments.length; ++i)
            {
                put("argument_" + (i + 1), arguments[i]);
            }

        }

        @Override
        public AssistDatabaseTable getTable()
        {
            return AssistDatabaseTable.EXPOSURE_SPECIAL_REQS;
        }

    }
    
    public class VisitSpecialRequirementRecord extends SpecialRequirementRecord
    {
        /**
         * Same layout without exp_num and line_num and without an argument limit; the callers here
         * pass at most three. The visit passed in may be another member of a group, not the visit
         * holding the requirement.
         */
        public VisitSpecialRequirementRecord(VisitSpecification visit, HSTProposalSpecification proposal,
                String specialReq, String srid, String... arguments)
        {
            super();
            put("prop_id", formatNumber(proposal.getPhase2ID()));
            put("visit_id", formatString(visit.getNumber()));
            put("sunit_id", formatString(Visit2SU(proposal.getPhase2ID(), visit.getNumber())));
            put("special_requirement", specialReq);
            put("sr_id", srid);

            for (int i = 0; i < arguments.length; ++i)
            {
                put("argument_" + (i + 1), arguments[i]);
            }

        }

        @Override
        public AssistDatabaseTable getTable()
        {
            return AssistDatabaseTable.VISIT_SPECIAL_REQS;
        }
        
    }

    protected class TargetRecord extends AbstractAssistRecord
    {
        public TargetRecord()
        {
            super();
            put("prop_id", "-1");
            put("targ_name", EMPTY_STRING);
            put("targ_type", EMPTY_STRING);
            put("targ_num", "0");
            put("target_descript", EMPTY_STRING);
            put("alias1", EMPTY_STRING);
            put("alias2", EMPTY_STRING);
            put("comment", EMPTY_STRING);
            put("coordinate_source", EMPTY_STRING);
            put("other_fluxes", EMPTY_STRING);
        }

        /**
         * targ_type follows the same class order as getTargetType. A solar-system target's
         * description is its keyword, then "; " and its text description; other targets give their
         * category followed by each description item after a ";" with no space, so category C with
         * items a and b becomes "C;a;b", and a null category gives nothing.
         */
        public TargetRecord(Target target, HSTProposalSpecification proposal)
        {
            this();
            put("prop_id", formatNumber(proposal.getPhase2ID()));
            put("targ_name", formatString(target.getName()));
            if (target instanceof FixedTarget) {
                put("targ_type", formatString("F"));
            } else if (target instanceof SolarSystemTarget) {
                put("targ_type", formatString("S"));
            } else if (target instanceof GenericTarget) {
                put("targ_type", formatString("G"));
            }
            // The number goes through the double overload of formatInteger and is written
            // unquoted; a null number leaves "0".
            if (target instanceof NumberedTarget) {
            	Integer number = ((NumberedTarget) target).getNumber();
                if (number != null) {
                	put("targ_num", formatInteger(number));
                }
            }
            String targ_descript = null;
            if (target instanceof SolarSystemTarget) {
                SolarSystemTarget ss_target = (SolarSystemTarget) target;
                if (ss_target.getKeyword() != null) {
                    targ_descript = ss_target.getKeyword();
                    if (ss_target.getSSTextDescription() != null) {
                        targ_descript += "; " + ss_target.getSSTextDescription();
                    }
                }
            } else {
                targ_descript = target.getCategory();
                if (targ_descript != null) {
                    List desc = target.getDescription();
                    if (desc != null) {
                        for (Iterator iter = desc.iterator(); iter.hasNext();) {
                            targ_descript += ";" + iter.next();
                        }
                    }
                }
            }
            put("target_descript", formatString(targ_descript));
            put("comment", formatString(target.getComment()));
            if (target instanceof FixedTarget) {
                // Only the first two comma-separated alternate names are kept, trimmed, skipping
                // blanks and the word null: "A, B, C" stores A and B and drops C.
                String rawAlias = ((FixedTarget) target).getAlternateNames();
                if (rawAlias != null && rawAlias.trim().length() > 0) {
                    String aliasArray[] = rawAlias.split(",");
                    if (aliasArray.length > 0 && aliasArray[0].trim().length() > 0
                            && !aliasArray[0].trim().equalsIgnoreCase("null")) {
                        put("alias1", formatString(aliasArray[0].trim()));
                    }
                    if (aliasArray.length > 1 && aliasArray[1].trim().length() > 0
                            && !aliasArray[1].trim().equalsIgnoreCase("null")) {
                        put("alias2", formatString(aliasArray[1].trim()));
                    }
                }

            }

            // The flux information must be a non-null HstFluxInformation.
            put("other_fluxes", formatString(((HstFluxInformation) target.getFluxInformation()).getFluxes()));
        }

        @Override
        public AssistDatabaseTable getTable()
        {
            return AssistDatabaseTable.TARGETS;
        }
    }

    protected class FixedTargetRecord extends AbstractAssistRecord
    {
        /**
         * The default equinox is Get_Equinox_In_JD(2000.0, "J"), rendered "2451545.0".
         */
        public FixedTargetRecord()
        {
            super();
            put("prop_id", "-1");
            put("targ_name", EMPTY_STRING);
            put("area_type", EMPTY_STRING);
            put("pos_type", formatString("P"));
            put("pos_ref", formatString("A"));
            put("mu_ra", "0.0");
            put("mu_dec", "0.0");
            put("ra", "0.0");
            put("ra_unc", "0.0");
            put("ra_off", "-1");
            put("ra_off_unc", "-1");
            put("dec", "0.0");
            put("dec_unc", "0.0");
            put("dec_off", "-1");
            put("dec_off_unc", "-1");
            put("comp_ra", "0.0");
            put("comp_dec", "0.0");
            put("equinox", formatReal(Get_Equinox_In_JD(2000.0, "J"), 20, 1));
            put("epoch", "0.0");
            put("redshift", "-1");
            put("radvel", "-1");
            put("parallax", "0.0");
            put("parent_offset", EMPTY_STRING);
            put("plate_id", EMPTY_STRING);
            put("reference_frame", EMPTY_STRING);
            put("other_source", EMPTY_STRING);
        }

        /**
         * Coordinates are filled only when the position has them: from the parent target for
         * offset positions and from the target itself otherwise. A non-standard reference frame
         * also stores its name in other_source.
         */
        public FixedTargetRecord(FixedTarget target, HSTProposalSpecification proposal)
        {
            this();
            put("prop_id", formatNumber(proposal.getPhase2ID()));
            put("targ_name", formatString(target.getName()));
            TargetPosition pos = target.getPosition();
            if (pos != null && pos.getCoordinates() != null) {
                if (pos instanceof OffsetPosition) {
                    loadOffsetTargetValues(target, proposal);
                } else {
                    loadFixedTargetValues(target, proposal);
                }
            }
            if (target.useReferenceFrame() && target.isOtherReferenceFrame()
                    && target.getReferenceFrame() != null)
            {
                put("other_source", formatString(target.getReferenceFrame()));
            }
        }

        protected void loadFixedTargetValues(FixedTarget target, ProposalSpecification proposal)
        {
            TargetPosition pos = target.getPosition();
            if ((pos != null) && (pos.getCoordinates() != null)) {
                // Region positions set pos_type A and area_type Q for rectangular or C for
                // circular regions.
                if (pos instanceof RegionPosition) {
                    put("pos_type", formatString("A"));
                    RegionPosition rpos = (RegionPosition) pos;
                    if (rpos.getRegionType().equalsIgnoreCase("Rectangular")) {
                        put("area_type", formatString("Q"));
                    } else if (rpos.getRegionType().equalsIgnoreCase("Circular")) {
                        put("area_type", formatString("C"));
                    }
                }
                double cosdec = Math.abs(Math.cos(pos.getCoordinates().dec().inRadians()));
                double ramu = 0.0;
                if (target.getRAPM() != null) {
                    ramu = doubleValue(target.getRAPM());
                }
                double decmu = 0.0;
                if (target.getDecPM() != null) {
                    decmu = doubleValue(target.getDecPM());
                }
                // Treating the RA rate as seconds of time, the factor 15 turns it into arcseconds,
                // cos(dec) scales it to motion on the sky, and dividing by 3600 gives degrees:
                // 0.01 at declination 60° gives 0.01 × 15 × 0.5 / 3600, written
                // "2.083333333333333e-05".
                double ra_mu = (ramu * 15 * cosdec) / 3600.0;
                double dec_mu = decmu / 3600.0;

                put("mu_ra", formatScientificCheck0(ra_mu));
                put("mu_dec", formatScientificCheck0(dec_mu));
                if (pos.getCoordinates() != null) {
                    put("ra", formatReal(pos.getCoordinates().ra().inDegrees(),20, 1));
                    put("dec", formatReal(pos.getCoordinates().dec().inDegrees(), 20, 1));
                }
                // Uncertainties are skipped for circular regions, matched against the quoted C
                // literal.
                if (!get("area_type").equalsIgnoreCase(formatString("C"))) {
                    double ra_unc = Double.NaN;
                    if (target.getRaUncertaintyDegrees() != null) {
                        double raUncertainty = doubleValue(target.getRaUncertaintyDegrees());
                        // The RA uncertainty is scaled by |cos dec|; when the target has no
                        // coordinates the product is NaN and ra_unc keeps its default.
                        ra_unc = (raUncertainty * Math.abs(Math.cos(target.getCoordinates() == null ? Double.NaN
                                : target.getCoordinates().dec().inRadians())));
                    }
                    if (!Double.isNaN(ra_unc)) {
                        // Below 1e-4 the uncertainty is written in scientific form, otherwise as a
                        // plain number.
                        put("ra_unc", formatScientificOrRealOrInteger(ra_unc, 1e-4));
                    }
                    if (target.getDecUncertaintyDegrees() != null) {
                        double decUncertainty = doubleValue(target.getDecUncertaintyDegrees());
                        put("dec_unc", formatScientificOrRealOrInteger(decUncertainty, 1e-4));
                    }
                }

                // The computed position copies the ra and dec strings just stored.
                put("comp_ra", get("ra"));
                put("comp_dec", get("dec"));
                // Overwrites the default with the same Julian Date, now with up to six decimals.
                put("equinox", formatReal(Get_Equinox_In_JD(2000.0, "J"), 6, 1));
                if (target.getEpoch() != null) {
                    double epoch = doubleValue(target.getEpoch());
                    // An epoch of 2015.5 is stored as "2457206.375", for example.
                    double epochN = Get_Epoch_In_JD(epoch);
                    put("epoch", formatReal(epochN, 6, 1));
                }
                // Radial velocity takes priority and redshift is written only without one, so at
                // most one of the two columns leaves its -1 default.
                if (target.getRadialVelocity() != null) {
                    double radialVelocity = doubleValue(target.getRadialVelocity());
                    put("radvel", formatReal(radialVelocity, 6, 1));
                } else if (target.getRedshift() != null) {
                    double redshift = doubleValue(target.getRedshift());
                    put("redshift", formatReal(redshift, 6, 1));
                }
                if (target.getParallax() != null) {
                    double parallax = doubleValue(target.getParallax());
                    put("parallax", formatReal(parallax, 6, 1));
                }
            }
            put("plate_id", formatString(target.getPlateId()));
            // With a reference frame in use, OTHER_SOURCE marks a non-standard frame whose name
            // the constructor puts in other_source; otherwise the frame name goes here.
            if (target.useReferenceFrame()) {
                if (target.isOtherReferenceFrame()) {
                    put("reference_frame", formatString("OTHER_SOURCE"));
                } else {
                    put("reference_frame", formatString(target.getReferenceFrame()));
                }
            }
        }

        /**
         * Fills an offset target's row mostly from its parent: proper motion, position,
         * uncertainties, epoch and parallax come from the parent, while radial velocity or
         * redshift come from the target itself. Offsets and the computed position come from the
         * OffsetPosition fields, written unquoted through String.valueOf, and pos_ref R marks the
         * row as relative. Without a parent position, only plate and frame columns are set.
         */
        protected void loadOffsetTargetValues(FixedTarget target, ProposalSpecification proposal)
        {
            TargetPosition pos = target.getPosition();
            OffsetPosition offpos_obj = (OffsetPosition) pos;

            if ((pos != null) && (pos.getCoordinates() != null)) {
                FixedTarget parent_target = offpos_obj.getTarget();
                if (parent_target != null && parent_target.getPosition() != null) {
                    TargetPosition parent_pos = parent_target.getPosition();
                    put("pos_ref", formatString("R"));
                    double cosdec = Math.abs(Math.cos(parent_pos.getCoordinates().dec().inRadians()));
                    double ramu = 0.0;
                    if (parent_target.getRAPM() != null)
                        ramu = doubleValue(parent_target.getRAPM());
                    double decmu = 0.0;
                    if (parent_target.getDecPM() != null)
                        decmu = doubleValue(parent_target.getDecPM());
                    double ra_mu = (ramu * 15 * cosdec) / 3600.0;
                    double dec_mu = decmu / 3600.0;
                    put("mu_ra", formatScientificCheck0(ra_mu));
                    put("mu_dec", formatScientificCheck0(dec_mu));
                    if (parent_pos.getCoordinates() != null) {
                        put("ra", formatReal(parent_pos.getCoordinates().ra().inDegrees(), 20, 1));
                        put("dec", formatReal(parent_pos.getCoordinates().dec().inDegrees(), 20, 1));
                    }
                    if (!get("area_type").equalsIgnoreCase("C")) {
                        double ra_unc = Double.NaN;
                        if (parent_target.getRaUncertaintyDegrees() != null) {
                            double raUncertainty = doubleValue(parent_target.getRaUncertaintyDegrees());
                            ra_unc = (raUncertainty * Math.abs(Math.cos(parent_target.getCoordinates() == null ? Double.NaN
                                    : parent_target.getCoordinates().dec().inRadians())));
                        }
                        if (!Double.isNaN(ra_unc)) {
                            put("ra_unc", formatScientificOrRealOrInteger(ra_unc, 1E-4));
                        }
                        if (parent_target.getDecUncertaintyDegrees() != null) {
                            double decUncertainty = doubleValue(parent_target.getDecUncertaintyDegrees());
                            put("dec_unc", formatScientificOrRealOrInteger(decUncertainty, 1E-4));
                        }
                    }

                    put("ra_off", String.valueOf(offpos_obj.out_ra_off));
                    put("ra_off_unc", String.valueOf(offpos_obj.unc1));
                    put("dec_off", String.valueOf(offpos_obj.dec_off));
                    put("dec_off_unc", String.valueOf(offpos_obj.unc2));
                    put("comp_ra", String.valueOf(offpos_obj.RA));
                    put("comp_dec", String.valueOf(offpos_obj.DEC));
                    if (parent_pos.getCoordinates() != null)
                        put("equinox",
                                formatReal(Get_Equinox_In_JD(2000.0, "J"), 20, 1));
                    if (parent_target.getEpoch() != null) {
                        double epoch = doubleValue(parent_target.getEpoch());
                        double epochN = Get_Epoch_In_JD(epoch);
                        put("epoch", formatReal(epochN, 6, 1));
                    }
                    if (target.getRadialVelocity() != null) {
                        double radialVelocity = doubleValue(target.getRadialVelocity());
                        put("radvel", formatReal(radialVelocity, 6, 1));
                    } else if (target.getRedshift() != null) {
                        double redshift = doubleValue(target.getRedshift());
                        put("redshift", formatReal(redshift, 6, 1));
                    }
                    if (parent_target.getParallax() != null) {
                        double parallax = doubleValue(parent_target.getParallax());
                        put("parallax", formatReal(parallax, 6, 1));
                    }
                    if (parent_target.getName() != null) {
                        put("parent_offset", formatString(parent_target.getName()));
                    }
                }
                put("plate_id", formatString(target.getPlateId()));
                if (target.useReferenceFrame()) {
                    if (target.isOtherReferenceFrame()) {
                        put("reference_frame", formatString("OTHER_SOURCE"));
                    } else {
                        put("reference_frame", formatString(target.getReferenceFrame()));
                    }
                }
            }
        }

        @Override
        public AssistDatabaseTable getTable()
        {
            return AssistDatabaseTable.FIXED_TARGETS;
        }

    }

    protected class J2000Record extends AbstractAssistRecord
    {
        /**
         * Default proper motions are "0.0", and default computed coordinates are
         * "0.000000000000000e+00".
         */
        public J2000Record()
        {
            super();
            put("prop_id", "-1");
            put("targ_name", EMPTY_STRING);
            put("mu_ra", "0.0");
            put("mu_dec", "0.0");
            put("comp_ra", formatScientific(0.0));
            put("comp_dec", formatScientific(0.0));
        }

        /**
         * Proper motions are divided by 3600 and written in scientific form unless zero, and the
         * coordinates in scientific form; without a position or J2000 position the defaults stay.
         */
        public J2000Record(FixedTarget target, HSTProposalSpecification proposal)
        {
            this();
            put("prop_id", formatNumber(proposal.getPhase2ID()));
            put("targ_name", formatString(target.getName()));
            if (target.getPosition() != null) {
                J2000Position j2000Pos = target.getPosition().getJ2000Position();
                if (j2000Pos != null) {
                    put("mu_ra", formatScientificCheck0(j2000Pos.RA_PM_J2000 / 3600.0));
                    put("mu_dec", formatScientificCheck0(j2000Pos.DEC_PM_J2000 / 3600.0));
                    put("comp_ra", formatScientific(j2000Pos.RA_J2000));
                    put("comp_dec", formatScientific(j2000Pos.DEC_J2000));
                }
            }

        }

        @Override
        public AssistDatabaseTable getTable()
        {
            return AssistDatabaseTable.TAR_FIXEDPOS_J2000;
        }
    }

    protected class CircFixedTargetRecord extends AbstractAssistRecord
    {
        public CircFixedTargetRecord()
        {
            super();
            put("prop_id", "-1");
            put("targ_name", EMPTY_STRING);
            put("radius", "0.0");
        }

        /**
         * The radius is converted to degrees with up to twenty decimals, so 30 arcsec gives about
         * 0.0083333; unknown units give "0.0".
         */
        public CircFixedTargetRecord(FixedTarget target, HSTProposalSpecification proposal)
        {
            this();
            put("prop_id", formatNumber(proposal.getPhase2ID()));
            put("targ_name", formatString(target.getName()));
            if ((target.getPosition()!=null) && (target.getPosition() instanceof RegionPosition)) {
                RegionPosition rpos = (RegionPosition) target.getPosition();
                if (rpos.getRadius() != null) {
                    double radius = toDegrees(Angles.getAngle(rpos.getRadius()).doubleValue(),
                            Angles.getHstUnitsString(rpos.getRadius()));
                    put("radius", formatReal(radius, 20, 1));
                }
            }

        }

        @Override
        public AssistDatabaseTable getTable()
        {
            return AssistDatabaseTable.CIRC_FIXED_TARGETS;
        }
    }

    protected class QuadFixedTargetRecord extends AbstractAssistRecord
    {
        public QuadFixedTargetRecord()
        {
            super();
            put("prop_id", "-1");
            put("targ_name", EMPTY_STRING);
        }

        /**
         * Carries only the proposal ID and the target name.
         */
        public QuadFixedTargetRecord(FixedTarget target, HSTProposalSpecification proposal)
        {
            this();
            put("prop_id", formatNumber(proposal.getPhase2ID()));
            put("targ_name", formatString(target.getName()));
        }

        @Override
        public AssistDatabaseTable getTable()
        {
            return AssistDatabaseTable.QUAD_FIXED_TARGETS;
        }
    }

    protected class GenericTargetRecord extends AbstractAssistRecord
    {
        public GenericTargetRecord()
        {
            super();
            put("prop_id", "-1");
            put("targ_name", EMPTY_STRING);
            put("select_crit", EMPTY_STRING);
        }

        public GenericTargetRecord(GenericTarget target, HSTProposalSpecification proposal)
        {
            this();
            put("prop_id", formatNumber(proposal.getPhase2ID()));
            put("targ_name", formatString(target.getName()));
            // Selection criteria are upper-cased before formatting.
            if (target.getPropFileCriteria()!=null && target.getPropFileCriteria().length()>0)
            	put("select_crit", formatString(target.getPropFileCriteria().toUpperCase()));
        }

        @Override
        public AssistDatabaseTable getTable()
        {
            return AssistDatabaseTable.GENERIC_TARGETS;
        }
    }

    protected class MovingTargetRecord extends AbstractAssistRecord
    {
        public MovingTargetRecord()
        {
            super();
            put("prop_id", "-1");
            put("targ_name", EMPTY_STRING);
            put("level_1", EMPTY_STRING);
            put("level_2", EMPTY_STRING);
            put("level_3", EMPTY_STRING);
            put("window", EMPTY_STRING);
        }

        /**
         * ephemeris_center has no default, so it appears, as the last column, only when
         * getEphemCenter returns a non-null value.
         */
        public MovingTargetRecord(HstSolarSystemTarget target, HSTProposalSpecification proposal)
        {
            this();
            put("prop_id", formatNumber(proposal.getPhase2ID()));
            put("targ_name", formatString(target.getName()));
            put("level_1", formatString(target.getLevel1(false)));
            put("level_2", formatString(target.getLevel2(false)));
            put("level_3", formatString(target.getLevel3(false)));
            put("window", formatString(target.getWindowsString(false, true)));
            put("ephemeris_center", formatString(target.getEphemCenter()));
        }

        @Override
        public AssistDatabaseTable getTable()
        {
            return AssistDatabaseTable.MOVING_TARGETS;
        }
    }

    protected class TargetFluxRecord extends AbstractAssistRecord
    {
        /**
         * Defaults set flux type BB, band V and uncertainty 0.0; d_val starts as the empty literal
         * so isValid can tell whether a magnitude was set.
         */
        public TargetFluxRecord()
        {
            super();
            put("prop_id", "-1");
            put("targ_name", EMPTY_STRING);
            put("flux_num", "1");
            put("flux_type", formatString("BB"));
            put("flux_bands", formatString("V"));
            put("flux_wavelength", "-1");
            put("d_val_unc", "0.0");
            put("d_val", EMPTY_STRING);
            put("char_val", EMPTY_STRING);
        }

        /**
         * Only the magnitude and its uncertainty come from the flux information, each with one to
         * six decimals, so 12.3 gives "12.3".
         */
        public TargetFluxRecord(Target target, HSTProposalSpecification proposal)
        {
            this();
            put("prop_id", formatNumber(proposal.getPhase2ID()));
            put("targ_name", formatString(target.getName()));
            HstFluxInformation fluxInformation = (HstFluxInformation) target.getFluxInformation();
            if (fluxInformation.getMagnitudeUncertainty() != null) {
                put("d_val_unc", formatReal(doubleValue(fluxInformation.getMagnitudeUncertainty()), 6, 1));
            }
            if (fluxInformation.getMagnitude() != null) {
                put("d_val", formatReal(doubleValue(fluxInformation.getMagnitude()), 6, 1));
            }
        }

        @Override
        public boolean isValid()
        {
            return super.isValid() && !get("d_val").equalsIgnoreCase(EMPTY_STRING);
        }

        @Override
        public AssistDatabaseTable getTable()
        {
            return AssistDatabaseTable.TARGET_FLUX;
        }
    }

    protected class AptDiagnosticRecord extends AbstractAssistRecord
    {
        public AptDiagnosticRecord()
        {
            super();
            put("prop_id", "-1");
            put("visit_id", EMPTY_STRING);
            put("targ_num", "0");
            put("instrument", EMPTY_STRING);
            put("diagnostic_text", EMPTY_STRING);
            put("explanation", EMPTY_STRING);
            put("severity", EMPTY_STRING);
        }

        public AptDiagnosticRecord(Diagnostic diagnostic, HSTProposalSpecification proposal)
        {
            this();
            String visit_id = "";
            Integer target_id = 0;
            String instrument = "";
            Object diagnosable = diagnostic.getDiagnosable();
            // A diagnostic raised on a field is attributed to the object that contains the field.
            // Only the first matching type below sets the visit, target number or instrument.
            // Anything else, and a target without a number, keeps "", 0 and "".
            if (diagnosable instanceof TinaField) {
                diagnosable = ((TinaField) diagnosable).getContainer();
            }
            if (diagnosable instanceof NumberedTarget) {
                target_id = ((NumberedTarget) diagnosable).getNumber();
            } else if (diagnosable instanceof VisitSpecification) {
                visit_id = ((VisitSpecification) diagnosable).getNumber();
            } else if (diagnosable instanceof VisitRequirements) {
                visit_id = ((VisitRequirements) diagnosable).getParent().getNumber();
            } else if (diagnosable instanceof ExposureGroup) {
                visit_id = ((ExposureGroup) diagnosable).getVisit().getNumber();
            } else if (diagnosable instanceof ExposureSpecification) {
                visit_id = ((ExposureSpecification) diagnosable).getVisit().getNumber();
                instrument = ((ExposureSpecification) diagnosable).getInstrument();
            } else if (diagnosable instanceof InstrumentParameter) {
                ExposureSpecification exp = ((InstrumentParameter) diagnosable).getExposureSpec();
                visit_id = exp.getVisit().getNumber();
                instrument = exp.getInstrument();
            } else if (diagnosable instanceof InstrumentParameters) {
                ExposureSpecification exp = ((InstrumentParameters) diagnosable).getExposureSpec();
                visit_id = exp.getVisit().getNumber();
                instrument = exp.getInstrument();
            } else if (diagnosable instanceof InstrumentUsage) {
                ExposureSpecification exp = ((InstrumentUsage) diagnosable).getExposureSpec();
                visit_id = exp.getVisit().getNumber();
                instrument = exp.getInstrument();
            } else if (diagnosable instanceof ExposureRequirements) {
                ExposureSpecification exp = ((ExposureRequirements) diagnosable).getExposureSpec();
                visit_id = exp.getVisit().getNumber();
                instrument = exp.getInstrument();
            } else if (diagnosable instanceof ExposureCopy) {
                ExposureSpecification exp = ((ExposureCopy) diagnosable).getExposureSpec();
                visit_id = exp.getVisit().getNumber();
                instrument = exp.getInstrument();
            }
            put("prop_id", formatNumber(proposal.getPhase2ID()));
            // An empty visit or instrument becomes the empty literal, which put keeps.
            put("visit_id", formatString(visit_id));
            put("targ_num", target_id == null ? "" : formatInteger(target_id.intValue()));
            put("instrument", formatString(instrument));
            put("diagnostic_text", formatString(diagnostic.getText()));
            put("explanation", formatString(diagnostic.getExplanation()));
            put("severity", formatString(diagnostic.getSeverity().name()));
        }

        @Override
        public AssistDatabaseTable getTable()
        {
            return AssistDatabaseTable.APT_DIAGNOSTICS;
        }
    }

    protected class PatternRecord extends AbstractAssistRecord
    {
        public PatternRecord()
        {
            super();
            put("prop_id", "-1");
            put("pattern_id", EMPTY_STRING);
            put("pattern_type", EMPTY_STRING);
            put("pattern_shape", EMPTY_STRING);
            put("pattern_purpose", EMPTY_STRING);
            put("num_points", "-1");
            put("point_spacing", "-1");
            put("line_spacing", "-1");
            put("sides_angle", "-1");
            put("pattern_frame", EMPTY_STRING);
            put("pattern_orient", "0.0");
            put("center_pattern", EMPTY_STRING);
            put("comment", EMPTY_STRING);
            put("pattern_type2", EMPTY_STRING);
            put("pattern_shape2", EMPTY_STRING);
            put("pattern_purpose2", EMPTY_STRING);
            put("num_points2", "-1");
            put("point_spacing2", "-1");
            put("line_spacing2", "-1");
            put("sides_angle2", "-1");
            put("pattern_frame2", EMPTY_STRING);
            put("pattern_orient2", "-1");
            put("center_pattern2", EMPTY_STRING);
        }

        /**
         * pattern_id is written bare through String.valueOf. Counts and side angles go through
         * formatNumber, spacings and orientations get one to six decimals, and the secondary
         * columns are filled only when the pattern has a subpattern.
         */
        public PatternRecord(HstPatternSpecification pattern, HSTProposalSpecification proposal)
        {
            this();
            if (pattern != null) {
                put("prop_id", formatNumber(proposal.getPhase2ID()));
                put("pattern_id", String.valueOf(pattern.getNumber()));
                put("pattern_type", formatString(pattern.getPatternType()));
                put("pattern_shape", formatString(pattern.getShape()));
                put("pattern_purpose", formatString(pattern.getPurpose()));
                put("num_points", formatNumber(pattern.getNumberOfPoints()));
                if (pattern.getPointSpacing() != null) {
                    put("point_spacing", formatReal(doubleValue(pattern.getPointSpacing()), 6, 1));
                }
                if (pattern.getLineSpacing() != null) {
                    put("line_spacing", formatReal(doubleValue(pattern.getLineSpacing()), 6, 1));
                }
                put("sides_angle", formatNumber(pattern.getSidesAngle()));
                put("pattern_frame", formatString(pattern.getCoordinateFrame()));
                if (pattern.getOrient() != null) {
                    put("pattern_orient", formatReal(doubleValue(pattern.getOrient()), 6, 1));
                }
                // Booleans are stored as the quoted words YES or NO, and a null leaves the empty
                // literal.
                if (pattern.getCenterPattern() != null) {
                    put("center_pattern",
                            (pattern.getCenterPattern().booleanValue() ? formatString("YES") : formatString("NO")));
                }
                put("comment", formatString(pattern.getComments()));
                if (pattern.getHasSubpattern()) {
                    put("pattern_type2", formatString(pattern.getSecondaryPatternType()));
                    put("pattern_shape2", formatString(pattern.getSecondaryShape()));
                    put("pattern_purpose2", formatString(pattern.getSecondaryPurpose()));
                    put("num_points2", formatNumber(pattern.getSecondaryNumberOfPoints()));
                    if (pattern.getSecondaryPointSpacing() != null) {
                        put("point_spacing2",
                                formatReal(doubleValue(pattern.getSecondaryPointSpacing()), 6, 1));
                    }
                    if (pattern.getSecondaryLineSpacing() != null) {
                        put("line_spacing2",
                                formatReal(doubleValue(pattern.getSecondaryLineSpacing()), 6, 1));
                    }
                    put("sides_angle2", formatNumber(pattern.getSecondarySidesAngle()));
                    put("pattern_frame2", formatString(pattern.getSecondaryCoordinateFrame()));
                    if (pattern.getSecondaryOrient() != null) {
                        put("pattern_orient2", formatReal(doubleValue(pattern.getSecondaryOrient()), 6, 1));
                    }
                    if (pattern.getSecondaryCenterPattern() != null) {
                        put("center_pattern2", (pattern.getSecondaryCenterPattern()
                                .booleanValue() ? formatString("YES") : formatString("NO")));
                    }
                }
            }

        }

        @Override
        public AssistDatabaseTable getTable()
        {
            return AssistDatabaseTable.PATTERN_DATA;
        }
    }
    
}
