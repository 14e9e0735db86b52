/*
 * Writes HST fixed targets, or a sample template, as comma-separated text files that begin with
 * '#' header lines. The constructor picks one of three column layouts as an ordered field list.
 * getFieldsFromTarget places each value at its field's position in that list, so fields the layout
 * lacks are dropped. exportTargets and exportTemplate both open the file, write the provider
 * header plus a column-name line, then the target rows or the chosen template text.
 */
package edu.belsavel.hst.apt.io;

import edu.belsavel.apt.controller.AptController;
import edu.belsavel.apt.model.FixedTarget;
import edu.belsavel.hst.apt.model.HstFixedTarget;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaExportActionImproved;
import edu.belsavel.util.csv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * HST target importer/exporter
 */
public class HstTargetImporterExporter {

	/**
	 * Delimiter given to the CSVWriter that builds each exported target row.
	 */
	private static final char cCommaToken = ',';

	// fields of the target import/export formats
	private static enum TargetField {
		/**
		 * These constants name the fields only; column order comes from the layout arrays below,
		 * not from the enum order.
		 */
		NAME, RA, DEC, VMAG, VUNC, FLUXES, REFFRAME, PLATEID, CATEGORY, DESCRIPTION, PMRAVALUE, PMRAUNITS, PMDECVALUE, PMDECUNITS, EPOCH, ALTNAME1, ALTNAME2, RAUNC, DECUNC, PARALLAX, RADVEL, REDSHIFT, COMMENTS, RADIUS
	}

	/**
	 * Phase 1 layout of six columns; the array position of each field is its output column.
	 */
	private static TargetField PHASEI[] = { TargetField.NAME, TargetField.RA, TargetField.DEC, TargetField.VMAG, TargetField.VUNC, TargetField.FLUXES };
	/**
	 * Phase 2 layout of 23 columns, NAME through COMMENTS, without RADIUS.
	 */
	private static TargetField PHASEII[] = { TargetField.NAME, TargetField.RA, TargetField.DEC, TargetField.VMAG, TargetField.VUNC, TargetField.FLUXES, TargetField.REFFRAME, TargetField.PLATEID,
			TargetField.CATEGORY, TargetField.DESCRIPTION, TargetField.PMRAVALUE, TargetField.PMRAUNITS, TargetField.PMDECVALUE, TargetField.PMDECUNITS, TargetField.EPOCH, TargetField.ALTNAME1,
			TargetField.ALTNAME2, TargetField.RAUNC, TargetField.DECUNC, TargetField.PARALLAX, TargetField.RADVEL, TargetField.REDSHIFT, TargetField.COMMENTS };
	/**
	 * Region layout of four columns, with RADIUS as the last one.
	 */
	private static TargetField PHASEIIREGION[] = { TargetField.NAME, TargetField.RA, TargetField.DEC, TargetField.RADIUS };

	/**
	 * Set once by the constructor and then only read; indexOf on it maps a field to its column.
	 */
	private Vector<TargetField> fFieldMap = null;

	/**
	 * Templates for import/export of region, phase 2 and phase 1 targets.
	 */
	public static final String sRegionTemplate = "#\n" + "SDSS2346-0016,23 46 25.67,-00 16 0.05,10,GALAXY,QSO,ICRS\n" + "#\n"
			+ "OGLE-TR-56,17h 56m 35.51s,-29d 32m 21.2s,0.5,EXT-CLUSTER,BULGE,ICRS\n" + "#\n"
			+ "HD76932,08 58 43.93,-16 07 57.9,0.1,STAR,F0-F2,ICRS\n" + "#\n" + "RW-AUR-A,76.95629,+30.40153,0.01,STAR,\"T TAURI STAR\",ICRS\n";

	/**
	 * Used when extended is set and region is not; each sample target follows a '#' line.
	 */
	public static final String sPhase2Template = "#\n"
			+ "SDSS2346-0016,23 46 25.6700,-00 16 0.05,17.5,0.3,,ICRS,,GALAXY,\"[QSO, QUASAR]\",,,,,,,,0.1,0.1,,,0.3,\"From the Sloan Survey\"\n"
			+ "#\n"
			+ "OGLE-TR-56,17h 56m 35.5100s,-29d 32m 21.20s,16.6,0.05,,\"UDALSKI ET AL. 2002, ACTA ASTRONOMICA, 52, 115\",,STAR,[G V-IV],,,,,,,,0.1,0.1,,-154.3,,\n"
			+ "#\n"
			+ "HD76932,08 58 43.9300,-16 07 57.90,5.86,0.02,F(2090)=3 +/- 1 e-12,ICRS,,STAR,[HALO],3.4,MAS/YR,1.0,MAS/YR,1989.9,,,0.1,0.1,0.0469,120.8,,\n"
			+ "#\n"
			+ "RW-AUR-A,76.95629,+30.40153,10.1,0.1,B-V = 0.65,ICRS,,STAR,\"[EMISSION LINE NEBULA, JET, T TAURI STAR, YSO]\",,,,,1996.7,,,0.1,0.1,0.3,,,\n";

	/**
	 * The padded spaces and empty fields show that simple-format values may be spaced out or left
	 * blank.
	 */
	public static final String sPhase1Template = "M100,      12 22     , +15 49 16.0, 13.5, 0.2, B=13.4 \n" + "SS433,     19 09 53.0,  +4 53 16  , 14.5, 0.2,  \n"
			+ "V1315-AQL, 19 13 54. ,  12 18     , 15.3,    , B-V = 0.65  \n" + "U-SCO,     16h 22m 31s  , -17d 52m 44.s ,     ,    , \"B=19.5; U-B=-0.5\" \n"
			+ "U-GEM,     118.77170,  22.00137, 8.8, , \n";

	/**
	 * With region false, any phase other than phase 1 gets the full phase 2 layout.
	 */
	public HstTargetImporterExporter(TinaDocument.ProposalPhase phase) {
		this(phase, false);
	}

	/**
	 * Phase is tested first, so phase 1 with region true still gets the six-column PHASEI layout.
	 */
	public HstTargetImporterExporter(TinaDocument.ProposalPhase phase, boolean region) {

		if (phase == TinaDocument.ProposalPhase.PHASE1MODE) {
			fFieldMap = new Vector<TargetField>(Arrays.asList(PHASEI));
		} else if (region) {
			fFieldMap = new Vector<TargetField>(Arrays.asList(PHASEIIREGION));
		} else {
			fFieldMap = new Vector<TargetField>(Arrays.asList(PHASEII));
		}
	}

	/**
	 * Only fixed targets with an equatorial position are written; anything else in the list is
	 * skipped silently.
	 */
	public void exportTargets(File file, List targets, boolean extended) throws IOException {
		// try-with-resources closes the writer even when a header or row write throws.
		try (FileWriter writer = new FileWriter(file)) {
			// The header always passes region false, so its column line follows extended alone and
			// not fFieldMap; a phase 1 exporter with extended true writes the phase 2 names but
			// only six-column rows.
			writer.write(getExportHeader(AptController.getController().getHeaderProvider(), extended, false));
			CSVWriter csvWriter = new CSVWriter(false, cCommaToken);
			for (int i = 0; i < targets.size(); i++) {
				Object target = targets.get(i);
				// The instanceof test comes before the cast. Targets that pass must also be
				// HstFixedTarget, because getFieldsFromTarget casts to that type.
				if ((target instanceof FixedTarget) && ((FixedTarget) target).isEquatorialPosition()) {
					writer.write(csvWriter.getLineFromFieldArray(getFieldsFromTarget(target, extended)));
				}
			}
		}
	}

	/**
	 * Here the region flag decides both the column-name line and the template text; fFieldMap
	 * plays no part.
	 */
	public void exportTemplate(File file, boolean extended, boolean region) throws IOException {
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(getExportHeader(AptController.getController().getHeaderProvider(), extended, region));
			writer.write(getExportTemplate(extended, region));
			// Ends the file with a newline after the template text.
			writer.write("\n");
		}

	}

	/**
	 * Get String representation of the fields in specified Target.
	 * 
	 * @param target
	 * @return String representation of the fields in specified Target.
	 */
	protected String[] getFieldsFromTarget(Object target, boolean extended) {
		// Precondition: the caller passes an HstFixedTarget, or this cast throws
		// ClassCastException.
		HstFixedTarget hstTarget = (HstFixedTarget) target;

		// Length follows the layout (6, 4 or 23). Any slot whose field is not set below stays
		// null.
		String[] sFields = new String[fFieldMap.size()];
		setStringArrayForField(sFields, TargetField.NAME, non_Null(hstTarget.getName()));
		// A target without coordinates gets empty RA and DEC columns, not an exception.
		setStringArrayForField(sFields, TargetField.RA, hstTarget.getCoordinates() != null ? hstTarget.getCoordinates().raToString() : "");
		setStringArrayForField(sFields, TargetField.DEC, hstTarget.getCoordinates() != null ? hstTarget.getCoordinates().decToString() : "");
		setStringArrayForField(sFields, TargetField.VMAG, non_Null(hstTarget.getMagnitudeString()));
		setStringArrayForField(sFields, TargetField.VUNC, non_Null(hstTarget.getMagnitudeUncertaintyString()));
		setStringArrayForField(sFields, TargetField.FLUXES, non_Null(hstTarget.getFluxes()));

		// Extended fields need REFFRAME and later columns in the map; a phase 1 or region map
		// leaves them out.
		if (extended) {
			setStringArrayForField(sFields, TargetField.REFFRAME, non_Null(hstTarget.getReferenceFrame()));
			setStringArrayForField(sFields, TargetField.PLATEID, non_Null(hstTarget.getPlateId()));
			setStringArrayForField(sFields, TargetField.CATEGORY, non_Null(hstTarget.getCategory()));
			// An empty description gives "" rather than the collection's own text. Unlike the
			// other fields it skips non_Null, so newlines inside it are kept.
			setStringArrayForField(sFields, TargetField.DESCRIPTION, hstTarget.getDescription().size() > 0 ? hstTarget.getDescription().toString() : "");
			setStringArrayForField(sFields, TargetField.PMRAVALUE, non_Null(hstTarget.getRAPMValueAsString()));
			setStringArrayForField(sFields, TargetField.PMRAUNITS, non_Null(hstTarget.getRAPMUnitsAsFriendlyString()));
			setStringArrayForField(sFields, TargetField.PMDECVALUE, non_Null(hstTarget.getDecPMValueAsString()));
			setStringArrayForField(sFields, TargetField.PMDECUNITS, non_Null(hstTarget.getDecPMUnitsAsFriendlyString()));
			setStringArrayForField(sFields, TargetField.EPOCH, non_Null(hstTarget.getEpochAsString()));
			setStringArrayForField(sFields, TargetField.ALTNAME1, non_Null(hstTarget.getAlternateName1()));
			setStringArrayForField(sFields, TargetField.ALTNAME2, non_Null(hstTarget.getAlternateName2()));
			setStringArrayForField(sFields, TargetField.RAUNC, non_Null(hstTarget.getRaUncertaintyArcsec()));
			setStringArrayForField(sFields, TargetField.DECUNC, non_Null(hstTarget.getDecUncertaintyArcsec()));
			setStringArrayForField(sFields, TargetField.PARALLAX, non_Null(hstTarget.getParallaxAsString()));
			setStringArrayForField(sFields, TargetField.RADVEL, non_Null(hstTarget.getRadialVelocityAsString()));
			setStringArrayForField(sFields, TargetField.REDSHIFT, non_Null(hstTarget.getRedshiftAsString()));
			setStringArrayForField(sFields, TargetField.COMMENTS, non_Null(hstTarget.getComment()));
		}

		return sFields;
	}

	/** Returns empty String if input is null, otherwise the string representation of the object with newlines replaced by ';'. */
	private static String non_Null(Object o) {
		// Null values become empty columns, so the CSV row keeps its width.
		if (null == o) {
			return "";
		}

		// toString() may still return null
		String string = o.toString();
		if (null == string) {
			return "";
		}

		// Newlines become ';' so each target stays on one line, e.g. "B=13\nU=12" becomes
		// "B=13;U=12"; only '\n' is replaced.
		return string.replaceAll("\n", ";");
	}

	/**
	 * Get the import/export template for the target format.
	 * 
	 * @param extended
	 * @param region
	 * @return the template text
	 */
	public String getExportTemplate(boolean extended, boolean region) {
		String sOutput = "";
		// Region is checked before extended, so region true with extended true yields the region
		// template.
		if (region) {
			sOutput = sRegionTemplate;
		} else if (extended) {
			// extended format
			sOutput = sPhase2Template;
		} else {
			// simple format
			sOutput = sPhase1Template;
		}

		return sOutput;
	}

	/**
	 * Get the column names header for the target format.
	 * 
	 * @param provider
	 * @param extended
	 * @param region
	 * @return the header text
	 */
	String getExportHeader(TinaExportActionImproved.HeaderProvider provider, boolean extended, boolean region) {
		// The provider builds the leading comment text with "#" as its prefix. The column-name
		// line is appended after a newline.
		String sOutput = provider.getHeader("#");

		// Uses the same order as getExportTemplate: region first, then extended, then the simple
		// format.
		if (region == true) {
			// Seven names, matching the seven values on each row of sRegionTemplate.
			sOutput += "\n# " + "Target Name" + ", " + "RA" + ", " + "DEC" + ", " + "Radius" + ", " + "Category" + ", " + "Description" + ", " + "Reference Frame" + "\n";
		} else if (extended == true) {
			// Names that hold spaces are wrapped in double quotes; the list has the 23 phase 2
			// columns in layout order.
			sOutput += "\n# "
					+ "Target Name"
					+ ", "
					+ "RA"
					+ ", "
					+ "DEC"
					+ ", "
					+ "V-Magnitude"
					+ ", "
					+ "Mag Uncertainty"
					+ ", "
					+ "\""
					+ "Other Fluxes"
					+ "\", "
					+ "\""
					+ "Reference Frame"
					+ "\", "
					+ "GSC1 Plate ID"
					+ ", "
					+ "Category"
					+ ", "
					+ "\""
					+ "Description"
					+ "\", "
					+ "RA PM"
					+ ", "
					+ "RA PM units"
					+ ", "
					+ "DEC PM"
					+ ", "
					+ "DEC PM units"
					+ ", "
					+ "Epoch"
					+ ", "
					+ "Alternate Name 1"
					+ ", "
					+ "Alternate Name 2"
					+ ", "
					+ "RA Uncertainty"
					+ ", "
					+ "DEC Uncertainty" + ", " + "Annual Parallax" + ", " + "Radial Velocity" + ", " + "Redshift (z)" + ", " + "\"" + "Comments" + "\"\n";
		} else {
			// Six names, one for each column of the phase 1 layout and of sPhase1Template rows.
			sOutput += "\n# " + "Target Name" + ", " + "RA" + ", " + "DEC" + ", " + "V-Magnitude" + ", " + "\"" + "Mag Uncertainty" + "\", " + "\"" + "Other Fluxes" + "\"\n";
		}

		return sOutput;
	}

	/**
	 * Set the value for the specified field in the string array.
	 * 
	 * @param sFields
	 * @param field
	 * @param sValue
	 */
	private void setStringArrayForField(String sFields[], TargetField field, String sValue) {

		// Each TargetField appears once per map, so indexOf gives its one column; a field absent
		// from the map gives -1 and is not written.
		int index = fFieldMap.indexOf(field);
		// A field missing from the current layout, such as REFFRAME under phase 1, gives -1 and is
		// skipped rather than throwing.
		if (index >= 0) {
			sFields[index] = sValue;
		}
	}

}
