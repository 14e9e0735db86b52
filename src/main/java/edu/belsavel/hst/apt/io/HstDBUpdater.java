/*
 * Writes one proposal's changes into the tracking tables behind a single JDBC connection, and
 * mails notices when parallel matches or special commanding are affected. The tables are
 * proposals_processing (records for the proposal, its visits, bright-object visits, targets and
 * link sets), su_track, sci_review, parallel_visit, parallel_readout, target_track and
 * spec_com_approval. A caller opens the connection with initializeConnection and may call
 * beginTransaction. It then runs updateProposalLevel, updateVisits, updateTargets and updateLinks,
 * commits or rolls back, and calls closeConnection. Every error() call sets a static rollback flag
 * that commitTransaction checks, while warn() does not. updateVisits records the targets of visits
 * that may not change in a static list that updateTargets later consults, so visits must be
 * processed before targets.
 */
package edu.belsavel.hst.apt.io;

import edu.belsavel.apt.controller.AptController;
import edu.belsavel.apt.hst.StatusServer;
import edu.belsavel.apt.io.ProPerClient;
import edu.belsavel.apt.io.ProPerException;
import edu.belsavel.apt.model.NumberedTarget;
import edu.belsavel.apt.model.Target;
import edu.belsavel.hst.apt.model.ExposureSpecification;
import edu.belsavel.hst.apt.model.HSTProposalInformation;
import edu.belsavel.hst.apt.model.HSTProposalSpecification;
import edu.belsavel.hst.apt.model.PredefinedTarget;
import edu.belsavel.hst.apt.model.PureParallelObservation;
import edu.belsavel.hst.apt.model.PureParallelOpportunity;
import edu.belsavel.hst.apt.model.VisitLinkSet;
import edu.belsavel.hst.apt.model.VisitSpecification;
import edu.belsavel.hst.database.DatabaseConnector;
import edu.belsavel.ocm.Instrument;
import edu.belsavel.ocm.hst.HstConstraintManager;
import edu.belsavel.util.FilePath;
import edu.belsavel.util.email.EmailMessage;

import gov.nasa.gsfc.util.MessageLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;

import org.jdom2.Element;

public class HstDBUpdater {
    
    /**
     * Source name attached to every message that debug, info, warn and error pass to
     * MessageLogger.
     */
    private static String sNAME = "HST DB Updater";
    
    /**
     * System property read with Boolean.getBoolean; when it is set to true, refusals for visits or
     * targets that may not change are logged with warn instead of error, so they do not set the
     * rollback flag.
     */
    private static final String PLIB_FORCE = "plib.force";
    
    /**
     * Created anew by each getDBConnection call, and destroyed and set to null by closeConnection.
     */
    protected DatabaseConnector fConnector = null;
    /**
     * The one connection every query and update in this class runs on; it stays null until
     * initializeConnection succeeds, and closeConnection sets it back to null.
     */
    protected Connection fAssistConnection = null;
    /**
     * Proposal library revision, passed through Integer.parseInt whenever it is written to
     * prop_rev_modified, so it must hold a decimal integer before any proposals_processing write
     * or consistency check.
     */
    protected String fPropRevision = null;
    /**
     * Proposal check-in date, written as a string into prop_date_modified.
     */
    protected String fPropDate = null;
    
    /**
     * Report text without the proposal header, set only when sendPOPsChangeEmail runs; otherwise
     * it keeps its earlier value, null at first.
     */
    protected String fChangeReportProlog = null;
    
    /**
     * Column names returned by getUniqueField and concatenated into the SQL text as the extra key
     * column; the target column is the one bound as an int.
     */
    private static final String sVISIT_FIELD = "visit_id";
    private static final String sTARGET_FIELD = "target_number";
    private static final String sLINKS_FIELD = "link_set_id";
    
    /**
     * Static, so it is shared by every instance. updateVisits adds the targets of blocked visits,
     * and isTargetChangeAllowed checks membership with the targets' equals. Nothing in this class
     * removes entries, so they persist for the life of the class.
     */
    private static List<Target> sTargetsNotAllowedToChange = new Vector<Target>();
    
    /**
     * Set only after beginTransaction has run every statement without error, and cleared at the
     * start of commitTransaction; commitTransaction refuses to run while it is false.
     */
    private boolean fIsInTransaction = false;
    /**
     * Static rollback flag set by forceRollback, which every error() call invokes. This class only
     * ever sets it to true, so after the first error commitTransaction throws for every later
     * commit in the same process.
     */
    private static boolean sShouldRollback = false;
    
    
    
    
    /**
     * Gets the proposal library revision and date for use in DB updates.
     * Also gets a DB connection.
     */
    public boolean initializeConnection(){
        
        // Revision and date are fetched before connecting, because every later
        // proposals_processing write stores them.
        fPropRevision = AptController.getProposalLibraryVersion();
        fPropDate = AptController.getProposalCheckinDate();
        
        
        debug("Requesting DB Connection...");
       // A null result means configuration failed; getDBConnection has then already logged an
       // error, which sets the rollback flag.
       fAssistConnection = getDBConnection(DatabaseConnector.DbPropertySet.ASSIST);
       
       //Successful DB Connection
       return (fAssistConnection != null);
        
    }
    
    /**
     * Needs a live connection from initializeConnection. A failed close is only logged, and the
     * connector is still destroyed and both fields cleared, so a later initializeConnection starts
     * from nothing.
     */
    public void closeConnection() {
        debug("Closing DB Connection...");
        try {
            fAssistConnection.close();
        } catch (SQLException e) {            
            Logger.getLogger(HstDBUpdater.class.getName()).log(Level.SEVERE, null, e);
        }
        fConnector.destroy();
        fConnector = null;
        fAssistConnection = null;
    }
    
    
    /**
     * Replaces fConnector on each call. It asks for a connection with a 30000 ms timeout only when
     * configuration succeeds; otherwise it logs through error(), which also marks the run for
     * rollback, and returns null.
     */
    private Connection getDBConnection(DatabaseConnector.DbPropertySet set){
       
       fConnector = new DatabaseConnector();
       if(fConnector.configureDBConnection(set)){
           //Use 30 second timeout.
           return fConnector.getConnection(30000);
           
       }   
       
       error("Failed to Connect to the database.  Please check your database settings.");
       return null;
    }
    
    
    
    
    /**
     * Exposes the change report last built by sendPOPsChangeEmail, or null if no such mail has
     * been built.
     */
    protected String getChangeReportProlog() {
        return fChangeReportProlog;
    }

    /**
     * Writes the proposal-level record ("P") only when the proposal information reports
     * differences, but sends the whole specification to ProPerClient whenever that client is
     * enabled, whether or not anything changed.
     */
    public void updateProposalLevel(HSTProposalSpecification hstProposalSpec ) throws SQLException{
        
        HSTProposalInformation hstProposalInfo = hstProposalSpec.getProposalInformation();
        
        int propId = hstProposalInfo.getPhase2ID();
        debug("Updating proposal level for proposal " + propId);
        
        // With entity type "P", getUniqueField returns null, so the record is found and written by
        // prop_id and entity_type alone.
        if ( hstProposalInfo.hasDifferences( true ) ) {
            
            // New pp record or change the date and APT version to reflect this version of APT has
            // processed this phase2 ID at the proposal level.
            updateProposalsProcessing(propId, "P", null);
            
        }
        
        // A ProPerException does not propagate, but error() sets the static rollback flag, so a
        // failed send makes a later commitTransaction throw.
        if(ProPerClient.isEnabled()){
            try {
                ProPerClient.sendProposal(hstProposalSpec);
                info("Sent proposal information to ProPer.");
            } catch (ProPerException e) {
                error("ProPer Error: " + e.getMessage());
            }
        }
    }
    
    
    
    /**
     * Core APT logic to APT to ASSIST database synchronization.
     * Executes a query to see if entity exists in assist.  If not, it writes a
     * new record to proposals_processing.  If one exists, an update is performed
     * for the PLIB revision and date fields.
     * 
     * Also passes down current APT version string.
     * 
     * @param propId
     * @param entityType
     * @param uniqueField
     * @throws SQLException
     */
    protected void updateProposalsProcessing(int propId, String entityType, String uniqueField) throws SQLException {
        
        // Short application version stored in sw_ver_modified on both the update and the insert
        // path.
        String sw_ver = AptController.getController().getApplicationShortVersion();
        
        // The entity type chooses the extra key column: "V" or "B" use visit_id, "T"
        // target_number, "L" link_set_id, and any other type such as "P" none. For example, ("T",
        // "4") adds "and target_number = ?" bound to the int 4.
        String uniqueName = getUniqueField(entityType);
        
        
        
        
       ResultSet resultSet = null;
      
       
      
      String plibVersion = "";
      
        String query = "select * from proposals_processing where prop_id = ? and entity_type = ?";
        if (uniqueName != null) {
            // Only a fixed column name from getUniqueField is concatenated; the value itself is
            // still bound as parameter 3.
            query += " and " + uniqueName + " = ?";
        }
        
        
        debug("Query: " + query);
        debug(String.format("%d, %s, %s", 
                propId, entityType, (uniqueField == null) ? "" : uniqueField));
        
        PreparedStatement preparedStatement = fAssistConnection.prepareStatement(query);
        preparedStatement.setInt(1, propId);
        preparedStatement.setString(2, entityType);
        if (uniqueField != null) {
            // target_number is numeric, so the value is parsed. For example "12" is bound as 12,
            // and a non-numeric string throws NumberFormatException before the query runs.
            if (sTARGET_FIELD.equals(uniqueName)) {
                preparedStatement.setInt(3, Integer.parseInt(uniqueField));
            } else {
                preparedStatement.setString(3, uniqueField);
            }
        }
        preparedStatement.setQueryTimeout(15);
        resultSet = preparedStatement.executeQuery();
        // At least one matching row means the entity is already tracked, so it is updated in
        // place. The update also sets entity_deleted back to 'N', so an entity that was marked
        // deleted and returns is revived instead of duplicated.
        if (resultSet.next()) {
            
           
           //Record exists, update updated date
           query = "update proposals_processing set prop_rev_modified=?, prop_date_modified=?, entity_deleted = 'N', sw_ver_modified=? where prop_id=? and entity_type=?";
           if(uniqueName != null){
               query+= " and " + uniqueName + "=?";
           }
           
           debug("Update: " + query);
           debug(String.format("%s, %s, %s, %d, %s, %s", 
                   fPropRevision, fPropDate, sw_ver, 
                   propId, entityType, (uniqueField == null) ? "" : uniqueField));
           
           preparedStatement.close();
           preparedStatement = fAssistConnection.prepareStatement(query);
           // fPropRevision must parse as an int here; a null or non-numeric revision throws
           // NumberFormatException.
           preparedStatement.setInt(1, Integer.parseInt(fPropRevision));
           preparedStatement.setString(2, fPropDate);
           preparedStatement.setString(3, sw_ver);
           preparedStatement.setInt(4, propId);
           preparedStatement.setString(5, entityType);
           if(uniqueField != null){
               if(sTARGET_FIELD.equals(uniqueName)){
                   preparedStatement.setInt(6, Integer.parseInt(uniqueField));
               }
               else{
                  preparedStatement.setString(6, uniqueField); 
               } 
           }
           int rowCount = preparedStatement.executeUpdate();           
           // A zero row count is reported through error(), which sets the rollback flag even
           // though no exception is thrown.
           if(rowCount > 0){
               debug("Updated exisiting record for prop=" + propId + ", type=" + entityType);
           }
           else{
               error("Error updating exisiting record for prop=" + propId + ", type=" + entityType);
           }
           
       }
       else{
           

           //No record exists, insert one
            query = "insert into proposals_processing (prop_id," +
                 "entity_type,visit_id,target_number,link_set_id,entity_deleted," +
                 "prop_date_modified,prop_rev_modified,prop_rev_af_generated," +
                 "af_rev_generated, sw_ver_modified) " +
                 "values (?,?,?,?,?,'N',?,?,0,0,?)";
            

            
            // No record yet, so one row is inserted. entity_deleted is fixed to 'N' and both
            // generation revision columns start at 0, while the key columns not used by this
            // entity type get filler values.
            debug("Insert: " + query);
            debug(String.format("%d, %s, %s, %s, %s, %s", 
                    propId, 
                    entityType, 
                    (uniqueField == null) ? "" : uniqueField, 
                    fPropDate, 
                    fPropRevision,
                    sw_ver));
            
            preparedStatement.close();
            preparedStatement = fAssistConnection.prepareStatement(query);
            preparedStatement.setInt(1, propId);
            preparedStatement.setString(2, entityType);
            // Only the column for this entity type gets the unique value. For ("V", "01"):
            // visit_id "01", target_number 0, link_set_id "". For ("T", "7"): visit_id "",
            // target_number 7, link_set_id "". For "P": "", 0 and "".
            preparedStatement.setString(3, (entityType == "V" || entityType == "B") ? uniqueField :  "");
            //target_number is of type int in db
            preparedStatement.setInt(4, entityType == "T" ? Integer.parseInt(uniqueField) :  0);
            preparedStatement.setString(5, entityType == "L" ? uniqueField : "");
            preparedStatement.setString(6, fPropDate);
            // Parameter 7 fills prop_rev_modified, in the column order given in the insert
            // statement.
            preparedStatement.setInt(7, Integer.parseInt(fPropRevision));
            preparedStatement.setString(8, sw_ver);
            int rowCount = preparedStatement.executeUpdate();
            
            if(rowCount > 0){
               debug("Inserted record for prop=" + propId + ", type=" + entityType + " (" + uniqueField + ")");
            }
            else{
               error("Error inserting record for prop=" + propId + ", type=" + entityType + " (" + uniqueField + ")"); 
            }
           
       }
       
        // The select's result set is closed only here, after the branch has finished with the
        // statement that produced it.
        resultSet.close();
        preparedStatement.close();
        
        
    }
    
    /**
     * Soft delete: the row stays and is flagged entity_deleted='Y' together with the current
     * revision, date and version. A null uniqueField binds only five parameters, which matches the
     * query for types with no extra key column.
     */
    private void deleteFromProposalsProcessing(int propId, String entityType, String uniqueField) throws SQLException{
        
        String sw_ver = AptController.getController().getApplicationShortVersion();
        
        String uniqueName = getUniqueField(entityType);
        //If uniqueField is not null, then use as update parameter, otherwise
        //skip it because the record is at the proposal level.
       
        
        
        String query = "update proposals_processing set entity_deleted='Y', prop_rev_modified=?, prop_date_modified=?, sw_ver_modified=? where prop_id = ? and entity_type = ?";
        if(uniqueName != null){
            query += " and " + uniqueName + "=?";
        }
        
        debug("Delete: " + query);
        debug(String.format("%s, %s, %s, %d, %s, %s", 
                fPropRevision, fPropDate, sw_ver,
                propId, entityType, (uniqueField == null) ? "" : uniqueField));
        
        PreparedStatement preparedStatement = fAssistConnection.prepareStatement(query);  
        preparedStatement.setInt(1, Integer.parseInt(fPropRevision));
        preparedStatement.setString(2, fPropDate);
        preparedStatement.setString(3, sw_ver);
        preparedStatement.setInt(4, propId);
        preparedStatement.setString(5, entityType);
        if(uniqueField != null){
            if(sTARGET_FIELD.equals(uniqueName)){
                preparedStatement.setInt(6, Integer.parseInt(uniqueField));
            }
            else{
                preparedStatement.setString(6, uniqueField); 
            } 
        }
        preparedStatement.setQueryTimeout(15);
        // If no row matched, nothing is created; error() is logged, which sets the rollback flag.
        int rowCount = preparedStatement.executeUpdate();
        if(rowCount > 0){
            debug("Marked exisiting record as deleted for prop=" + propId + ", type=" + entityType + " (" + uniqueField + ")");
        }
        else{
            error("Failed to find exisiting record to mark as deleted for prop=" + propId + ", type=" + entityType + " (" + uniqueField + ")");
        }
        preparedStatement.close();
        
    }
    
    /**
     * Maps an entity type to its extra key column; for "P" or any unlisted type it returns null,
     * and callers then leave the column out of both the SQL and the bindings.
     */
    private String getUniqueField(String entityType){ 
        
      
      
      String uniqueName = null;
      
      
      
      if (entityType == "V" ||  entityType == "B" ) {
         uniqueName = sVISIT_FIELD;
      } else if (entityType == "T") {
         uniqueName = sTARGET_FIELD;
      } else if (entityType == "L") {
         uniqueName = sLINKS_FIELD;
      }
      
      
     return uniqueName;
    }
    
    /**
     * Keeps the "B" record in step with whether the visit uses bright-object H&S with a
     * solar-system target. A live visit that uses it gets the record inserted or refreshed.
     * Otherwise the record is marked deleted when the visit is being removed and used it, or when
     * its matched previous version used it.
     */
    private void updateBrightObjectFields(int propId, VisitSpecification visitSpec, boolean deleted) throws SQLException{
        
        if ( !deleted && ( visitSpec.usesBrightObjectHSWithSSTarget() ) )  {
            
            // Visit uses bright object H&S with SS target.
            
            // Update proposals_processing
            updateProposalsProcessing( propId, "B", visitSpec.getNumber() );
        } else {
           
            // The matched object is the visit's counterpart from the earlier version as
            // HstChangeChecker pairs them; it may be null, for instance for a visit with no
            // earlier counterpart.
            VisitSpecification matchedVisitSpec = (VisitSpecification)HstChangeChecker.getMatchedObject( visitSpec );

            if ( ( deleted && ( visitSpec.usesBrightObjectHSWithSSTarget() ) ) || 
                  (matchedVisitSpec != null && matchedVisitSpec.usesBrightObjectHSWithSSTarget()) ) {
                // Visit is removed from the proposal, or its previous version used
                // bright object H&S, so the bright object record is no longer needed.
            
                // Remove bright object ppentity if it exists
                deleteFromProposalsProcessing( propId, "B", visitSpec.getNumber() );
            }
        }
    }
    
    /**
     * Called for each target of a visit whose change or deletion was refused; duplicates are kept.
     */
    private static void addTargetChangeNotAllowed(Target target){       
        sTargetsNotAllowedToChange.add(target);        
    }
    
    /**
     * A target is allowed to change unless some refused visit has listed it earlier in this
     * process.
     */
    protected static boolean isTargetChangeAllowed(Target target){
        return !sTargetsNotAllowedToChange.contains(target);
    }   
    
    /**
     * Uses removed, added and changed set.  These must be computed first with HstChangeChecker.
     * 
     * Organized by removing order, adding order, and changing order.
     * 
     * STEPS:
     *  1.  go thru all removed visits first. and mark them as deleted
     *     1.a.  Delete from SU tracking, if it is allowed
     *     1.b.  Mark particular proposals processing record as deleted
     *     1.c.  Mark Bright Object proposals processing as deleted, if applicable
     *     1.d.  Delete any sciReviews for visit
     *     1.e.  Delete parallel records for visit, if applicable
     *     1.f.  Store SpecCom visits for later
     *     
     *  2.  Go thru added visits. and add to assist
     *     2.a.  Insert into SU tracking
     *     2.b.  Insert into proposals processing
     *     2.c   Add or update Bright Object proposals processing, if applicable
     *     2.d.  Add or update parallels, if applicable
     *     2.e.  Add or update sciReviews, if applicable
     *     2.f.  Store SpecCom visits for later
     * 
     *  3.  Go thru changed.  Update existing records, if it is allowed.
     *     3.a.  Update SU tracking
     *     3.b.  Update proposals processing table
     *     3.c.  Add or update Bright Object proposals processing, if applicable
     *     3.d.  Add or update parallels and delete parallel readouts, if applicable
     *     3.e.  Add or update sciReviews, if applicable
     *     3.f.  Store SpecCom visits for later, also those that no longer need SpecCom.
     *      
     *  4.  update sciReviews for the requested visits
     *  5.  notify POPs and SpecCom
     *  
     * Visits that are not allowed to change are reported, and their targets are
     * recorded as not allowed to change.
     * @param hstPropInfo
     * @param addedVisits
     * @param changedVisits
     * @param deletedVisits
     * @param visitsToUpdateSciReview
     * @param suStatusInDbMap
     * @throws SQLException
     */
    public void updateVisits(HSTProposalInformation hstPropInfo, Set<VisitSpecification> addedVisits, Set<VisitSpecification> changedVisits, Set<VisitSpecification> deletedVisits
        ,Set<VisitSpecification> visitsToUpdateSciReview
        ,Map<String, StatusServer.Su_Status> suStatusInDbMap) throws SQLException{
        
        // Collects added or changed visits that need special commanding; the second set below
        // receives deleted visits that needed it and changed visits that no longer do. Both are
        // TreeSets, so visits are ordered by their natural ordering.
        Set<VisitSpecification> specComVisits = new TreeSet<VisitSpecification>(); // Visits that require Spec Com update
        
        //For notifying during removal the spec com 
        Set<VisitSpecification> specComRemovedVisits = new TreeSet<VisitSpecification>();
        
        // Phase 2 ID used as the prop_id key in every table touched below.
        int propId = hstPropInfo.getPhase2ID();
        
        // Deletions run first, then additions, then changes. The targets of refused visits are
        // recorded here before updateTargets consults the list.
        for (VisitSpecification deletedVisit : deletedVisits) {
            
            //Allow Visit removal if possible
            HstChangeChecker.ChangeAllowance isChangeAllowed = HstChangeChecker.canChangeVisit( suStatusInDbMap.get(propId + deletedVisit.getNumber()));  
            // The status map key is the int propId concatenated with the visit number string. For
            // example, 12345 and "01" give the key "1234501".
            if(isChangeAllowed.isAllowed()){
                
                updateRemovedVisit( hstPropInfo, deletedVisit,  specComRemovedVisits);
                
            }else{
                
                //Can't allow visit to change.
                Target allTargets[] = deletedVisit.getTargets();
                // Every target of the refused visit is recorded, so updateTargets will later
                // refuse to delete or change any of them.
                for(Target t:allTargets){
                    addTargetChangeNotAllowed(t);
                }
           
                String message = "Attempted Illegal Database deletion of visit " + deletedVisit.getNumber() + ":  " + isChangeAllowed.getMessage();
                
                // With plib.force set the refusal is only a warning, so the rest of the update may
                // still commit; without it, error() marks the whole run for rollback.
                if ( Boolean.getBoolean( PLIB_FORCE ) ) {
                    warn( message );
                }
                else {
                    error(message);
                }
               
            }
            
            
        }
             
        
        
        // added visits
        for (VisitSpecification addedVisit : addedVisits)
        { 
            // Added visits are not checked against the status map; each one goes straight to
            // updateAddedVisit.
            updateAddedVisit(hstPropInfo, addedVisit , specComVisits);
        }
         
        // changed visits
        for (VisitSpecification changedVisit : changedVisits) {
            
            
            //Allow visit change if possible
            HstChangeChecker.ChangeAllowance isChangeAllowed = HstChangeChecker.canChangeVisit( suStatusInDbMap.get(propId + changedVisit.getNumber()));  
            // Same allowance check as for deletions, using the same propId-plus-visit key.
            if(isChangeAllowed.isAllowed()){
                
                updateChangedVisit( hstPropInfo, changedVisit, specComVisits, specComRemovedVisits);  
            
            }else{
                
                //Can't allow visit to change.
                Target allTargets[] = changedVisit.getTargets();
                for(Target t:allTargets){
                    addTargetChangeNotAllowed(t);
                }
                
       
                String message = "Attempted Illegal Database update for visit " + changedVisit.getNumber() + ":  " + isChangeAllowed.getMessage();
              
              if ( Boolean.getBoolean( PLIB_FORCE ) ) {
                  warn( message );
              }
              else {
                  error(message);
              }
            }  
        }
         
        // visits that need to be updated with respect to the list of SIs that need to review them.
        for (VisitSpecification visitToUpdateSciReview : visitsToUpdateSciReview) {        
            // Visits named only because their review requirements changed get their sci_review
            // rows rebuilt. The POPs and special-commanding notices then run last, after every
            // table row for the visits has been written.
            updateVisitSciReviewRecords( hstPropInfo, visitToUpdateSciReview );
        }          
    
        // Inform POPs via email.
        notifyPOPsChange(hstPropInfo, changedVisits, deletedVisits);
        
        // Update Spec Com tracking table and inform Spec Com via email.
        notifySpecialCommanding(hstPropInfo, specComVisits, specComRemovedVisits);
    }
    
  /**
   * Here specComVisits is the removed-visit set from updateVisits. The su_track row is deleted
   * outright, while the proposals_processing record is only flagged as deleted.
   */
  private void updateRemovedVisit(HSTProposalInformation hstPropInfo, VisitSpecification visitSpec, Set<VisitSpecification> specComVisits) throws SQLException{

        int propId = hstPropInfo.getPhase2ID();
        
        debug("Attempting to delete visit " + visitSpec.getNumber());
        
        //Remove visit completely from SU tracking
        deleteFromSUTrack( propId, visitSpec );
        
        //mark visit as deleted in PPEntity                
        deleteFromProposalsProcessing( propId, "V", visitSpec.getNumber() );
        
        // Passing true lets updateBrightObjectFields mark the "B" record deleted when the visit
        // used bright-object H&S.
        updateBrightObjectFields( propId, visitSpec, true );
        
        // Delete visit from visits requiring SI review if applicable
        deleteFromSciReview(hstPropInfo,visitSpec,null);
       
        
        // Parallel rows exist only for pure parallel proposals, so for other proposals these
        // deletes are skipped.
        if(hstPropInfo.getPureParallelProposal()){
            deleteParallelVisit(visitSpec);  
            
            //Delete associated parallel_readout records
            deleteParallelReadouts(visitSpec);
        }
        
        // A removed visit that needed special commanding is collected so that
        // notifySpecialCommanding deletes its approval row and lists it as removed.
        if (isSpecComVisit(visitSpec)) {
            specComVisits.add(visitSpec);
        }
    }  

  /**
   * Writes every record a new visit needs, in order: su_track, the "V" processing record, the
   * bright-object record, parallel_visit for pure parallel proposals, and sci_review rows.
   */
  private void updateAddedVisit(HSTProposalInformation hstPropInfo, VisitSpecification visitSpec, Set<VisitSpecification> specComVisits) throws SQLException{
     
     int propId = hstPropInfo.getPhase2ID();
      
     debug("Attempting to update added visit " + visitSpec.getNumber());  
     
      //Insert or update of a visit writes a PP record and an SU Track record.
      updateSUTrack(propId, visitSpec);
      
      // updateProposalsProcessing inserts the record or, if one exists from an earlier deletion,
      // updates it and clears its deleted flag.
      updateProposalsProcessing( propId, "V", visitSpec.getNumber() );
      
      updateBrightObjectFields( propId, visitSpec, false );
      
      if(hstPropInfo.getPureParallelProposal()){
          //Update or insert parallels
          addOrUpdateParallelVisit(visitSpec);  
      }
      
      // Rebuilds the visit's sci_review rows: one for each instrument that must review it, and
      // none for the others.
      updateVisitSciReviewRecords(hstPropInfo,visitSpec);
      

    // New visits
    if (isSpecComVisit(visitSpec)) {
    // Create a SpecCom notification for new visit
        specComVisits.add(visitSpec);
    }
  
  }  
   

    /**
     * Same steps as for an added visit, plus deleting parallel_readout rows, and a
     * special-commanding check that compares the visit with its matched previous version.
     */
    private void updateChangedVisit(HSTProposalInformation hstPropInfo, VisitSpecification visitSpec, Set<VisitSpecification> addedSpecComVisits, Set<VisitSpecification> removedSpecComVisits) throws SQLException{

        int propId = hstPropInfo.getPhase2ID();
        
        debug("Attempting to update changed visit " + visitSpec.getNumber());
        
        updateSUTrack(propId, visitSpec);
            
        updateProposalsProcessing( propId, "V", visitSpec.getNumber() );
        
        updateBrightObjectFields( propId, visitSpec, false );

        if(hstPropInfo.getPureParallelProposal()){
            
            //Primary visit changed.  Update the parallel visit and
            //delete related readout records.
            addOrUpdateParallelVisit(visitSpec);
            // Readouts belong to the old version of the visit, so they are deleted after the
            // parallel_visit row is updated.
            deleteParallelReadouts(visitSpec);
        }
        
        //Update Sci_Review requirements        
        updateVisitSciReviewRecords(hstPropInfo,visitSpec);
                
        // Visit needs SpecCom, or its previous version did and it no longer does
        if (isSpecComVisit(visitSpec) ) {
            // A visit that still needs special commanding is resubmitted, because
            // notifySpecialCommanding replaces any earlier approval row.
            addedSpecComVisits.add(visitSpec);
        
        }else if( isSpecComVisit((VisitSpecification)HstChangeChecker.getMatchedObject(visitSpec))){
            // Reached only when the visit no longer needs special commanding but its matched
            // previous version did, so its approval row is deleted and the visit is listed as
            // removed.
            removedSpecComVisits.add(visitSpec);  
        }     
    }  
      

    /**
     * Update visits requiring SI review records. Called for specific added or changed visits.
     * Adds a sci_review row for each SI that should review the visit and
     * deletes the rows of all other SIs.
     * @param hstPropInfo
     * @param visitSpec
     */
    private void updateVisitSciReviewRecords(HSTProposalInformation hstPropInfo, VisitSpecification visitSpec) throws SQLException{
        
        //Get SIs for which I should be in requiring review
        Set<String> siRequiredList= getSIsRequiringSciReview(hstPropInfo,visitSpec);
        
        // When the visit needs review, one row is ensured for each required instrument, and the
        // rows of every other known instrument are deleted. When it needs none, a single delete
        // with a null SI removes all its rows.
        if(!siRequiredList.isEmpty()){
            
            //Make blind update for each SI in list
            for(String requiredSI : siRequiredList){
                
                // updateSciReview checks for an existing row first, so calling it again for the
                // same instrument adds no duplicate.
                updateSciReview(hstPropInfo,visitSpec,requiredSI);
            }
            
            //Remove visit from all NONE required SIS
            Set<String> fullSIList = getAllSIsThatCouldRequireSciReview();
            
            // Example: required {ACS}, all known {ACS, WFC3, STIS}; after this loop {WFC3, STIS}
            // remain and their rows are deleted. An instrument required but not in the full list
            // is simply absent and changes nothing.
            for(String requiredSI : siRequiredList){
                    fullSIList.remove(requiredSI);
            }
           
           //any left over have sci review requirement removed.
           if(!fullSIList.isEmpty()){  
               for(String notRequiredSI : fullSIList){
                  deleteFromSciReview(hstPropInfo,visitSpec,notRequiredSI);
               }
           }
            
            
        }else{
            
            //Single call to remove visit from ALL SIs
            deleteFromSciReview(hstPropInfo,visitSpec,null);
            
        }      
       
            
    }
    
    /**
     * Determines the SIs that should review the visit from the proposal category
     * and the visit's exposures.
     * 
     * @param hstPropInfo
     * @param visitSpec
     * @return returns list of unique string SI names.
     */
    private static Set<String> getSIsRequiringSciReview(HSTProposalInformation hstPropInfo,VisitSpecification visitSpec){
        
        // A set, so each instrument appears once even if many exposures use it.
        Set<String> siSet = new HashSet<String>();
        
        // A null category is treated as "GO" so that the prefix tests below never see null.
        String category = hstPropInfo.getCategory();
        if ( category == null ) {
            category = "GO";
        }
        
        // cal: pure parallel proposals, the exact category "CAL/ACS", and any category ending in
        // "ERO". synphot: categories starting with CAL, ENG or SM. "CAL/ACS" sets both, and the
        // cal branch below is tested first.
        boolean cal = hstPropInfo.getPureParallelProposal() || "CAL/ACS".equals( category ) || category.endsWith( "ERO" );
        boolean synphot = category.startsWith( "CAL" ) || category.startsWith( "ENG" ) || category.startsWith( "SM" );
        
        for ( ExposureSpecification exposure : visitSpec.getExposures() ) {
            
            String instrument = exposure.getInstrumentUsage().getInstrument();
            // Exposures with no instrument, or with the spacecraft pseudo-instrument "S/C", never
            // require review.
            if ( instrument != null && !"S/C".equals(instrument) ) {
            
                // Renamed to "NIC" here and in getAllSIsThatCouldRequireSciReview, so both sets
                // use the same name and the delete loop leaves the required row alone.
                if ("NICMOS".equals(instrument)){
                    instrument = "NIC"; //Fix for legacy instrument names
                }
                
                if ( cal ) {
                    siSet.add(instrument); // If the proposal is Cal or Parallel, any exposure indicates it should be reviewed.
                }
                else if ( !synphot && ( "WFC3".equals( instrument ) || !exposure.isParallel() ) ) {
                    // Outside cal and synphot categories, any primary exposure counts, and so does
                    // a WFC3 exposure even if it is parallel. For example, under "GO" a parallel
                    // ACS exposure is skipped here, while a parallel WFC3 exposure is added.
                    siSet.add(instrument);
                }
                else if(exposure.hasBrightObjectHealthAndSafetyConcern() && exposure.isExternalTarget() ){
                    // Otherwise, for instance any exposure in a category starting with "ENG", the
                    // instrument is added only when the exposure has a bright-object
                    // health-and-safety concern and an external target.
                    siSet.add(instrument);
                }
            }
        }
        
        return siSet;
        
    }     
    
    /**
     * Every instrument the constraint manager knows, renamed and filtered the same way as in
     * getSIsRequiringSciReview, so differences between the two sets are real instrument
     * differences.
     */
    private static Set<String> getAllSIsThatCouldRequireSciReview(){
        Set<String> siSet = new HashSet<String>();
        
        
        //HST Instruments
        Vector<Instrument> allInstruments =  HstConstraintManager.getInstance().getAllInstruments();
        for(Instrument inst: allInstruments ){
            
            //FIX NICMOS legacy instruments
            String name = inst.getName();
            if("NICMOS".equals(name)){
                name = "NIC";
            }
            
           // "S/C" is left out because sci_review never holds rows for it.
           if(!"S/C".equals(name)){
               siSet.add(name);
           }
           
           
           
        } 
        
        return siSet;
        
    }
    

    /**
     * Inserts a sci_review record for the visit and SI unless one already exists.
     * @param hstPropInfo
     * @param visitSpec
     * @param si
     */
    private void updateSciReview(HSTProposalInformation hstPropInfo, VisitSpecification visitSpec, String si) throws SQLException {
               
        // Check-then-insert: a row for this prop_id, visit_id and SI is added only if none exists,
        // so repeated calls are idempotent.
        int propId = hstPropInfo.getPhase2ID();
        String visitId = visitSpec.getNumber();

        ResultSet rs = null;

        String query = "select * from sci_review where prop_id = ? and visit_id = ? and si = ?";

        debug("Query: " + query);
        debug(String.format("%s, %s, %s",
                propId, visitId, si));

        PreparedStatement preparedStatement = fAssistConnection.prepareStatement(query);
        preparedStatement.setInt(1, propId);
        preparedStatement.setString(2, visitId);
        preparedStatement.setString(3, si);
        preparedStatement.setQueryTimeout(15);
        rs = preparedStatement.executeQuery();

        // An existing row is left untouched, and nothing is logged as an error.
        if (rs.next()) {

            debug("Found existing sci_review record, doing nothing.");

        } else {

            query = "insert into sci_review (prop_id, visit_id, si) values (?, ?, ?)";

            debug("Insert: " + query);
            debug(String.format("%s, %s, %s",
                    propId, visitId, si));

            preparedStatement.close();
            preparedStatement = fAssistConnection.prepareStatement(query);
            preparedStatement.setInt(1, propId);
            preparedStatement.setString(2, visitId);
            preparedStatement.setString(3, si);
            preparedStatement.setQueryTimeout(15);
            int rowCount = preparedStatement.executeUpdate();

            // A zero row count is logged with error(), which sets the rollback flag.
            if (rowCount > 0) {
                debug("Inserted into sci_review for prop_id=" + propId + ", visit=" + visitId + ", SI=" + si);
            } else {
                error("Failed to insert into sci_review for prop_id=" + propId + ", visit=" + visitId + ", SI=" + si);
            }
        }

        rs.close();
        preparedStatement.close();
      
        
        
    }
    
    /**
     * A null si removes the visit's rows for every instrument, and a non-null si removes only that
     * instrument's row. Deleting no rows is not reported.
     */
    private void deleteFromSciReview(HSTProposalInformation hstPropInfo, VisitSpecification visitSpec, String si) throws SQLException {
        
        int propId = hstPropInfo.getPhase2ID();
        String visitId = visitSpec.getNumber();
        
        String query = "delete from sci_review where prop_id = ? and visit_id = ?";
        if (si != null) {
            query += " and si = ?";
        }
        
        
        debug("Delete: " + query);
        debug(String.format("%s, %s, %s", 
                propId, visitId, si));
        
        PreparedStatement preparedStatement = fAssistConnection.prepareStatement(query);
        preparedStatement.setInt(1, propId);
        preparedStatement.setString(2, visitId);
        if (si != null) {
            preparedStatement.setString(3, si);
        }
        preparedStatement.setQueryTimeout(15);
        preparedStatement.executeUpdate();
        preparedStatement.close();
        
    }
    
     
     /**
     * Gets the string representation of SU_ID used as the primary key for
     * SU_TRACK.
     * 
     * @param propId
     * @param visitId
     * @return String
     */
    protected static String getSUId(int propId, String visitId){        
    
        // Five-digit zero-padded proposal id followed by the visit id right-justified to width
        // two; longer values are not cut. For example (123, "1") gives "00123 1", (8000, "AB")
        // gives "08000AB" and (123456, "ABC") gives "123456ABC".
        return String.format("%05d%2s", propId, visitId);
    
    }

        
    /**
     * Builds the su_track status comment: the status in quotes, then the current time formatted in
     * the America/New_York zone, for example a weekday, month, day, time, zone and year.
     */
    private static String getStatusComment( String status ) {
        
        Calendar calendar = GregorianCalendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat( "EEE MMM d HH:mm:ss z yyyy" );
        dateFormat.setTimeZone( TimeZone.getTimeZone( "America/New_York" ) );
        
        String timestamp = dateFormat.format( calendar.getTime() );
        
        return "Set to \"" + status + "\" by APT Change Checker.  Time: " + timestamp;        
    }
   
   /**
    * True as soon as any exposure has the SpecCom flag, any QASISTATES, QESIPARMS or QELOGSHEET
    * entry, or the high WFC3 deuterium setting. A visit with no exposures returns false.
    */
   private static boolean isSpecComVisit(VisitSpecification visitSpecification) {
       for (ExposureSpecification exp : visitSpecification.getExposures()) {
           
           //Look at all HST exposureSpec constraints to determine if
           //SpecCom or serious spacecraft attention is required
           if (!exp.getSpecCom() && 
                   (exp.getQasistates().isEmpty() && exp.getQesiparms().isEmpty() && 
                    exp.getQelogsheet().isEmpty()) &&
                   !
                   exp.isWFC3DeuteriumHigh() 
                   
            ) {
               // This exposure needs none of them, so the next exposure is checked.
               continue;
           }
           
           return true;
       }
       return false;
   }     

   /**
    * Each visit needing special commanding gets a fresh approval request: any existing
    * spec_com_approval row is deleted first, then insert_spec_com runs. After that the removed
    * visits' rows are deleted, and one email lists both groups.
    */
   private void notifySpecialCommanding(HSTProposalInformation hstPropInfo, Set<VisitSpecification> visitSpecComList, Set<VisitSpecification> removedSpecComVisits) throws SQLException{
       
       
       
       ResultSet rs = null;
       
       // Copy taken before the loop and passed to the email; it holds the same visits as
       // visitSpecComList.
       Set<VisitSpecification> approvedVisits = new TreeSet<VisitSpecification>( visitSpecComList );        
       
       int propId = hstPropInfo.getPhase2ID();

       for ( VisitSpecification visit : visitSpecComList ) {
           
           
       
           String visitId = visit.getNumber();
           
           ///////////////////////////////////////////////////////////////////////
           // Does visit already have a spec_com_approval record?
           /////////////////////////////////////////////////////////////////////
           
           String query = "select decision from spec_com_approval where prop_id = ? AND visit_id = ?";
           debug("Query: " + query);
           debug(String.format("%d, %s", propId, visitId));
           
           PreparedStatement preparedStatement = fAssistConnection.prepareStatement(query);
           preparedStatement.setInt(1, propId);
           preparedStatement.setString(2, visitId);
           preparedStatement.setQueryTimeout(15);
           rs = preparedStatement.executeQuery();
               
           // Any earlier decision is discarded, and its value is only written to the debug log, so
           // a changed visit must be approved again.
           if ( rs.next() ) {
               
               // If a record exists remove it before inserting a new record.
               debug( "Removing record found where decision was: " + rs.getString("decision"));
               
               deleteFromSpecComApproval(propId, visitId );                  
           }
           
           rs.close();
           
           
           // insert_spec_com is executed as its own statement with the proposal and visit as its
           // two parameters; a zero update count is logged with error().
           query = "insert_spec_com ?, ?";
           debug("Insert: " + query);
           debug(String.format("%d, %s", propId, visitId));
           
           preparedStatement.close();
           preparedStatement = fAssistConnection.prepareStatement(query);
           preparedStatement.setInt(1, propId);
           preparedStatement.setString(2, visitId);
           preparedStatement.setQueryTimeout(15);
           int rowCount = preparedStatement.executeUpdate();
           if(rowCount > 0){
               debug("Successfully inserted spec_com_approval record for prop_id=" + propId + ", visit=" + visitId);
           }else{
               error("Failed to insert spec_com_approval record for prop_id=" + propId + ", visit=" + visitId);
           }
           preparedStatement.close();
           
       }
       
       // For each of the removed spec com visits delete their spec_com_approval record
       for ( VisitSpecification removedSpecComVisit : removedSpecComVisits ) {
           
           // Deleting rows that do not exist is harmless, since deleteFromSpecComApproval ignores
           // the row count. When both sets are empty, no email is sent.
           deleteFromSpecComApproval( propId, removedSpecComVisit.getNumber() );           
       }
       
       
       
      
  // Don't create an empty email message.
  if ( approvedVisits.size() != 0 || removedSpecComVisits.size() != 0 ) {
      // Create and send notification
      sendSpecComEmail( hstPropInfo, approvedVisits, removedSpecComVisits );
  }
   }

   /**
     * Executes a query to delete a visit from the spec_com_approval table.
     * 
     */
   private void deleteFromSpecComApproval(int propId, String visitId) throws SQLException{
       
       
       
       
       // Deletes every approval row for the visit, whatever its decision, and does not report how
       // many rows went.
       final String query = "delete from spec_com_approval where prop_id = ? AND visit_id = ?";
       debug("Delete: " + query);
       debug(String.format("%d, %s", propId, visitId));
       
       PreparedStatement preparedStatement = fAssistConnection.prepareStatement(query);
       preparedStatement.setInt(1, propId);
       preparedStatement.setString(2, visitId);
       preparedStatement.setQueryTimeout(15);
       preparedStatement.executeUpdate();
       preparedStatement.close();
  }
   
   /**
    * The body is the proposal information text, then one "Visit ID:" line for each approved visit,
    * then the same for removed visits. A send failure is logged with error(), so it also sets the
    * rollback flag.
    */
   private void sendSpecComEmail( 
       HSTProposalInformation hstPropInfo,
       Set<VisitSpecification> visits,
       Set<VisitSpecification> removedSpecComVisits ) {
       
       
    int propId = hstPropInfo.getPhase2ID();
       SpecialCommandingEmail message = new SpecialCommandingEmail( propId );
       message.addRecipients( getSpecComMailAddress() );
       
       StringBuilder specComVisitList = new StringBuilder();
       
       specComVisitList.append( hstPropInfo.propFileProposalInfo() );
       specComVisitList.append( "Visit List\n==========\n" );
       
       for ( VisitSpecification visit : visits ) {
           specComVisitList.append( "Visit ID: " ).append( visit.getNumber() ).append("\n");
       }
       
       // The removed-visit heading is written even when that list is empty.
       specComVisitList.append( "\nRemoved Visit List\n==================\n" );
       
       for ( VisitSpecification visitSpec : removedSpecComVisits ) {
           specComVisitList.append( "Visit ID: " ).append( visitSpec.getNumber() ).append("\n");
       }
       
       message.setBody( specComVisitList.toString() );
       
       try {
           message.sendMessage();
       }
       catch ( MessagingException e ) {
           error("Failure to send Spec Com email: " + e.getMessage());
           e.printStackTrace();
       }

   }
   
   
    /**
     * The recipient depends only on whether the controller reports database test mode.
     */
    private String getSpecComMailAddress() {
        
        // Put in test messaging if test database specified.
        if ( AptController.isHstDbTestMode() ) {
            return "spec-com-test@notices.example";
        }
        
        return "spec-com-notice@notices.example";
    }
   
   /**
    * Mails POPs about changed or removed visits that have parallel matches in the latest baselined
    * parallel set. With no baselined set nothing is sent. An SQLException is logged with error()
    * instead of being thrown, so it still sets the rollback flag.
    */
   private void notifyPOPsChange(HSTProposalInformation hstPropInfo, Set<VisitSpecification> changedVisits, Set<VisitSpecification> removedVisits) {
       
           try {
           
               //Find currently baselined parallel set
               String parSetId = null;
               // Picks the par_set_id whose base_date is the latest among baselined sets; if
               // several share that date, only the first row returned is used.
               ResultSet rs = executeQuery( "select par_set_id from par_set where baselined='Y' and base_date = (select max(base_date) from par_set where baselined='Y')" );
               if ( rs.next() ) {
                  parSetId = rs.getString( 1 );  
               }
               // executeQuery leaves the statement of its result set open; closing it closes both.
               rs.getStatement().close();
               // The statement is closed before the result set, because the private executeQuery
               // hands back only the result set.
               rs.close();
               
               if(parSetId != null){
               
                   // Which changed visits have matches that may be affected?
                   Map<VisitSpecification,String> changedVisitMap =  new TreeMap<VisitSpecification,String>();
                   for ( VisitSpecification visit : changedVisits ) {
                       //Lookup which parallel visits were matched.
                       String matchedVisit = lookupMatchedVisits(hstPropInfo.getPhase2ID(), visit.getNumber(), parSetId);
                       // An empty string means no matched parallel visits and no matched
                       // opportunity, so the visit is left out of the report.
                       if(!matchedVisit.isEmpty()){
                           changedVisitMap.put( visit, matchedVisit );
                       }
                   }
                   
                   // Which removed visits have matches that may be affected?
                   Map<VisitSpecification, String> removedVisitMap =  new TreeMap<VisitSpecification,String>();
                   for ( VisitSpecification visit : removedVisits ) {
                       //Lookup which parallel visits were matched.
                       String matchedVisit = lookupMatchedVisits(hstPropInfo.getPhase2ID(), visit.getNumber(), parSetId);
                       if(!matchedVisit.isEmpty()){
                           removedVisitMap.put( visit, matchedVisit );
                       }
                   }
                   
                   
               
               
                   // Only visits with something to report are listed, so an email goes out only if
                   // at least one map has an entry.
                   if ( ( changedVisitMap.size() > 0 ) || ( removedVisitMap.size() > 0 ) ) {
                       // Send email to POPs listing the visits that caused the POPs notification.
                      sendPOPsChangeEmail(hstPropInfo, changedVisitMap, removedVisitMap );
                   }
               }
           } 
           catch ( SQLException e ) {
                error("SQLException: " + e.getMessage());
            }  
   }  
   
   
   
   /**
    * Returns one line for each matched parallel visit, a single "   None" line when there are no
    * matches but an opportunity is matched, or an empty string when there are neither. For
    * example, rows (12345, "01") and (12346, "A3") give "   12345 01\n   12346 A3\n".
    */
   private String lookupMatchedVisits(Integer propId, String visit, String parSetId) throws SQLException {
       
       
       boolean foundMatches = false;
       StringBuilder sb = new StringBuilder();
       
       //Lookup which parallel visits were matched.
       final String query = "select par_prop_id, par_visit_id from par_orb_match " +
                    "where prop_id = ? and visit_id = ?" +
                    " and par_set_id = ?";
       
       PreparedStatement preparedStatement = fAssistConnection.prepareStatement(query);
       preparedStatement.setInt(1, propId);
       preparedStatement.setString(2, visit);
       preparedStatement.setString(3, parSetId);
       preparedStatement.setQueryTimeout(15);
       ResultSet rs = preparedStatement.executeQuery();
       while ( rs.next() ) {
           foundMatches = true;
           sb.append( "   " ).append( rs.getString( 1 ) ).append( " " ).append( rs.getString( 2 ) ).append( "\n" );
       }
       rs.close();
       preparedStatement.close();
       
       // If no visits matched to this visit but it has a matched opportunity, report none
       if ( !foundMatches ) {
           // The extra opportunity lookup runs only when no parallel visits were matched.
           if ( hasMatchedOpportunity(propId, visit, parSetId) ) {
               sb.append( "   None\n" );
           }
       }
       
       return sb.toString();
       
       
   }
   
   /**
    * True when opportunity_orbit has at least one row for this visit in the given parallel set.
    */
   private boolean hasMatchedOpportunity( Integer propId, String visit, String parSetId ) throws SQLException {
       
       final String query = "select opp_id, orbit_num from opportunity_orbit " +
                    "where prop_id = ? and visit_id = ?" +
                    " and par_set_id = ?";
       
       PreparedStatement preparedStatement = fAssistConnection.prepareStatement(query);
       preparedStatement.setInt(1, propId);
       preparedStatement.setString(2, visit);
       preparedStatement.setString(3, parSetId);
       preparedStatement.setQueryTimeout(15);
       ResultSet resultSet = preparedStatement.executeQuery();
       boolean matchedOpp = false;
       // The loop walks every row, but any single row is enough to make the result true.
       while ( resultSet.next() ) {
           matchedOpp = true;
       }       
       resultSet.close();
       preparedStatement.close();
       
       return matchedOpp;
   }
   
   private ResultSet executeQuery(String query) throws SQLException{
       return HstDBUpdater.executeQuery(query, fAssistConnection);      
   }
   
   /**
    * Returns only the result set and leaves its statement open; the caller closes it through
    * ResultSet.getStatement(), as notifyPOPsChange does.
    */
   private static ResultSet executeQuery(String query, Connection connection) throws SQLException{
       
       PreparedStatement preparedStatement = connection.prepareStatement(query);
       preparedStatement.setQueryTimeout(15);
       return preparedStatement.executeQuery();
   }
   
   /**
    * Builds a changed section and a deleted section, each written only if its map has entries.
    * Every visit gets its number followed by the matched-visit text from lookupMatchedVisits. A
    * send failure goes to error().
    */
   private void sendPOPsChangeEmail( 
       HSTProposalInformation hstPropInfo,
       Map<VisitSpecification, String> changedVisitMap, 
       Map<VisitSpecification, String> removedVisitMap ) {
       
       
       POPsChangeEmail message = new POPsChangeEmail( hstPropInfo.getPhase2ID() );
       message.addRecipients( getPOPsChangeMailAddress() );
       
       StringBuilder report = new StringBuilder();
       
       if ( !changedVisitMap.isEmpty() ) {
           
           report.append( "Changed Primary Visits\n======================\n" );
           for ( VisitSpecification visit : changedVisitMap.keySet() ) {
               report.append( "\n Changed Primary Visit: " ).append( visit.getNumber() ).append( "\n" ).append( "  Matched Parallel Visits:\n" );
               report.append( changedVisitMap.get( visit ) );
           }
           report.append( '\n' );
       }
       
       if ( !removedVisitMap.isEmpty() ) {
           
           report.append( "Deleted Primary Visits\n======================\n" );
           for ( VisitSpecification visit : removedVisitMap.keySet() ) {
               report.append( "\n Deleted Primary Visit: " ).append( visit.getNumber() ).append( "\n" ).append( "  Matched Parallel Visits:\n" );
               report.append( removedVisitMap.get( visit ) );
           }
           report.append( '\n' );
       }
       
       // The prolog is captured before the proposal header is added, so getChangeReportProlog
       // returns only the visit sections.
       fChangeReportProlog = report.toString();
       
       // Inserting at index 0 puts the proposal information ahead of the sections in the mailed
       // body.
       report.insert( 0, hstPropInfo.propFileProposalInfo() );
       
       message.setBody( report.toString() );
       
       try {
           message.sendMessage();
       }
      catch ( MessagingException e ) {
           error("Failure to send POPs change email: " + e.getMessage());
           e.printStackTrace();
       }
      
   }
   
   
   /**
    * Like getSpecComMailAddress, the choice depends only on database test mode.
    */
   private String getPOPsChangeMailAddress() {
       
       // Put in test messaging if test database specified.
       if ( AptController.isHstDbTestMode() ) {
           return "pops-change-test@notices.example";
       }
       return "pops-change-notice@notices.example";
   }
   
   /**
    * Returns {internal_su, external_su}. Each target counts as internal only when it is an
    * InternalPredefinedTarget; every other target counts as external.
    */
   private static String[] getInternalExternalStatus(VisitSpecification visitSpec){
       
       //Values for internal_su and external_su: "all", "some" or "none"
       String[] result = {"none", "none"};
    
    boolean internal = false;
    boolean external = false;
    
    for(Target target : visitSpec.getTargets()){
        
        if(target instanceof PredefinedTarget.InternalPredefinedTarget){
            internal = true;
        }else{
           external = true; 
        }
        
        //Both found, no need to continue
        if ( internal && external ) {
            // Once both kinds have been seen the answer cannot change, so the remaining targets
            // are skipped.
            break;
        }
        
    }

    
    
    //Four cases.
    if (internal && external){
        // Visit contains both internal and external targets.
        result[0] = "some";
        result[1] = "some";
    } else if (internal) {
        // Examples: two internal targets give {"all","none"}; one internal and one external give
        // {"some","some"}; only external give {"none","all"}; no targets give {"none","none"}.
        result[0] = "all";
        result[1] = "none";
    } else if (external) {
        result[0] = "none";
        result[1] = "all";
    } else {
        result[0] = "none";
        result[1] = "none";
    } 
    
    return result;
   }
   
   
   /**
    * Called for each added or changed visit.
    * Inserts or updates the visit's su_track record by calling _updateSUTrack
    * with status "implementation", the internal/external target status and the active flag.
    * @param propId
    * @param visitSpec
    */
   protected void updateSUTrack(int propId, VisitSpecification visitSpec) throws SQLException
   {
      
      // The su_track key, from the same formatting getSUId applies when deleting.
      String suId = getSUId(propId, visitSpec.getNumber()); // generate SUID Name
      String statusValue = "implementation";
      String[] suInformation = getInternalExternalStatus(visitSpec);
      // The visit is active only if it is not on hold and has no on-hold-for value; if either is
      // set it is written as "N".
      boolean activeFlag = !visitSpec.getOnHold() && visitSpec.getOnHoldFor() == null; // active flag
      
      // Internal_SU - all, none, some
      // External_SU - all, none, some
      _updateSUTrack( propId, visitSpec.getNumber(), suId, statusValue, suInformation, activeFlag );
   
   }
 
   
   
   /** 
    * Inserts a new su_track record, or updates the existing one.
    * @param propId
    * @param visitId
    * @param suId
    * @param status
    * @param internalExternalSU
    * @param activeFlag
    */
   protected void _updateSUTrack(int propId, String visitId, String suId, String status, String[] internalExternalSU,
    boolean activeFlag) throws SQLException {
      
      // Three cases keyed by sunit_id. With no row, one is inserted. With a row whose visit has a
      // proposals_processing record marked deleted, the row is fully reset. With any other row,
      // only the status fields are refreshed.
      ResultSet rs = null;
      
      String query = "select * from su_track where sunit_id = ?";
      debug("Query: " + query);
      debug(suId);  
      
      PreparedStatement preparedStatement = fAssistConnection.prepareStatement(query);
      preparedStatement.setString(1, suId);
      preparedStatement.setQueryTimeout(15);
      rs = preparedStatement.executeQuery();
      
      
      // The comment is built once, so every branch stores the same timestamp text.
      String comment = getStatusComment( status );
      
      
      // An su_track row exists. The next lookup decides whether this is a visit coming back after
      // deletion or an ordinary change.
      if ( rs.next() ) {
          
          // If SU_TRACK record exists, we want to see if the PP record for the visit
          // is marked as deleted, in which case the SU record is reset.

          query = "select * from proposals_processing where prop_id = ? and entity_type = 'V' and entity_deleted = 'Y' and visit_id = ?";
          debug("Query: " + query);
          debug(String.format("%d, %s",
                  propId, visitId));
          
          preparedStatement.close();
          preparedStatement = fAssistConnection.prepareStatement(query);
          preparedStatement.setInt(1, propId);
          preparedStatement.setString(2, visitId);
          preparedStatement.setQueryTimeout(15);
          rs = preparedStatement.executeQuery();
           
          // The visit was marked deleted in proposals_processing, so planning state is reset:
          // lrp_state goes back to not_ready, est_orbits to 0, spss_prep_done to 'N', and the
          // active flag is written in either direction.
          if (rs.next()) {
              
              // SU Track record exists as well as a visit delete record.
              query = "update su_track set status = ?, status_comment = ?, active_flag = ?, " +
                  "lrp_state = 'not_ready', internal_su = ?, external_su = ?, " +
                  "est_orbits = 0, spss_prep_done = 'N' where sunit_id = ?";
              debug("Update: " + query);
              debug(String.format("%s, %s, %s, %s, %s, %s", 
                      status, comment, (activeFlag) ? "Y" : "N", internalExternalSU[0], internalExternalSU[1], suId));
              
              preparedStatement.close();
              preparedStatement = fAssistConnection.prepareStatement(query);
              preparedStatement.setString(1, status);
              preparedStatement.setString(2, comment);
              preparedStatement.setString(3, (activeFlag) ? "Y" : "N");
              preparedStatement.setString(4, internalExternalSU[0]);
              preparedStatement.setString(5, internalExternalSU[1]);
              preparedStatement.setString(6, suId);
              preparedStatement.setQueryTimeout(15);
              int rowCount = preparedStatement.executeUpdate();
              if(rowCount > 0){
                  debug("Updated su_track for previously deleted SU=" + suId);
              }
              else{
                  error("Failed to update su_track for previously deleted SU=" + suId);
              }
                  
          } else {
              
              //* Normal SU update *//
              
              query = "update su_track set status = ?, status_comment = ?, ";
              
              // In the ordinary update the active flag is written only to set it to "N", so a row
              // already inactive stays inactive even when the visit is now active.
              if(!activeFlag){
                  //Only change active state if it is being inactivated
                  query += "active_flag = ?, ";
              }
              
              query +=  "internal_su = ?, external_su = ?, spss_prep_done = 'N' where sunit_id = ?";
              debug("Update: " + query);
              debug(String.format("%s, %s, (active  %s), %s, %s, %s", 
                      status, comment, activeFlag, internalExternalSU[0], internalExternalSU[1], suId));
              
              preparedStatement.close();
              preparedStatement = fAssistConnection.prepareStatement(query);
              // A running index keeps the bindings in step with the optional column: an active
              // visit binds five parameters with suId fifth, an inactive one binds six with "N"
              // third.
              int i = 1;
              preparedStatement.setString(i++, status);
              preparedStatement.setString(i++, comment);
              if(!activeFlag){
                preparedStatement.setString(i++, "N");
              }
              preparedStatement.setString(i++, internalExternalSU[0]);
              preparedStatement.setString(i++, internalExternalSU[1]);
              preparedStatement.setString(i++, suId);
              preparedStatement.setQueryTimeout(15);
              int rowCount = preparedStatement.executeUpdate();
              if(rowCount > 0){
                  debug("Updated su_track for existing SU=" + suId);
              }else{
                  error("Failed to update su_track for existing SU=" + suId);
              }
          }
      } else {
          
          // New SU track record
          query = "insert into su_track (prop_id, visit_id, status, status_comment, active_flag, " +
              "lrp_state, est_orbits, internal_su, external_su, vcw_required) " +
              "values (?, ?, ?, ?, ?, 'not_ready', 0, ?, ?, 'D')";
          debug("Insert: " + query);
          debug(String.format("%d, %s, %s, %s, %s, %s, %s", 
                  propId, visitId, status, comment, (activeFlag) ? "Y" : "N", internalExternalSU[0], internalExternalSU[1]));
          
          // A new row starts with lrp_state not_ready, est_orbits 0 and vcw_required 'D'. The
          // insert names prop_id and visit_id but not sunit_id.
          preparedStatement.close();
          preparedStatement = fAssistConnection.prepareStatement(query);
          preparedStatement.setInt(1, propId);
          preparedStatement.setString(2, visitId);
          preparedStatement.setString(3, status);
          preparedStatement.setString(4, comment);
          preparedStatement.setString(5, (activeFlag) ? "Y" : "N");
          preparedStatement.setString(6, internalExternalSU[0]);
          preparedStatement.setString(7, internalExternalSU[1]);
          preparedStatement.setQueryTimeout(15);
          int rowCount = preparedStatement.executeUpdate();
          if(rowCount > 0){
              debug("Inserted new SU into su_track for SU=" + suId);
          }else{
              error("Failed to insert new SU into su_track for SU=" + suId);
          }
      }
      
      // Closes the result set still held, which in the existing-row branch is the one from the
      // second lookup.
      rs.close();
      preparedStatement.close();
      
     
   }
   


   /**
    * Removes the su_track row outright, unlike the proposals_processing record, which is only
    * flagged as deleted.
    */
   private void deleteFromSUTrack(int propId, VisitSpecification vspec) throws SQLException{
       
      String suId = getSUId(propId, vspec.getNumber()); 
      
      String query = "delete from su_track where sunit_id = ?";
      debug("Delete: " + query);
      debug(suId);
      
      PreparedStatement preparedStatement = fAssistConnection.prepareStatement(query);
      preparedStatement.setString(1, suId);
      preparedStatement.setQueryTimeout(15);
      preparedStatement.executeUpdate();
      preparedStatement.close();
      
   }
   
 /**
  * Inserts or updates the visit's parallel_visit row with its pure parallel observation,
  * opportunity and orbit number, keyed by prop_id and visit_id.
  */
 private void addOrUpdateParallelVisit(VisitSpecification visitSpec) throws SQLException
   {   
 
     PureParallelOpportunity.Visibility nonStandardVisibility = visitSpec.getVisibilityOverride();
     // The proposal id here comes from the visit's own document, not from the
     // HSTProposalInformation that the other callers use.
     int propId = visitSpec.getTinaDocument().getPhase2ID();
     int orbitNum = 0;
     
     // Orbit number stays 0 unless the visit overrides the opportunity visibility.
     if ( nonStandardVisibility != null )
     {
       orbitNum = nonStandardVisibility.getOrbitNumber();
     }
     
     PureParallelObservation parObs = visitSpec.getPureParallelObservation();
     PureParallelOpportunity opp = parObs.getOpportunity();
     // An observation with no opportunity stores an empty opp_id.
     String oppId = (opp == null) ? "" : opp.getID();
     String obsId = parObs.getID();
     String visitId = visitSpec.getNumber();
     
     
     // Is there a matching row?
     String query = "select * from parallel_visit where prop_id = ? and visit_id = ?";
     ResultSet rs = null;
     
     PreparedStatement preparedStatement = fAssistConnection.prepareStatement(query);
     preparedStatement.setInt(1, propId);
     preparedStatement.setString(2, visitId);
     preparedStatement.setQueryTimeout(15);
     rs = preparedStatement.executeQuery();
     // An existing row is updated in place. Otherwise the else branch inserts one, so each visit
     // ends with a single row.
     if (rs.next())
     {
        // Update existing row
        query = "update parallel_visit set obs_id = ?, opp_id = ?, orbit_num = ? " + 
            "where prop_id = ? and visit_id = ?";
        
        debug("Query: " + query);
        debug(String.format("%s, %s, %d, %d, %s", obsId, oppId, orbitNum, propId, visitId));
        preparedStatement.close();
        preparedStatement = fAssistConnection.prepareStatement(query);
        preparedStatement.setString(1, obsId);
        preparedStatement.setString(2, oppId);
        preparedStatement.setInt(3, orbitNum);
        preparedStatement.setInt(4, propId);
        preparedStatement.setString(5, visitId);
        preparedStatement.setQueryTimeout(15);
        int rowCount = preparedStatement.executeUpdate();
        if(rowCount > 0){
            debug("Updated parallel_visit for obs_id = " + obsId + " and visit_id = " + visitId);
        }
        else{
            error("Failed to update parallel_visit for obs_id = " + obsId + " and visit_id = " + visitId);
        }
    }
    else
    {
        // No row yet for this visit, so all five columns are inserted.
        query =  "insert into parallel_visit (prop_id, visit_id, obs_id, opp_id, orbit_num) values (?, ?, ?, ?, ?)";
        
        debug("Query: " + query);
        debug(String.format("%d, %s, %s, %s, %d", propId, visitId, obsId, oppId, orbitNum));
        
        preparedStatement.close();
        preparedStatement = fAssistConnection.prepareStatement(query);
        preparedStatement.setInt(1, propId);
        preparedStatement.setString(2, visitId);
        preparedStatement.setString(3, obsId);
        preparedStatement.setString(4, oppId);
        preparedStatement.setInt(5, orbitNum);
        preparedStatement.setQueryTimeout(15);
        int rowCount = preparedStatement.executeUpdate();
        if(rowCount > 0){
            debug("Inserted parallel_visit for obs_id = " + obsId + " and visit_id = " + visitId);
        }
        else{
            error("Failed to insert parallel_visit for obs_id = " + obsId + " and visit_id = " + visitId);
        }
    }
     preparedStatement.close();
   }

 /**
  * Removes the visit's parallel_visit row; zero rows deleted is not reported.
  */
 private void deleteParallelVisit(VisitSpecification visitSpec) throws SQLException{
     
           
     int propId = visitSpec.getTinaDocument().getPhase2ID();
     String visitId = visitSpec.getNumber();
     
     String query = "delete from parallel_visit where visit_id = ? and prop_id = ?";
     
     PreparedStatement preparedStatement = fAssistConnection.prepareStatement(query);
     preparedStatement.setString(1, visitId);
     preparedStatement.setInt(2, propId);
     debug("Query: " + query);
     debug(visitId);
     preparedStatement.setQueryTimeout(15);
     preparedStatement.executeUpdate();
     preparedStatement.close();
      
 }
 
 /**
  * Removes every parallel_readout row for the visit; updateChangedVisit also uses it when a
  * primary visit changes.
  */
 private void deleteParallelReadouts(VisitSpecification visitSpec) throws SQLException{
          
    
    int propId = visitSpec.getTinaDocument().getPhase2ID();
    String visitId = visitSpec.getNumber();
    
    String query = "delete from parallel_readout where visit_id = ? and prop_id = ?";
    PreparedStatement preparedStatement = fAssistConnection.prepareStatement(query);
    preparedStatement.setString(1, visitId);
    preparedStatement.setInt(2, propId);
    debug("Query: " + query);
    debug(visitId);    
    preparedStatement.setQueryTimeout(15);
    preparedStatement.executeUpdate();
    preparedStatement.close();
     
}

    /**
     * Updates proposals_processing and target_track for added, changed
     * and deleted targets.
     *
     * Removed or changed targets are only updated unless they are used in a visit
     * that is not allowed to change.
     * @param hstPropInfo
     * @param addedTargets
     * @param changedTargets
     * @param deletedTargets
     * @throws SQLException
     */
    public void updateTargets( HSTProposalInformation hstPropInfo, TreeSet<NumberedTarget> addedTargets, TreeSet<NumberedTarget> changedTargets, TreeSet<NumberedTarget> deletedTargets ) throws SQLException {

        // Targets follow the same pattern as visits: deletions first, then additions, then
        // changes. Deletions and changes are refused for any target that updateVisits recorded as
        // used by a refused visit.
        int propId = hstPropInfo.getPhase2ID();
        for ( NumberedTarget deletedTarget : deletedTargets ) {
            // Added targets below get no such check; only deleted and changed targets are tested.
            if(isTargetChangeAllowed(deletedTarget)){

                debug("Updating deleted target " + deletedTarget.getNumber());

                // mark target as deleted in proposals_processing                
                deleteFromProposalsProcessing( propId, "T", deletedTarget.getNumber().toString() );

                //Remove target from tracking
                deleteTargetTrackRecord(propId, deletedTarget.getNumber());


            }else{

                String message = "Attempted Illegal Database deletion of target " + deletedTarget.getNumber() + ":\n" +
                "  ** Target used in visit that is not allowed to change.";
                
                // As with visits, plib.force turns the refusal into a warning that does not set
                // the rollback flag.
                if ( Boolean.getBoolean( PLIB_FORCE ) ) {
                    warn( message );
                }
                else {
                    error( message );
                }



            }
        }

        // The "T" processing record is inserted or revived, and target_track is rewritten with the
        // target's current name.
        for ( NumberedTarget addedTarget : addedTargets ) {
            debug("Updating added target " + addedTarget.getNumber());
            updateProposalsProcessing( propId, "T", addedTarget.getNumber().toString() );
            insertTargetTrackRecord(propId, addedTarget.getName(), addedTarget.getNumber());

        }

        for ( NumberedTarget changedTarget : changedTargets ) {
            if(isTargetChangeAllowed(changedTarget)){

                debug("Updating changed target " + changedTarget.getNumber());
                updateProposalsProcessing( propId, "T", changedTarget.getNumber().toString() );
                // Updates the name in place; updateTargetTrackRecord falls back to an insert if no
                // row exists.
                updateTargetTrackRecord(propId, changedTarget.getName(), changedTarget.getNumber());

            }else{

                //Can't change target, so complain.
                String message = "Attempted Illegal Database update for target " + changedTarget.getNumber() + ":\n" +
                "  ** Target used in visit that is not allowed to change.";
                
                if ( Boolean.getBoolean( PLIB_FORCE ) ) {
                    warn( message );
                }
                else {
                    error( message );
                }




            }
        }
    }
    
    /**
     * Delete-then-insert: any existing row for the proposal and target number is removed through
     * deleteTargetTrackRecord before one fresh row with the given name is inserted.
     */
    private void insertTargetTrackRecord( int propId, String targetName, int targetNum ) throws SQLException {

        ResultSet rs = null;

        // does target already exist?
        String query = "select * from target_track where prop_id = ? and targ_num = ?";
        debug("Query: " + query);
        debug(String.format("%s, %s", 
                propId, targetNum));
        
        PreparedStatement preparedStatement = fAssistConnection.prepareStatement(query);
        preparedStatement.setInt(1, propId);
        preparedStatement.setInt(2, targetNum);
        preparedStatement.setQueryTimeout(15);
        rs = preparedStatement.executeQuery();
        // The existence check only decides whether the delete statement runs; the insert always
        // follows.
        if(rs.next()){
            //Remove the existing record before inserting the new one
            deleteTargetTrackRecord(propId, targetNum);
        }
        rs.close();
        
        query = "insert into target_track (prop_id, targ_name, targ_num) values (?, ?, ?)";
        debug("Insert: " + query);

        debug(String.format("%s, %s, %s",
                        propId, targetName, targetNum));
                
        preparedStatement.close();
        preparedStatement = fAssistConnection.prepareStatement(query);
        preparedStatement.setInt(1, propId);
        preparedStatement.setString(2, targetName);
        preparedStatement.setInt(3, targetNum);
        preparedStatement.setQueryTimeout(15);
        int rowCount = preparedStatement.executeUpdate();
        if(rowCount > 0){
            debug("Successfully inserted Target track record for " + propId + " " + targetName + " " + targetNum);
        }
        else{
            error("Failed to insert Target track record for " + propId + " " + targetName + " " + targetNum);
        }
        preparedStatement.close();
    }

    /**
     * Renames the row for the proposal and target number. If no row matched, it logs a warning,
     * which does not set the rollback flag, and inserts one instead.
     */
    private void updateTargetTrackRecord(Integer propId, String targetName, Integer targetNum) throws SQLException
    {

        String query = "update target_track set targ_name = ? where prop_id = ? and targ_num = ?";
        debug("Update: " + query);
        debug(String.format("%s, %s, %s", 
                targetName, propId, targetNum));
        
        PreparedStatement preparedStatement = fAssistConnection.prepareStatement(query);
        preparedStatement.setString(1, targetName);
        preparedStatement.setInt(2, propId);
        preparedStatement.setInt(3, targetNum);
        preparedStatement.setQueryTimeout(15);
        int rowCount = preparedStatement.executeUpdate();
        if(rowCount > 0){
            debug("Successfully updated Target track record for " + propId + " " + targetName + " " + targetNum);
        }
        else{
            
            warn("No target_track record exists where one was expected, inserting a new one");
            insertTargetTrackRecord(propId, targetName, targetNum);
        }
        preparedStatement.close();

    }

    /**
     * Runs delete_target_track as its own statement with the proposal id and target number as its
     * two parameters; the update count is not checked.
     */
    private void deleteTargetTrackRecord(int propId, int targetNum) throws SQLException
    {

        String query = "delete_target_track ?, ?";
        debug("Delete: " + query);
        PreparedStatement preparedStatement = fAssistConnection.prepareStatement(query);
        debug(String.format("%s, %s", propId, targetNum));
        preparedStatement.setInt(1, propId);
        preparedStatement.setInt(2, targetNum);
        preparedStatement.setQueryTimeout(15);
        preparedStatement.executeUpdate();
        preparedStatement.close();

    }
    

    
/**
 * Updates proposals_processing for deleted, added and changed link sets.
 */
     public void updateLinks(HSTProposalInformation hstPropInfo, TreeSet<VisitLinkSet> addedLinkSets, TreeSet<VisitLinkSet> changedLinkSets, TreeSet<VisitLinkSet> deletedLinkSets) throws SQLException{
            
         // Link sets have only proposals_processing "L" records keyed by link_set_id, and no
         // change-allowance check: deletions are flagged, while additions and changes are inserted
         // or refreshed.
         int propId = hstPropInfo.getPhase2ID();
        
        //Removed Linksets
        for(VisitLinkSet linkSet : deletedLinkSets){
            debug("Updating deleted link set " + linkSet.getUniqueID());
            deleteFromProposalsProcessing(propId, "L", linkSet.getUniqueID());
        }
        
        //Added Linksets
        for ( VisitLinkSet linkSet : addedLinkSets ) {
            debug("Updating added link set " + linkSet.getUniqueID());
            updateProposalsProcessing(propId, "L", linkSet.getUniqueID());
        }
        
        //Changed Linksets
        for ( VisitLinkSet linkSet : changedLinkSets ) {
            debug("Updating changed link set " + linkSet.getUniqueID());
            updateProposalsProcessing(propId, "L", linkSet.getUniqueID());
        }
    }
    
    /**
     * Checks the environment first and returns its message if anything is missing. It then runs
     * JdbcDbConsistencyVerifier on the open connection and turns its output into a report. An
     * exception is logged with error(), which sets the rollback flag, and its message is returned.
     */
    protected String verifyDBConsistency(HSTProposalSpecification hstPropSpec) {
        
        

        // The verification method comes from the system property dbupdate.method and defaults to
        // "jdbc".
        String method = System.getProperty( "dbupdate.method", "jdbc" );
        String errorString = environmentOKForVerifyDBConsistency();
        // An empty string from the environment check means every requirement is met.
        if ( !errorString.equals( "" ) ) {
            return errorString;
        }
        
        try {
            // fPropRevision is parsed here too, so a non-numeric revision ends up in the catch
            // below.
            String output = ( new JdbcDbConsistencyVerifier( fAssistConnection ) ).verify( hstPropSpec, method,
                    fPropDate, Integer.parseInt( fPropRevision ) );
            
            return outputDBConsistencyCheck( hstPropSpec.getPhase2ID().toString(), output );
        }
        catch ( Exception e ) {
            error(e.getMessage());
            return e.getMessage();
        }
    }
    
   
    
    /**
     * Collects one line for each unmet requirement: a user name from USER or apt.db.user, a
     * database name from ASSIST_DB or apt.db, and an output directory. The result is empty only
     * when all three are present.
     */
    protected String environmentOKForVerifyDBConsistency( ) {
        
        StringBuilder sb = new StringBuilder();
        
        if ( System.getenv("USER") == null && System.getProperty( "apt.db.user" ) == null ) {
            sb.append("Environment variable USER must be defined or APT must be run with '-P apt.db.user=USER_NAME'\n");
        }
        
        if ( System.getenv("ASSIST_DB") == null && System.getProperty("apt.db") == null ) {
            sb.append("Environment variable ASSIST_DB must be defined or APT must be run with '-P apt.db=ASSIST_DB_NAME'\n");
        }
        
        if ( FilePath.getOutputDirectory() == null) {
            sb.append("APT must have the valid output directory supplied using the command line argument -output <directory path>. APT received: " + FilePath.getFailedOutputDirectory() + "\n");
        }
        
        // When anything is missing, a closing note is appended saying the consistency check was
        // skipped.
        if (!sb.toString().equals("")) {
            sb.append("\nConsistency check between PLIB and ASSIST was not performed.\nPLIB and ASSIST may be inconsistent.\n");
        }
        
        return sb.toString();
    }
    
    /**
     * Returns an empty string for a new program or for a successful run with no inconsistencies, a
     * warning for empty verifier output, the report file plus a correction summary when
     * inconsistencies were found, and the raw verifier output wrapped in an error message when the
     * run did not report success.
     */
    protected String outputDBConsistencyCheck( String propId, String returnFromVerifyDBConsistency ) {
        
        // Return value indicates that this is a new program
        if ( returnFromVerifyDBConsistency ==  "NEW_PROGRAM" ) {
            return "";
        }
        
       
        if ( "".equals( returnFromVerifyDBConsistency ) ) {
            return "Warning: Consistency check between PLIB and ASSIST was not performed.\nPLIB and ASSIST may be inconsistent.\n";
        }
        
        StringBuilder errorString = new StringBuilder();
       
        // Without an output directory nothing below runs, and the empty builder is returned.
        if (FilePath.getOutputDirectory() != null) {
            if ( returnFromVerifyDBConsistency.contains( "Run successful" ) ) {
                if ( returnFromVerifyDBConsistency.contains( "Inconsistencies found" ) ) {

                    // need to read and print the .rpt file
                    File rptFile = new File( FilePath.getOutputDirectory(), "/consistency/" + propId + "-inconsistency.rpt" );

                    // The report is read from the consistency subdirectory of the output
                    // directory, for proposal 12345 named "12345-inconsistency.rpt". If it cannot
                    // be read, a short note naming its path is used instead.
                    if ( rptFile.canRead() ) {

                        String line;
                        try ( BufferedReader rptReader = new BufferedReader( new FileReader( rptFile ) ) ) {
                            while ( ( line = rptReader.readLine() ) != null ) {
                                errorString.append( line ).append( "\n" );
                            }
                        }
                        catch ( IOException e ) {
                            errorString.append( "Inconsistencies detected between PLIB and ASSIST for proposal " ).append( propId ).append( "\n" );
                            errorString.append( "Details are unknown because an error occurred while reading " )
                                    .append( rptFile.getAbsolutePath() ).append( "\n" );
                        }

                    } else {
                        errorString.append( "Inconsistencies detected between PLIB and ASSIST for proposal " ).append( propId ).append( "\n" );
                        errorString.append( "Details are unknown because\n" )
                            .append( rptFile.getAbsolutePath() ).append( "cannot be found.\n" );
                    }

                    // The correction summary depends on two markers in the verifier output:
                    // "Corrections attempted" together with "Corrections successful" gives the
                    // success line, and "Corrections attempted" alone gives the manual-resolution
                    // lines.
                    if ( returnFromVerifyDBConsistency.contains( "Corrections attempted" ) ) {
                        if ( returnFromVerifyDBConsistency.contains( "Corrections successful" ) ) {
                            errorString.append( "ASSIST was updated to make it consistent with the latest version of PLIB.\n" );
                        } else {
                            errorString.append( "Attempt to resolve the inconsistencies failed.  Resolve the remaining \n" );
                            errorString.append( "inconsistencies manually.  If you need help, notify an APT developer.\n" );
                        }
                    }

                }
            } else {

                errorString.append( "The following error occurred while checking the consistency between\nPLIB and ASSIST for proposal " ).append( propId ).append( "\n" );
                errorString.append( "(VerifyDBConsistency Output)\n==========\n" ).append( returnFromVerifyDBConsistency ).append( "\n==========\n" );
                errorString.append( "PLIB and ASSIST may not be in sync.\nPlease notify an APT developer.\n" );

            }
        }
        return errorString.toString();
    }

   /**
    * Mail for POPs: sets the sender, a subject naming the primary proposal, and an XML element
    * named POPsChangeMail on the EmailMessage fields.
    */
   private class POPsChangeEmail extends EmailMessage {
   
       POPsChangeEmail( int propId ) {
           
           fEmailSender = "APTChangeChecker@notices.example";
           fSubject = "POPs Change for primary proposal " + propId;
           setSubject( fSubject );
           fElement = new Element( "POPsChangeMail" );
       }
   }
   
   
   /**
    * Special-commanding mail: same fields as POPsChangeEmail, with its own subject and an element
    * named SpecComMail.
    */
   private class SpecialCommandingEmail extends EmailMessage {
    
    SpecialCommandingEmail( int propId ) {
        
        fEmailSender = "APTChangeChecker@notices.example";
        fSubject = "Special Commanding Requested for " + propId;
        setSubject( fSubject );
        fElement = new Element( "SpecComMail" );
    }

}
   

    // Central logging methods.
    public static void debug( String message ) {
        
        MessageLogger.getInstance().writeDebug( sNAME, message  );
    }
    
    
    
    public static void info( String message ) {
        
        // Informational messages go to MessageLogger under sNAME.
        MessageLogger.getInstance().writeInfo( sNAME, message  );
    }
    
    public static void warn( String message ) {
       
        // Warnings are only logged and do not set the rollback flag, which is what lets plib.force
        // turn refusals into warnings that still commit.
        MessageLogger.getInstance().writeWarning( sNAME, message  );
    }
    
    public static void error( String message ) {
        
      //All errors require doing a rollback
      forceRollback();      
      // forceRollback runs before the message is written, so every logged error marks the current
      // run for rollback, whether or not an exception follows.
      MessageLogger.getInstance().writeError( sNAME, message );
    }
    
    
    /**
     * Reads apt.db.transaction with a default of "true". Boolean.valueOf is true only for "true"
     * in any letter case, so any other value, such as "yes", turns transactions off.
     */
    public static boolean useTransaction(){        
        
        //Defaults to true
        return Boolean.valueOf(System.getProperty("apt.db.transaction", "true"));
        
    }
    
    /**
     * Reports the static flag, so an error raised through any instance counts here.
     */
    public boolean shouldRollback(){
        return sShouldRollback;
    }
    
    /**
     * Static and never cleared in this class, so once called, every later commitTransaction in the
     * process throws.
     */
    public static void forceRollback(){
        sShouldRollback = true;
    }
    
    
    /**
     * Starts a transaction. 
     *
     * @return
     * Whether the transaction was started successfully.
     */
    public boolean beginTransaction(){
        
        // With transactions off there is nothing to begin, so the method reports success without
        // touching the connection; commitTransaction and rollback likewise do nothing.
        if(!useTransaction()){
            return true;
        }
        
        debug("DBUpdate using Transaction");
       
        
        try{
           // Turning auto-commit off makes the following updates wait for commitTransaction, and
           // serializable isolation keeps other sessions' writes from showing up mid-run.
           fAssistConnection.setAutoCommit(false);   
           fAssistConnection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);        
           
           //Explicitely state that chained transaction is not used.
           PreparedStatement statement = fAssistConnection.prepareStatement("SET CHAINED OFF");
           // Chained mode is switched off explicitly before BEGIN TRANSACTION opens the
           // transaction.
           statement.execute();
           statement.close();
           
           statement = fAssistConnection.prepareStatement("BEGIN TRANSACTION");
           statement.execute();
           statement.close();
           
           debug("Acquiring Table Lock on proposals_processing");
           
           //Wait up to 86400 seconds (one day) for the lock.
           statement = fAssistConnection.prepareStatement("LOCK TABLE proposals_processing in exclusive mode wait 86400");
           // The exclusive lock on proposals_processing makes concurrent runs wait for each other,
           // for up to 86400 seconds.
           statement.execute();
           statement.close();
           
           debug("Table Lock Acquired");
           
           
           // Set only after the lock is held. Any SQLException above prints its stack trace,
           // returns false and leaves the flag false, so a later commit throws.
           fIsInTransaction = true;
           
        }catch(SQLException s){
            
            s.printStackTrace();
            return false;
        }
        
        
        return true;
        
    }
    
    /**
     * Finishes the transaction by commiting any changes done to the database since
     * the transaction was started.  Also turns auto-commit back on.
     * 
     * @return
     * Whether transaction completed successfully.
     */
    public boolean commitTransaction(){
        
        // Both checks below throw IllegalStateException instead of returning false: one when
        // beginTransaction did not complete, one when any error() was logged.
        if(!useTransaction()){
            return true;
        }
       
        debug("Performing DBUpdate Transaction commit");
        
        if(!fIsInTransaction){
            throw new IllegalStateException("DBUpdater must be in a transaction in order to commit a transaction.");
        }        
        if(shouldRollback()){
            throw new IllegalStateException("DBUpdater cannot commit.  Transaction should be rolled back.");    
        }
        
        // The flag is cleared before the commit is tried, so a failed commit, which returns false,
        // leaves the object outside a transaction.
        fIsInTransaction = false;
        
        try{
            fAssistConnection.commit();            
            // Auto-commit is restored only after a successful commit.
            fAssistConnection.setAutoCommit(true); 
            
        }catch(SQLException s){
            s.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    /**
     * Method to roll back the changes done to the database since the start of the
     * current transaction.
     */
    public void rollback() throws SQLException{
        
        if(!useTransaction()){
            return;
        }
        
        // Logging through error() also sets the rollback flag, so any later commit attempt throws.
        error("Performing DBUpdate Transaction rollback");
        
        // Discards everything since BEGIN TRANSACTION; fIsInTransaction and the auto-commit
        // setting are left as they are.
        fAssistConnection.rollback();
        
    }

 

}
