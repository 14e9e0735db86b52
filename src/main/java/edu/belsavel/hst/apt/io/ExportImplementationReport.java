/*
 * Writes a plain-text report that lists, for each visit, the implementation-only exposure
 * requirements and exposure group types found in a proposal. exportFile opens a writer on the
 * target file, writes a header and a title line, then hands off to writeImplementationOnly, which
 * sends all its output through fWriter. Because the writer is kept in a field,
 * writeImplementationOnly only works while exportFile has it open, and the finally block closes it
 * even if writing fails. An IOException is printed to standard error and makes the result null.
 */
package edu.belsavel.hst.apt.io;

import edu.belsavel.apt.controller.AptController;
import edu.belsavel.hst.apt.model.ExposureGroup;
import edu.belsavel.hst.apt.model.ExposureRequirements;
import edu.belsavel.hst.apt.model.ExposureSpecification;
import edu.belsavel.hst.apt.model.HSTProposalSpecification;
import edu.belsavel.hst.apt.model.VisitSpecification;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaExportAction;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ExportImplementationReport extends TinaExportAction
{

    /**
     * The proposal given at construction; it is both the document that getDocument returns and the
     * source the report walks.
     */
    private HSTProposalSpecification fProposal = null;
    /**
     * Set anew by each exportFile call and closed at its end, so it holds no usable writer between
     * exports.
     */
    private BufferedWriter fWriter=null;

    /**
     * Shared by the action label and getType, so the label reads "Export Implementation Report
     * [.implementation]...".
     */
    private static String sType="implementation";

    public ExportImplementationReport(HSTProposalSpecification proposal)
    {
        super("Export Implementation Report [."+sType+"]...");
       this.fProposal=proposal;
    }

    @Override
    protected TinaDocument getDocument()
    {
        return fProposal;
    }

    public String getType()
    {
        return sType;
    }

    /**
     * Returns the same file on success, and null if opening, writing or closing threw an
     * IOException.
     */
    public File exportFile(File file)
    {
        try
        {
            fWriter = new BufferedWriter(new FileWriter(file));
            try
            {
                // Write the standard header first.
                fWriter.write(AptController.getStandardHeaderString(null));
                // Then a title line.
                final String reportTitle = "Implementation-only report for " + getDocument();
                fWriter.newLine();
                fWriter.write(reportTitle);
                fWriter.newLine();
                //Do report work
                writeImplementationOnly();
            } finally
            {
                // Closing in finally releases the file even when a write throws; the exception
                // still reaches the catch below.
                fWriter.close();
            }
        } catch (IOException e)
        {
            System.err.println("Error generating Implementation report: " + e);
            return null;
        }
        return file;
    }

    /**
     * write the Implementation only file 
     * 
     * @throws IOException
     */
    protected void writeImplementationOnly() throws IOException
    {   
        // Only VisitSpecification children are visited, in list order, and each visit yields
        // either one block or nothing.
        List<VisitSpecification> visits = fProposal.getVisits().getChildren(VisitSpecification.class);
        for (Iterator<VisitSpecification> i = visits.iterator(); i.hasNext();)
        {
            //accumulators across visit
            VisitSpecification visit = i.next();
            List<ExposureSpecification> exposures = visit.getChildren(ExposureSpecification.class);
            // Each entry holds one exposure's name followed by the labels of its set requirements.
            List<List<String>> exposureFlags = new LinkedList<List<String>>();
            for (Iterator<ExposureSpecification> j = exposures.iterator(); j.hasNext();){
                ExposureSpecification exposure = j.next();
                ExposureRequirements exRequirements = exposure.getSpecialRequirements();
                List<String> reqStrings=new LinkedList<String>();
                reqStrings.add(exposure.getNameForDiagnostic());
                // Boolean flags count only when explicitly true; a null value means unset and is
                // skipped.
                if(exRequirements.getNewObset()!=null && exRequirements.getNewObset()){
                    reqStrings.add("New Obset");
                }
                if(exRequirements.getNewAlignment()!=null && exRequirements.getNewAlignment()){
                    reqStrings.add("New Alignment");
                }
                // String requirements count when non-null and non-empty; only their labels are
                // written, never their values.
                if(exRequirements.getObsetID()!=null&&!"".equals(exRequirements.getObsetID())){
                    reqStrings.add("Obset ID");
                }
                if(exRequirements.getExpPCSMode()!=null&&!"".equals(exRequirements.getExpPCSMode())){
                    reqStrings.add("Exp PCS Mode");
                }
                if(exRequirements.getGSAcqScenario()!=null&&!"".equals(exRequirements.getGSAcqScenario())){
                    reqStrings.add("GS Acq Scenario");
                }
                if(exRequirements.getGSPair()!=null&&!"".equals(exRequirements.getGSPair())){
                    reqStrings.add("GS Pair");
                }
                // The name alone gives size 1, so exposures with no flagged requirement are
                // dropped; a name plus "New Obset" gives size 2 and is kept.
                if(reqStrings.size()>1){
                    exposureFlags.add(reqStrings);
                }
            }
            // A set, so several groups of the same type give one label; HashSet iteration order
            // means the label order in the output is not fixed.
            Set<String> egStrings=new HashSet<String>();
            List<ExposureGroup> groups =visit.getChildren(ExposureGroup.class);
            for(ExposureGroup group:groups){
                if("Same Alignment".equals(group.getType())){
                    egStrings.add("Same Alignment");
                }
                if("Same Obset".equals(group.getType())){
                    egStrings.add("Same Obset");
                }
                if("Same Guide Stars".equals(group.getType())){
                    egStrings.add("Same Guide Stars");
                }
            }
            //No points for empty record
            if(!(egStrings.isEmpty()&&exposureFlags.isEmpty())){
                fWriter.newLine();
                fWriter.newLine();
                fWriter.write(visit+":");
                if(!egStrings.isEmpty()){
                    fWriter.newLine();
                    fWriter.write("  Groups: ");
                    for (Iterator<String> k = egStrings.iterator(); k.hasNext(); ){
                        fWriter.write(k.next().toString());
                        if (k.hasNext()){
                            fWriter.write(", ");
                        }
                    }
                }
                if(!exposureFlags.isEmpty()){
                    for (Iterator<List<String>> k = exposureFlags.iterator(); k.hasNext(); ){
                        fWriter.newLine();
                        fWriter.write("  ");
                        List<String> stringList=k.next();
                        Iterator<String> l=stringList.iterator();
                        // Every stored list holds at least two entries, so this writes the
                        // exposure name, then its labels follow separated by commas.
                        fWriter.write(l.next()+": ");
                        while (l.hasNext()){
                            fWriter.write(l.next().toString());
                            if (l.hasNext()){
                                fWriter.write(", ");
                            }
                        }
                    }
                }
            }
        }
        // Ends the file with a line break after the last visit block, or after the title if no
        // visit wrote anything.
        fWriter.newLine();
    }

}
