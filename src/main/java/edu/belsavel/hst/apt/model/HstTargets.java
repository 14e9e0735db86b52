/*
 * Holds the HST proposal's targets in three folders (fixed, solar system and generic) plus a
 * columnar-data importer, and converts them to and from a jdom2 "Targets" element. Once the
 * element is in a document, it listens to the phase 2 information's "Program Coordinator Use Only"
 * and "Availability" properties. Each change recomputes one proposal mode from the availability
 * string and the proposal type. It then applies that mode, with PC_ONLY added when the PC-only
 * flag is set, to every property of every solar system target.
 */
package edu.belsavel.hst.apt.model;

import edu.belsavel.CoSI.Cosi;
import edu.belsavel.apt.model.FixedTarget;
import edu.belsavel.apt.model.GenericTarget;
import edu.belsavel.apt.model.NumberedTarget;
import edu.belsavel.apt.model.SolarSystemTarget;
import edu.belsavel.apt.model.Targets;
import edu.belsavel.apt.model.toolinterfaces.bot.BotTargets;
import edu.belsavel.apt.view.targetselector.AptTargetSelectorModule;
import edu.belsavel.hst.apt.io.HstTargetImporter;
import edu.belsavel.hst.apt.model.solarsystem.HstSolarSystemTarget;
import edu.belsavel.hst.apt.view.DefaultHstFormBuilder;
import edu.belsavel.hst.apt.view.targetselector.HstTargetSelectorModule;
import edu.belsavel.ocm.Availability;
import edu.belsavel.tina.form.FormFactory;
import edu.belsavel.tina.model.CreationAction;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaField;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Action;

import org.jdom2.Element;

public class HstTargets extends Targets implements BotTargets, PropertyChangeListener {

    static {
        // Runs once when the class loads, so the form builder is registered before any instance
        // exists.
        FormFactory.registerFormBuilder(HstTargets.class, new DefaultHstFormBuilder());
    }
    
    /**
     * The superclass constructor only takes the fixed and solar system folders, so the generic
     * folder is created here and attached in the constructor.
     */
    protected final HstGenericTargetFolder fGenericTargetFolder = new HstGenericTargetFolder();
    private final HstTargetImporter fImporter = new HstTargetImporter();
    
    
    public HstTargets() {
        super(new HstFixedTargetFolder(), new HstSolarSystemTargetFolder());
        
        // Passes false as the same flag that insert forwards as pReportChange.
        add(fGenericTargetFolder,false);
        
        // fElementsListener is inherited, not declared here; this hooks the generic folder's
        // "Elements" changes into it.
        fGenericTargetFolder.addPropertyChangeListener("Elements", fElementsListener);
        
        add(fImporter, false);
        
        // The order here gives the order of the creation actions: fixed, then solar system, then
        // generic.
        fActions = CreationAction.listOf(
                fFixedTargetFolder.fNewFixedTargetAction, fSolarSystemTargetFolder.fNewSolarSystemTargetAction, fGenericTargetFolder.fNewGenericTargetAction);
                
        
        // Called last, after every child folder and the importer have been added.
        Cosi.completeInitialization(this, HstTargets.class);
    }
    
    @Override
    public HSTProposalSpecification getTinaDocument() {
        // Throws ClassCastException if the owning document is not an HSTProposalSpecification.
        return (HSTProposalSpecification)super.getTinaDocument();
    }
    
    @Override
    public HstFixedTargetFolder getFixedTargetFolder() {
        return (HstFixedTargetFolder)fFixedTargetFolder;
    }

    @Override
    public HstTargetImporter getColumnarDataImporter() {
        return fImporter;
    }

    public HstSolarSystemTargetFolder getSolarSystemTargetFolder() {
        return (HstSolarSystemTargetFolder)fSolarSystemTargetFolder;
    }
    
    public HstGenericTargetFolder getGenericTargetFolder() {
        return fGenericTargetFolder;
    }
    
       
    protected HstGenericTarget createNewGenericTarget() {
        return fGenericTargetFolder.createNewTarget();
    }
    
    
    
    @Override
    public void propagateEditingMode(final TinaDocument.ProposalPhase pNewMode) {
        super.propagateEditingMode(pNewMode);
        
        // Passes the inherited fProposalPhase, not pNewMode, so each folder gets whatever phase is
        // held after the super call.
        fFixedTargetFolder.propagateEditingMode(fProposalPhase);
        fSolarSystemTargetFolder.propagateEditingMode(fProposalPhase);
        fGenericTargetFolder.propagateEditingMode(fProposalPhase);
     }    
    
    @Override
    public void elementInsertedIntoHierarchy() {
        super.elementInsertedIntoHierarchy();
        
        // A detached element has no proposal information to listen to, so nothing is registered
        // until the element is inside a document.
        if (getTinaDocument() == null) return;
        
        HSTProposalInformation proposalInformation = getTinaDocument().getProposalInformation();
        
        // Both property names lead to the same recomputation in propertyChange.
        proposalInformation.getPhase2Information().addPropertyChangeListener("Program Coordinator Use Only", this);
        proposalInformation.getPhase2Information().addPropertyChangeListener("Availability", this);
        
    }

    public void elementRemovedFromHierarchy() {
        
        // Undoes the two registrations made in elementInsertedIntoHierarchy; with no document
        // there is nothing to reach.
        if (getTinaDocument() == null) return;
        
        HSTProposalInformation proposalInformation = getTinaDocument().getProposalInformation();
        
        proposalInformation.getPhase2Information().removePropertyChangeListener("Program Coordinator Use Only", this);
        proposalInformation.getPhase2Information().removePropertyChangeListener("Availability", this);
        
    }
    


    @Override
    public HstFixedTarget createNewFixedTarget() {
        // Builds an empty target; the Element overload below delegates to the folder instead.
        return new HstFixedTarget();
    }

    @Override
    public void initializeFromDom(Element pEl) {
        super.initializeFromDom(pEl);
        
        // Fixed, solar system and generic targets are added in that order, each built by its own
        // folder and added with the change flag set to true.
        List<Element> els = pEl.getChildren("FixedTarget");
        
        if (els != null)  {
            for (Element e : els) {
                FixedTarget t = createNewFixedTarget(e);
                getFixedTargetFolder().add(t, true);
            }
        }
        
        els = pEl.getChildren("SolarSystemTarget");
        
        if (els != null)  {
            for (Element e : els) {
                SolarSystemTarget t = createNewSolarSystemTarget(e);
                getSolarSystemTargetFolder().add(t, true);
            }
        }

        els = pEl.getChildren("GenericTarget");
        
        if (els != null)  {
            for (Element e : els) {
                GenericTarget t = createNewGenericTarget(e);
                getGenericTargetFolder().add(t, true);
            }
        }
    }
    
    
    public FixedTarget createNewFixedTarget(Element pEl) {
        return getFixedTargetFolder().createNewTarget(pEl);
    }

    protected SolarSystemTarget createNewSolarSystemTarget(Element e) {
        return getSolarSystemTargetFolder().createNewTarget(e);
    }
 
    protected GenericTarget createNewGenericTarget(Element e) {
        return getGenericTargetFolder().createNewTarget(e);
    }
    
    @Override
    protected void initializeDomElement(Element pEl) {
        super.initializeDomElement(pEl);
                
        // Appends each numbered target's own element after whatever content the superclass writes.
        for (NumberedTarget t : getNumberedTargets()) {
            pEl.addContent(t.getDomElement());
        }
    }

    @Override
    public Element getDomElement() {
        
        // A fresh element is built on every call, so callers never share one tree.
        Element el = new Element("Targets");
        
        initializeDomElement(el);
        
        return el;
    
    }

    @Override
    public void remove(TinaDocumentElement pElement) {
        // Solar system targets have their three level-type listeners dropped before the superclass
        // detaches them.
        if (pElement instanceof SolarSystemTarget) {
            pElement.removePropertyChangeListener("Level 1 Type", this);
            pElement.removePropertyChangeListener("Level 2 Type", this);
            pElement.removePropertyChangeListener("Level 3 Type", this);
        }
        
        super.remove(pElement);
    }

    public void insert(TinaDocumentElement pElement, int pIndex, boolean pReportChange) {
        // Delegates to add with the same report flag.
        add(pElement, pReportChange);
    }

    private void setModeForAllProperties(TinaDocumentElement element, ProposalModes mode) {
        // setCurrentMode replaces the field's mode.
        for (TinaField prop : element.getProperties()) {
            prop.setCurrentMode(mode);
        }
    }
    
    private void addModeForAllProperties(TinaDocumentElement element, ProposalModes mode) {
        for (TinaField prop : element.getProperties()) {
            // addCurrentMode adds a mode to the one already set, which is how PC_ONLY is layered
            // on.
            prop.addCurrentMode(mode);
        }
    }
    
    /**
     * Sets the specified solar system target so that it only shows the specified set of input field. If
     * pcMode is set as well, PC_ONLY will also be turned on.
     * 
     * @param target to be modified.
     * @param greenMode to determine the availability mode
     * @param pcMode determines if PC_ONLY is set.
     */
    public void setAvailability(SolarSystemTarget target, ProposalModes greenMode, boolean pcMode) {
        
        // Must come before the PC_ONLY step, because setting replaces every earlier mode. For
        // example, AVAILABLE with pcMode true leaves each property with AVAILABLE plus PC_ONLY.
        setModeForAllProperties(target, greenMode);
        
        if (pcMode) {
            addModeForAllProperties(target, ProposalModes.PC_ONLY);
        }
        
        // Redraws the target's form cells so the new modes show at once.
        target.refreshFormCells();
    }

    private boolean getPcModeIsSelected(){
    	// A missing document or a null flag counts as not selected.
    	if (getTinaDocument() == null)
    		return false;
    	else{
    		Boolean flag = getTinaDocument().getProposalInformation().getPhase2Information().getPCOnlyFlag();
    		return (flag == null)? false: flag.booleanValue();
    	}
    }
    
    private ProposalModes convertAvailailityToProposalMode(String availability) {
        // "SUPPORTED" becomes SUPPORTED only when a document exists and its proposal type is not
        // "GO/SURVEY"; otherwise it becomes GO_SURVEY. "AVAILABLE" becomes AVAILABLE. Any other
        // string, including null (equals(null) is false), becomes RESTRICTED.
        if (Availability.SUPPORTED.toString().equals(availability)) {
            return (getTinaDocument() != null && !"GO/SURVEY".equals(getTinaDocument().getProposalType()) ? ProposalModes.SUPPORTED : ProposalModes.GO_SURVEY);
        }
        if (Availability.AVAILABLE.toString().equals(availability)) {
            return ProposalModes.AVAILABLE;
        } 

        return ProposalModes.RESTRICTED;
    }
    
    private void setAvailability(String availability) {
        // Convert Availability to PropsoalMode
        ProposalModes mode = convertAvailailityToProposalMode(availability);
        
        // Only SolarSystemTarget children are changed; the mode is worked out once, but the
        // PC-only flag is read again for each target.
        for (TinaDocumentElement tde : (List<TinaDocumentElement>) fSolarSystemTargetFolder.getChildren()) {
            if (tde instanceof SolarSystemTarget) {
                setAvailability((SolarSystemTarget)tde, mode, getPcModeIsSelected());
            }
        }
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent e) {
        
        String propertyName = e.getPropertyName();
     
        // The event's values are not used; the mode is always rebuilt from the current document
        // state.
        if ("Program Coordinator Use Only".equals(propertyName) || "Availability".equals(propertyName)) {
            String availability = getAvailabilityMode();
            setAvailability(availability);
        }
    }
    
    private void setLegalModes(HstSolarSystemTarget target) {
    	
        TinaField[] pcOnlyProps = target.getPCProperties();
        
        // Marks each of the target's PC properties as legal only in PC_ONLY mode.
        for (TinaField pcOnlyProp : pcOnlyProps) {
            pcOnlyProp.setLegalMode(ProposalModes.PC_ONLY);
        }
    }
    
    private String getAvailabilityMode() {
        
        // With no document, this returns the SUPPORTED string, which
        // convertAvailailityToProposalMode then maps to GO_SURVEY, since that check also finds no
        // document.
        if (getTinaDocument() == null) return Availability.SUPPORTED.toString();
        
        return getTinaDocument().getProposalInformation().getPhase2Information().getTemporaryAvailability();
    }

    public List<HstFixedTarget> getFixedTargets() {
        // Uses getChildren on this element, filtered by class HstFixedTarget.
        return getChildren(HstFixedTarget.class);
    }
    

    /**
     * The action's selector module is built over this instance, through the outer HstTargets.this.
     */
    public Action fTargetSelectorAction = new TargetResolverAction(this) {

        public AptTargetSelectorModule createModule() {
            return new HstTargetSelectorModule(HstTargets.this);
        }
        
    };
}
