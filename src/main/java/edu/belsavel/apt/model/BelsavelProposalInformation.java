package edu.belsavel.apt.model;

import java.util.List;

import org.jdom2.Element;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedInt;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaBooleanField;

/**
 * The proposal's header: title, abstract, the principal investigator and the co-investigators, the
 * edit number and the pure-parallel flag. It saves the title, abstract and investigators; the
 * subclass saves the rest.
 */
public abstract class BelsavelProposalInformation extends AbstractTinaDocumentElement {

    protected final ConstrainedString fTitle = new ConstrainedString(this, "Title");
    protected final ConstrainedString fAbstract = new ConstrainedString(this, "Abstract");
    protected final ConstrainedInt fBelsaVelEditNumber = new ConstrainedInt(this, "BelsaVel Edit Number");
    protected final TinaBooleanField fPureParallelProposal = new TinaBooleanField(this, "Pure Parallel Proposal", Boolean.FALSE);
    protected final PrincipalInvestigator fPrincipalInvestigator;

    /**
     * The constructor calls the abstract factory below, so a subclass's fields are still unset
     * while createPrincipalInvestigator runs and must not be used there.
     */
    protected BelsavelProposalInformation() {
        fTitle.setRequired(true);
        fPrincipalInvestigator = createPrincipalInvestigator();
        add(fPrincipalInvestigator, false);
    }

    /** Makes the principal investigator; called once, by the constructor. */
    protected abstract PrincipalInvestigator createPrincipalInvestigator();

    /** Makes a co-investigator from its saved element. */
    public abstract CoInvestigator createCoInvestigator(Element element);

    public String getTitle() {
        return fTitle.getValue();
    }

    public String getAbstract() {
        return fAbstract.getValue();
    }

    public Integer getBelsavelEditNumber() {
        return fBelsaVelEditNumber.getValue();
    }

    public void setBelsavelEditNumber(Integer number) {
        fBelsaVelEditNumber.setValue(number);
    }

    /** Never null: an unset flag is false. */
    public Boolean getPureParallelProposal() {
        return Boolean.TRUE.equals(fPureParallelProposal.getValue());
    }

    public void setPureParallelProposal(Boolean pureParallel) {
        fPureParallelProposal.setValue(pureParallel);
    }

    public PrincipalInvestigator getPrincipalInvestigator() {
        return fPrincipalInvestigator;
    }

    public List<CoInvestigator> getCoInvestigators() {
        return getChildren(CoInvestigator.class);
    }

    protected void initializeDomElement(Element element) {
        // Title and abstract come first, then the principal investigator, then the
        // co-investigators in child order.
        writeFields(element, fTitle, fAbstract);
        element.addContent(fPrincipalInvestigator.getDomElement());
        for (CoInvestigator coI : getCoInvestigators()) {
            element.addContent(coI.getDomElement());
        }
    }

    /** Reads the title, abstract and investigators; the element must already be in its document. */
    public void initializeFromDom(Element element) {
        readFields(element, fTitle, fAbstract);
        // Without a PrincipalInvestigator element, the principal investigator keeps its current
        // values.
        Element pi = element.getChild("PrincipalInvestigator");
        if (pi != null) {
            fPrincipalInvestigator.initializeFromDom(pi);
        }
        // Co-investigators already present are not removed, so each read appends one new child per
        // saved element.
        for (Element coI : element.getChildren("CoInvestigator")) {
            add(createCoInvestigator(coI), true);
        }
    }
}
