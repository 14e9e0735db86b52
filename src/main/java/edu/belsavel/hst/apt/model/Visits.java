/*
 * Holds the proposal's visits folder. It owns VisitSpecification, PureParallelObservation and
 * HstQuadPattern children, reads them from JDOM elements and writes them back, and offers creation
 * actions for new ones. The constructor wires three MultiObjectValidaters that re-check all visits
 * whenever the folder's "Elements" property or certain visit properties change: unique visit
 * numbers, at most one CORON orient-from link per visit, and circular orient references. The
 * override of getChildren(VisitSpecification.class) also reaches visits nested one level inside
 * patterns and pure parallel observations, so the validators, the status lookup and the derived
 * visit list all see those visits. Link queries go to a LinkManager, and lookupVisitStatus pulls
 * each visit's status, execution date and roll from a status server.
 */
package edu.belsavel.hst.apt.model;

import edu.belsavel.CoSI.Calculator;
import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiConstraint;
import edu.belsavel.CoSI.CosiDerivedProperty;
import edu.belsavel.apt.APTServers;
import edu.belsavel.apt.Constants;
import edu.belsavel.apt.controller.AptController;
import edu.belsavel.apt.model.pattern.AbstractAptPattern;
import edu.belsavel.apt.model.toolinterfaces.bot.BotVisits;
import edu.belsavel.hst.apt.model.pattern.HstQuadPattern;
import edu.belsavel.tina.form.actions.ChangeContextAction;
import edu.belsavel.tina.form.actions.TinaActionPerformer;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.CreationAction;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.util.diagnostics.Diagnostic;
import edu.belsavel.util.diagnostics.DiagnosticManager;
import edu.belsavel.util.diagnostics.MultiObjectValidater;
import edu.belsavel.util.diagnostics.Severity;
import edu.belsavel.util.differences.Diffable;
import edu.belsavel.util.primitives.Base36Number;
import edu.belsavel.util.progress.ProgressMonitor;
import edu.belsavel.util.view.TinaOptionPane;

import gov.nasa.gsfc.util.MessageLogger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.jdom2.Attribute;
import org.jdom2.Element;

public class Visits extends AbstractTinaDocumentElement implements BotVisits {

	/**
	 * Stays null if the image resource can't be loaded, because the static block swallows any
	 * exception; getIcon then returns null.
	 */
	protected static ImageIcon ICON = null;
	static {
		try {
			ICON = new ImageIcon(Visits.class.getResource("/resources/images/VisitFolderIcon.gif"));
		} catch (Exception e) {
		}
	}

	public static final String XMLNAME = "Visits";

	/**
	 * These creation actions are kept apart from fActions and are reachable only through
	 * getPureParallelCreationActions.
	 */
	protected List<CreationAction> fParallelActions = null;

	public static final String VISIT_DELETED = "Visit Deleted";

	public static final String NEW_VISIT_ACTION = "New Visit";

	public static final String NEW_MOSAIC_ACTION = "New Mosaic";

	/**
	 * updateContext moves the context first to the new visit's first exposure and then to the
	 * visit itself, so the visit ends up as the current context. It expects a freshly made
	 * VisitSpecification to hold at least one exposure.
	 */
	public CreationAction<VisitSpecification> newVisitAction = new CreationAction<VisitSpecification>(VisitSpecification.class, this, "New Visit", VisitSpecification.ICON, "Create a new Visit") {
		@Override
		public VisitSpecification makeInstance() {
			return new VisitSpecification();
		}

		@Override
		public void updateContext(VisitSpecification pNewInstance, TinaActionPerformer pActionPerformer) {
			pActionPerformer.performAction(new ChangeContextAction(pNewInstance.getExposures().get(0), true));
			pActionPerformer.performAction(new ChangeContextAction(pNewInstance, true));
			// The default schedulability from the proposal size is applied only when the folder is
			// attached to a document. A detached folder leaves the visit's own value in place.
			if (getTinaDocument() != null) {
				pNewInstance.setSchedulability(getTinaDocument().getProposalInformation().getPhase2Information().getPhase2ProposalSize().getDefaultSchedulability());
			}
		}

	};

	public CreationAction<HstQuadPattern> newMosaicAction = new CreationAction<HstQuadPattern>(HstQuadPattern.class, this, "New Mosaic", HstQuadPattern.ICON, "Create a new Mosaic") {
		@Override
		public HstQuadPattern makeInstance() {
			return new HstQuadPattern();
		}
	};

	public Visits() {
		this(null);
	}

	/**
	 * Order matters here. fElementsListener must exist before initializeFromDom runs, because add
	 * hooks it onto each loaded PureParallelObservation. Cosi.completeInitialization runs last,
	 * after all fields and children are in place.
	 */
	public Visits(Element pJDomElement) {
		super();
		fActions = CreationAction.listOf(newVisitAction, newMosaicAction);
		fParallelActions = CreationAction.listOf(new CreationAction<PureParallelObservation>(PureParallelObservation.class, this, "New Observation", PureParallelObservation.ICON, "Create a new Pure Parallel Observation") {
			@Override
			public PureParallelObservation makeInstance() {
				return new PureParallelObservation();
			}
		});

		// Re-fires a child's "Elements" change as this folder's own "Elements" event. That is one
		// of the properties the validators below watch, so edits inside a pure parallel
		// observation re-run them.
		fElementsListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent pEvent) {
				firePropertyChange(new PropertyChangeEvent(Visits.this, "Elements", pEvent.getOldValue(), pEvent.getNewValue()));
			}
		};

		fLinkManager = new LinkManager(this);

		// Derived list of all visits. The calculator calls the overridden getChildren, so the list
		// includes visits nested in patterns and pure parallel observations.
		fVisitChildren = CosiDerivedProperty.createProperty("All Visits in the Visits Folder", new Vector<VisitSpecification>(), new Calculator<List<VisitSpecification>>() {
			@Override
			public List<VisitSpecification> calculate() {
				return getChildren(VisitSpecification.class);
			}
		});

		// Watches the folder's "Elements" and each visit's CORON and orient-from properties. Any
		// trigger re-runs the check over every visit; the target and property name are ignored.
		fCoronSlewHandler = new MultiObjectValidater(new Object[][] {
				{ Visits.class, new String[] { "Elements" } }, { VisitSpecification.class, new String[] { "CORON", "Orient From", "Orient From Min", "Orient From Max" } }, }) {
			public void runAllValidation() {
				runValidation(null, null);
			}

			public void runValidation(Object pTarget, String pPropertyName) {
				// Three separate iterators are taken up front. Each getChildren call builds a
				// fresh list, so the three passes share no iteration state.
				Iterator sumIter = getChildren(VisitSpecification.class).iterator();

				Iterator iter1 = getChildren(VisitSpecification.class).iterator();

				Iterator iter2 = getChildren(VisitSpecification.class).iterator();

				// the first order of business is to notify all VisitSpecs
				// that their ORIENT FROM slew pairs (if any) must be reset
				while (sumIter.hasNext()) {
					VisitSpecification curVisit = (VisitSpecification) sumIter.next();
					// clear any existing links so that we may re-establish them
					// without duplication
					curVisit.clearCoronSlewLinks();
				}

				// now, run through all visits and reestablish the links
				while (iter1.hasNext()) {
					VisitSpecification iVisit = (VisitSpecification) iter1.next();
					VisitSpecification orientFromVisit = iVisit.getOrientFrom();
					if (orientFromVisit == null) {
						continue;
					}

					// A link counts only when both ends carry CORON, and each qualifying pair adds
					// the same slew value to both visits. Example: A and C both orient from B, and
					// all three are CORON; B ends with 2 links, while A and C end with 1 each.
					if (!iVisit.getCoron() || !orientFromVisit.getCoron()) {
						continue;
					}
					double coronSlew = iVisit.getMaxOrientSlew();
					iVisit.addCoronSlewLink(coronSlew);
					orientFromVisit.addCoronSlewLink(coronSlew);
				}

				// all links should be correctly established now report on any
				// with improper numbers
				while (iter2.hasNext()) {
					VisitSpecification curVisit = (VisitSpecification) iter2.next();
					int numLinks = curVisit.getCoronSlewLinkCount();
					// clear the coron slew diag on the visit
					curVisit.resetCoronSlew();
					// The last argument is the condition numLinks > 1, checked after
					// resetCoronSlew has cleared the visit. In the example above only B meets it.
					DiagnosticManager.ensureDiagnostic(curVisit, this, this, Severity.ERROR, curVisit + " contains multiple CORON ORIENT FROM Links.", "A visit containing the Special Requirement VISIBILITY INTERVAL CORON may be linked to at most one other CORON visit using the ORIENT FROM Special Requirement.", numLinks > 1);
				}

			}
		};

		// Watches the same triggers plus "Same Orient As", and checks each visit on its own for an
		// orient-reference loop.
		fOrientCircularDependencyCheck = new MultiObjectValidater(new Object[][] {
				{ Visits.class, new String[] { "Elements" } }, { VisitSpecification.class, new String[] { "Orient From", "Orient From Min", "Orient From Max", "Same Orient As" } },

		}) {
			public void runAllValidation() {
				runValidation(null, null);
			}

			public void runValidation(Object pTarget, String pPropertyName) {
				for (VisitSpecification lVisit : getChildren(VisitSpecification.class)) {
					StringBuffer refTrail = new StringBuffer();
					String visitsInLoop = "";
					// refTrail is filled by orientLinksResolvable and shown in the message. The
					// message names "Same Orient as" in preference to "Orient From" when both are
					// set.
					boolean resolved = lVisit.orientLinksResolvable(refTrail);
					if (!resolved) {
						if (lVisit.getSameOrientAs() != null) {
							visitsInLoop = "\"Same Orient as\"";
						} else if (lVisit.getOrientFrom() != null) {
							visitsInLoop = "\"Orient From\"";
						}
					}

					// Drops this validator's earlier diagnostics on the visit before
					// ensureDiagnostic is called with the unresolved flag.
					lVisit.removeDiagnostic(this);
					DiagnosticManager.ensureDiagnostic(lVisit, this, this, Severity.ERROR, "Unresolvable ORIENT references.", visitsInLoop + " reference is unresolvable due to a circular dependency:\n\n" + "Orient references are:\n" + refTrail.toString(), !resolved);
				}
			}
		};

		addMultiObjectValidater(new MultiObjectValidater(new Object[][] {
				/*
				 * Minimal set of dependencies: The # of "Elements" determines
				 * how many VisitSpecificationsexist in this document. An error
				 * diagnostic should appear for each VisitSpecificationwhose
				 * "Number" change (for the mutual detection of duplicates)
				 */
				{ Visits.class, new String[] { "Elements" } }, { VisitSpecification.class, new String[] { "Number" } },

		}) {
			public void runAllValidation() {
				runValidation(null, null);
			}

			public void runValidation(Object pTarget, String pPropertyName) {
				// sIds is static and shared, so it is cleared first. The first pass maps each
				// non-null visit number to true once it has been seen a second time, and to false
				// otherwise. Example: numbers 01, 02, 01 give {01=true, 02=false}.
				sIds.clear();

				Iterator sumIter = getChildren(VisitSpecification.class).iterator();

				Iterator iter = getChildren(VisitSpecification.class).iterator();

				while (sumIter.hasNext()) {
					VisitSpecification vs = (VisitSpecification) sumIter.next();
					if (vs == null || vs.getNumber() == null) {
						continue;
					}

					if (sIds.containsKey(vs.getNumber())) {
						sIds.put(vs.getNumber(), new Boolean(true));
					} else {
						sIds.put(vs.getNumber(), new Boolean(false));
					}
				}

				while (iter.hasNext()) {
					VisitSpecification visit = (VisitSpecification) iter.next();

					// The diagnostic is attached to the visit's number field, not to the visit.
					// Every visit whose number maps to true is flagged, so both copies of 01 in
					// the example get the error. A null number short-circuits before the sIds
					// lookup and is never flagged.
					DiagnosticManager.ensureDiagnostic(visit.fNumber, this, this, Severity.ERROR, "Visit numbers must be unique. There is another " + visit, "Two or more visits have been given the same ID number. Visit numbers" + "must be unique within any single proposal.", visit.getNumber() != null && sIds.get(visit.getNumber()).booleanValue());

				}
			}
		});
		addMultiObjectValidater(fCoronSlewHandler);
		addMultiObjectValidater(fOrientCircularDependencyCheck);
		if (pJDomElement != null) {
			initializeFromDom(pJDomElement);
		}
		setLabel(XMLNAME);
		Cosi.completeInitialization(this, Visits.class);
	}

	/**
	 * Runs as a Cosi constraint and does nothing while the folder is detached from a document. In
	 * a pure parallel proposal, active visits among the children are made inactive and pure
	 * parallel observations active; otherwise the reverse. Visits whose isVisitActive is false,
	 * and children such as patterns, are left as they are.
	 */
	@CosiConstraint
	private void cosiSetVisitVisible() {
		if (getTinaDocument() == null) {
			return;
		}
		boolean pureParallelProposal = getTinaDocument().getProposalInformation().getPureParallelProposal();
		List children = getChildren(TinaDocumentElement.ALL);
		for (Iterator iter = children.iterator(); iter.hasNext();) {
			Object child = iter.next();
			if (child instanceof VisitSpecification && ((VisitSpecification) child).isVisitActive()) {
				((TinaDocumentElement) child).setActive(!pureParallelProposal);
			} else if (child instanceof PureParallelObservation) {
				((TinaDocumentElement) child).setActive(pureParallelProposal);
			}
		}

	}

	/**
	 * Besides the normal add, hooks fElementsListener onto pure parallel observations so their
	 * element changes reach this folder's listeners. insert does the same, and remove undoes it.
	 */
	@Override
	public void add(TinaDocumentElement pChild, boolean pShouldBeAnnounced) {
		super.add(pChild, pShouldBeAnnounced);
		if (pChild instanceof PureParallelObservation) {
			((PureParallelObservation) pChild).addPropertyChangeListener("Elements", fElementsListener);
		}

	}

	@Override
	public void insert(TinaDocumentElement pChild, int pIndex, boolean pShouldBeAnnounced) {
		super.insert(pChild, pIndex, pShouldBeAnnounced);
		if (pChild instanceof PureParallelObservation) {
			((PureParallelObservation) pChild).addPropertyChangeListener("Elements", fElementsListener);
		}
	}

	@Override
	public void remove(TinaDocumentElement pChild) {
		super.remove(pChild);
		// A removed pure parallel observation no longer re-fires its element changes here.
		if (pChild instanceof PureParallelObservation) {
			((PureParallelObservation) pChild).removePropertyChangeListener("Elements", fElementsListener);
		}
	}

	public Icon getIcon() {
		return ICON;
	}

	/**
	 * Reads child elements in document order. Visit and PureParallelObservation children are built
	 * from their elements, and HstQuadPattern through a blank pattern followed by
	 * initializeFromDom. Any other element name is ignored but still counted for progress.
	 */
	public void initializeFromDom(Element pJDomElement) {
		super.initializeFromDom(pJDomElement);
		List children = pJDomElement.getChildren();
		double totalChildren = children.size();
		double childrenLoaded = 0;
		// When a visits filter is set, only the listed Visit elements are loaded, and
		// shouldProcess consumes the filter array as it finds matches.
		String[] visitsToProcess = AptController.getVisitsToProcess();
		for (Iterator iter = children.iterator(); iter.hasNext();) {
			Element child = (Element) iter.next();
			if (child.getName() == "Visit") {
				if (shouldProcess(visitsToProcess, child)) {
					add(new VisitSpecification(child), true);
				}
			} else if (child.getName() == "PureParallelObservation") {
				add(new PureParallelObservation(child), true);
			} else if ("HstQuadPattern".equals(child.getName())) {
				HstQuadPattern pattern = new HstQuadPattern();
				pattern.initializeFromDom(child);
				add(pattern, true);
			}
			childrenLoaded++;
			// Maps loading onto the 50–80 band of the progress bar. Example: with 4 children,
			// after the second one the value is 50 + 30 * (2 / 4) = 65. With no children the loop
			// never runs, so there is no division by zero.
			ProgressMonitor.setProgress("Loading", 50 + 30 * (childrenLoaded / totalChildren));
		}
		// Must come after the loop, once shouldProcess has blanked every matched entry.
		if (visitsToProcess != null) {
			warnOnUnknownVisits(visitsToProcess);
		}
	}

	/**
	 * Returns true when there is no filter or the element has no Number attribute, so unnumbered
	 * visits always load. A match is tested against the trimmed filter entry, and the entry is
	 * then blanked. A second Visit with the same number won't match again unless the filter lists
	 * that number twice.
	 */
	protected boolean shouldProcess(String[] pVisitsToProcess, Element pChild) {
		Attribute numberAtt = pChild.getAttribute("Number");
		if (pVisitsToProcess == null || numberAtt == null || numberAtt.getValue() == null) {
			return true;
		}
		String visitId = numberAtt.getValue();
		for (int i = 0; i < pVisitsToProcess.length; i++) {
			if (visitId.equals(pVisitsToProcess[i].trim())) {
				pVisitsToProcess[i] = "";
				return true;
			}
		}
		return false;
	}

	protected void warnOnUnknownVisits(String[] pVisitsToProcess) {
		StringBuffer missedVisits = new StringBuffer();
		boolean unknownFound = false;
		// Entries still non-blank were never matched by shouldProcess. They are joined, each
		// preceded by a space, into one logged error.
		for (int i = 0; i < pVisitsToProcess.length; i++) {
			if (pVisitsToProcess[i] != "") {
				missedVisits.append(" ");
				missedVisits.append(pVisitsToProcess[i]);
				unknownFound = true;
			}
		}
		if (unknownFound) {
			missedVisits.insert(0, "The following visits were were requested on the command line (-visits) but were not found:");
			MessageLogger.getInstance().writeError(this, missedVisits.toString());
		}
	}

	/**
	 * Appends each child's own DOM element after the base content, in child order.
	 */
	protected void initializeDomElement(Element pJDomElement) {
		super.initializeDomElement(pJDomElement);
		for (Iterator iter = getChildren(ALL).iterator(); iter.hasNext();) {
			TinaDocumentElement element = (TinaDocumentElement) iter.next();
			pJDomElement.addContent(element.getDomElement());
		}
	}

	/**
	 * Builds a new element named XMLNAME on each call.
	 */
	public Element getDomElement() {
		Element element = new Element(XMLNAME);
		initializeDomElement(element);
		return element;
	}

	/**
	 * Runs each visit's check in turn and reports progress from 1 up to 100; with 10 visits, each
	 * one adds 10 percent. The two-argument getChildren with ALL is not the override defined
	 * below.
	 */
	public void runOcm() {
		// run on all visits
		List allVisits = getChildren(VisitSpecification.class, ALL);
		double totalProgress = allVisits.size();
		double currentProgress = 0;
		String progressLabel = "Checking Visits";
		ProgressMonitor.setProgress(progressLabel, 1);
		for (Iterator iterator = allVisits.iterator(); iterator.hasNext();) {
			VisitSpecification vs = (VisitSpecification) iterator.next();
			vs.runOcm();
			currentProgress++;
			ProgressMonitor.setProgress(progressLabel, 100 * (currentProgress / totalProgress));
		}
		ProgressMonitor.setProgress(progressLabel, 100);
	}

	public List<CreationAction> getPureParallelCreationActions() {
		return fParallelActions;
	}

	/**
	 * Goes through the owning document without a null check, so the folder must be attached before
	 * this is called.
	 */
	public boolean isPureParallel() {
		return getTinaDocument().getProposalInformation().getPureParallelProposal();
	}

	public String toString() {
		return getLabel();
	}

	/**
	 * Clears, for every visit including nested ones, what lookupVisitStatus sets: the special
	 * calibration flag, status, execution date and roll.
	 */
	public void resetVisitStatus() {
		Iterator It = getChildren(VisitSpecification.class).iterator();
		while (It.hasNext()) {

			VisitSpecification currentVisit = (VisitSpecification) It.next();
			currentVisit.setAsSpecialCalibrationVisit(false);
			currentVisit.setStatus(null, true);
			currentVisit.setExecutionDate(null);
			currentVisit.setExecutionRoll(null);
		}
	}

	/**
	 * Scratch table for the duplicate-number validator. It is static, so it is shared by every
	 * Visits instance and refilled on each run.
	 */
	private static final Hashtable<String, Boolean> sIds = new Hashtable<String, Boolean>();

	private MultiObjectValidater fCoronSlewHandler;
	private MultiObjectValidater fOrientCircularDependencyCheck;

	/**
	 * Skipped entirely when the hst.status.checking system property is "false" or the document has
	 * no phase 2 ID. The server's result rows are matched to visits by index, so visitNumbers must
	 * be built from the same children list.
	 */
	public void lookupVisitStatus(boolean promptUser) {

		Integer pID = getTinaDocument().getPhase2ID();

		if (!"false".equals(System.getProperty("hst.status.checking")) && pID != null) {

			List children = getChildren(VisitSpecification.class);

			try {
				String[] visitNumbers = new String[children.size()];
				for (int i = 0; i < visitNumbers.length; i++) {
					visitNumbers[i] = ((VisitSpecification) children.get(i)).getNumber();
				}

				String[][] visitStatus = APTServers.hstStatus(false).lookupMultipleStatus(pID, visitNumbers);
				StringBuffer timeoutStr = new StringBuffer("<html><pre>Proposal " + pID.intValue() + " " + "Visits ");
				int w = 2;
				boolean isVisitUneditable = false;

				// Each row holds the status, execution date and roll, plus an optional special
				// requirement at index 3. A null row leaves that visit untouched.
				for (int i = 0; i < visitStatus.length; i++) {
					if (visitStatus[i] == null)
						continue;

					VisitSpecification currentVisit = (VisitSpecification) children.get(i);
					MessageLogger.getInstance().writeDebug(this, "Got Visit " + currentVisit.getNumber() + " status " + Arrays.asList(visitStatus[i]).toString());
					currentVisit.setStatus(visitStatus[i][0], false);

					String specialRequirement = visitStatus[i].length > 3 ? visitStatus[i][3] : null;
					if (specialRequirement != null) {
						currentVisit.setAsSpecialCalibrationVisit(true);
					}

					String dateOfExecStr = visitStatus[i][1];
					String rollStr = visitStatus[i][2];
					Double dbl_roll = null;

					// Shifts the reported roll by 180 degrees, so inputs within 0–360 stay in that
					// range. For example, 200 becomes 20, 90 becomes 270, and exactly 180 becomes
					// 360.
					if (rollStr != null) {
						dbl_roll = Double.valueOf(rollStr);
						if (dbl_roll.doubleValue() > 180) {
							dbl_roll = new Double(dbl_roll.doubleValue() - 180.0);
						} else {
							dbl_roll = new Double(dbl_roll.doubleValue() + 180.0);
						}
					}
					currentVisit.setExecutionRoll(dbl_roll);

					Date executionDate = null;
					// The server date is whole seconds counted from 1980. Multiplying by 1000 and
					// adding the offset gives Java epoch milliseconds. Example: "100" gives 100000
					// + 315532800000 = 315532900000.
					if (dateOfExecStr != null) {
						Long dateOfExecLong = Long.valueOf(dateOfExecStr);

						dateOfExecLong = Long.valueOf(dateOfExecLong.longValue() * 1000);
						dateOfExecLong = Long.valueOf(dateOfExecLong.longValue() + MILLIS_FROM_1970_TO_1980.longValue());
						executionDate = new Date(dateOfExecLong.longValue());
					}
					currentVisit.setExecutionDate(executionDate);

					// is Sched, Complete or failed?
					if (Constants.isUneditableStatus(visitStatus[i][0])) {
						isVisitUneditable = true;
						timeoutStr.append(currentVisit.getNumber());
						// keep the output pretty and easy to read
						w++;
						if (w > 13) {
							timeoutStr.append("\n");
							w = 0;
						} else {
							timeoutStr.append(" ");
						}
					}
				}

				// The dialog appears only when the caller asks for prompting and at least one
				// visit came back uneditable. Statuses are applied either way.
				if (isVisitUneditable && promptUser) {
					timeoutStr.append("\nare scheduled or have completed or are failed and may\nnot be changed. Therefore the GUI will not allow editing\nof these visits or any targets or patterns used in these\nvisits. (Note that you can see the visit status for each\nvisit in the Form Editor).");
					TinaOptionPane.showMessageDialog(null, new JLabel(timeoutStr.toString()));
				}
			} catch (Exception ex) {
				// Any failure, including a malformed date or roll string, lands here. The error is
				// logged only at debug level, and every visit then gets propogateStatus(false).
				MessageLogger.getInstance().writeDebug(this, "Failed Looking Up Visit Status: " + ex.getMessage());
				for (Iterator it = getChildren(VisitSpecification.class).iterator(); it.hasNext();) {
					VisitSpecification currentVisit = (VisitSpecification) it.next();
					currentVisit.propogateStatus(false);
				}
			} finally {

				// Runs whether or not the lookup succeeded, turning edit warnings back on for
				// every visit.
				for (Iterator it = getChildren(VisitSpecification.class).iterator(); it.hasNext();) {
					VisitSpecification currentVisit = (VisitSpecification) it.next();
					currentVisit.setWarnOnEditEnabled(true);
				}
			}
		}
	}

	/**
	 * Gives numbers to unnumbered visits before the folder's own number is set.
	 */
	public int setNumber(int pNumber) {
		renumberVisits();
		return super.setNumber(pNumber);
	}

	/**
	 * Visits whose number parses to 0 are numbered after the current highest value. Example:
	 * existing values 5 and 12 plus two visits at 0 give those two 13 and 14, in iteration order.
	 */
	protected void renumberVisits() {
		int oldNumber = 0;
		Vector renumbers = new Vector();
		Iterator iter = getChildren(VisitSpecification.class, ALL).iterator();
		while (iter.hasNext()) {
			VisitSpecification vs = (VisitSpecification) iter.next();
			int num = Base36Number.parseBase36Number(vs.getNumber());

			if (num == 0) {
				renumbers.add(vs);
			} else {
				oldNumber = Math.max(num, oldNumber);
			}
		}

		iter = renumbers.iterator();

		while (iter.hasNext()) {
			VisitSpecification vs = (VisitSpecification) iter.next();
			vs.setNumber(Base36Number.getVisitNumber(++oldNumber));
		}
	}

	/**
	 * Sorts the fresh list built by getVisitSpecifications, so the folder's own child order stays
	 * unchanged.
	 */
	public List<VisitSpecification> getSortedVisitList() {
		List<VisitSpecification> list = getChildren(VisitSpecification.class);
		Collections.sort(list, VisitSpecification.getComparator());
		return list;
	}

	public List<PureParallelObservation> getPureParallelObservations() {
		return getChildren(PureParallelObservation.class);
	}

	public Collection<VisitLinkSet> getLinkSets() {
		return fLinkManager.getLinkSets();
	}

	/**
	 * @return all visits of this folder, including those nested in patterns and
	 *         pure parallel observations
	 */
	public List<VisitSpecification> getVisits() {
		return fVisitChildren.get();
	}

	/**
	 * Includes nested visits, since it goes through the overridden getChildren.
	 */
	public Collection<VisitSpecification> getOnHoldVisits() {
		Collection<VisitSpecification> onHoldVisits = new ArrayList<VisitSpecification>();
		for (VisitSpecification visit : getChildren(VisitSpecification.class)) {
			if (visit.getOnHold()) {
				onHoldVisits.add(visit);
			}
		}
		return onHoldVisits;
	}

	private CosiDerivedProperty<List<VisitSpecification>> fVisitChildren;

	private PropertyChangeListener fElementsListener;

	private LinkManager fLinkManager;

	public boolean diff(Diffable pRight) {
		return super.diff(pRight);
	}

	/**
	 * @return a list of children and visit links for differencing
	 */
	public List<Diffable> getChildrenForDiff() {
		// Children come first, then the link sets from the LinkManager.
		List returnValue = new Vector();
		returnValue.addAll(getChildren());
		returnValue.addAll(getLinkSets());
		return returnValue;
	}

	/**
	 * Used to calculate the constant below
	 */
	public static void main(String[] pArgs) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 1970);
		cal.set(Calendar.MONTH, 0);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		Date d1970 = cal.getTime();
		cal.set(Calendar.YEAR, 1980);
		Date d1980 = cal.getTime();

		System.out.println("1970: " + d1970 + ". 1980: " + d1980 + ". Difference: " + (d1980.getTime() - d1970.getTime()));
	}

	/**
	 * Offset in milliseconds from 1/1/1970 00:00:00.00 to 1/1/1980 00:00:00.00.
	 */
	private static final Long MILLIS_FROM_1970_TO_1980 = Long.valueOf("315532800000");

	public Set<VisitLink> getAllLinks() {
		return fLinkManager.getAllLinks();
	}

	public Set<SequentialLink> getSequentialLinks() {
		return fLinkManager.getSequentialLinks();
	}

	public Set<OrientFromLink> getOrientFromLinks() {
		return fLinkManager.getOrientFromLinks();
	}

	public Set<SameOrientLink> getSameOrientLinks() {
		return fLinkManager.getSameOrientLinks();
	}

	public Set<EphemerisCorrectionLink> getEphemerisCorrectionLinks() {
		return fLinkManager.getEphemerisCorrectionLinks();
	}

	public Set<SaveOffsetLink> getSaveOffSetLinks() {
		return fLinkManager.getSaveOffSetLinks();
	}

	public Set<GroupWithinLink> getGroupWithinLinks() {
		return fLinkManager.getGroupWithinLinks();
	}

	public Set<SequentialWithinLink> getSequentialWithinLinks() {
		return fLinkManager.getSequentialWithinLinks();
	}

	protected void updateEphemerisCorrection(ExposureSpecification pExposure, String pOldName, String pNewName) {
		fLinkManager.updateEphemerisCorrection(pExposure, pOldName, pNewName);
		// Listeners learn of the change through the proposal's link property name, with no old or
		// new value.
		firePropertyChange(new PropertyChangeEvent(this, HSTProposalSpecification.SPIKE_EPHEMERIS_CORRECTION_LINKS_PROPERTY_NAME, null, null));
	}

	protected void updateSaveOffset(ExposureSpecification pExposure, String pOldName, String pNewName) {
		fLinkManager.updateSaveOffset(pExposure, pOldName, pNewName);
		firePropertyChange(new PropertyChangeEvent(this, HSTProposalSpecification.SPIKE_SAVE_OFFSET_LINKS_PROPERTY_NAME, null, null));
	}

	protected void updateUseOffset(ExposureSpecification pExposure, String pOldName, String pNewName) {
		fLinkManager.updateUseOffset(pExposure, pOldName, pNewName);
		firePropertyChange(new PropertyChangeEvent(this, HSTProposalSpecification.SPIKE_SAVE_OFFSET_LINKS_PROPERTY_NAME, null, null));
	}

	public List<Diagnostic> getSevereLinkDiagnostics() {
		return fLinkManager.getSevereLinkDiagnostics();
	}

	/**
	 * Only the exact VisitSpecification class is handled specially, and it gets a new list that
	 * includes nested visits. Every other class, even a subclass of VisitSpecification, goes to
	 * the base lookup.
	 */
	public <T> List<T> getChildren(Class<T> pClass) {
		if (pClass == VisitSpecification.class) {
			return (List<T>) getVisitSpecifications();
		} else {
			return super.getChildren(pClass);
		}
	}

	/**
	 * Descends only one level: direct visits, plus visits that are direct children of a pure
	 * parallel observation or a pattern. Order follows the folder's children, with nested visits
	 * listed in place of their container.
	 */
	protected List<VisitSpecification> getVisitSpecifications() {
		List<VisitSpecification> visits = new Vector<VisitSpecification>();
		for (TinaDocumentElement child : (List<TinaDocumentElement>) getChildren()) {
			if (child instanceof VisitSpecification) {
				visits.add((VisitSpecification) child);
			} else if (child instanceof PureParallelObservation || child instanceof AbstractAptPattern) {
				for (TinaDocumentElement descendant : (List<TinaDocumentElement>) child.getChildren()) {
					if (descendant instanceof VisitSpecification) {
						visits.add((VisitSpecification) descendant);
					}
				}
			}
		}
		return visits;
	}

	public String getTypeName() {
		return null;
	}

	/**
	 * Narrows the type by a cast, which throws ClassCastException if the folder sits in a
	 * different document type.
	 */
	@Override
	public HSTProposalSpecification getTinaDocument() {
		return (HSTProposalSpecification) super.getTinaDocument();
	}

}
