/*
 * Exports a report of the diagnostics that appear only when a proposal's actual availability is
 * switched from AVAILABLE to SUPPORTED. Both the menu action and exportFile proceed only when the
 * proposal's temporary availability is AVAILABLE; otherwise they show a dialog. exportFile takes a
 * set of diagnostic identities, flips the actual availability to SUPPORTED, takes a second set,
 * keeps the difference, restores AVAILABLE, and passes the surviving diagnostics to the "Errors
 * and Warnings" tool to write. The identity wrappers let diagnostics from the two passes be
 * matched by their key or text rather than by object instance.
 */
package edu.belsavel.hst.apt.model;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import edu.belsavel.apt.controller.AptController;
import edu.belsavel.ocm.Availability;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaExportAction;
import edu.belsavel.tina.model.TinaMultiField;
import edu.belsavel.tina.tools.DiagnosticSummary;
import edu.belsavel.tina.util.TinaConstraintPriorities;
import edu.belsavel.util.diagnostics.Diagnostic;
import edu.belsavel.util.view.TinaOptionPane;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

final class ExportAvailableReport extends TinaExportAction {
	/**
	 * Returned by getType and also shown as the file extension in the action's label.
	 */
	public static final String EXPORT_AVAILABLE_FIELDS = "available";

	private final HSTProposalSpecification fProposal;

	ExportAvailableReport(HSTProposalSpecification aProposal) {
		super("Export Available Fields Report [." + EXPORT_AVAILABLE_FIELDS + "]...");
		fProposal = Preconditions.checkNotNull(aProposal);
	}

	private boolean inAvailableMode() {
		// The comparison starts from the constant's string, so a null temporary availability gives
		// false instead of throwing.
		return Availability.AVAILABLE.toString().equals(fProposal.getProposalInformation().getPhase2Information().getTemporaryAvailability());
	}

	@Override
	public void actionPerformed(ActionEvent aActionEvent) {
		if (inAvailableMode()) {
			super.actionPerformed(aActionEvent);
		}
		else {
			TinaOptionPane.showMessageDialog(null, "Proposal Availability must be AVAILABLE to export this file.");
		}
	}

	@Override
	protected TinaDocument getDocument() {
		return fProposal;
	}

	public File exportFile(File aFile) throws IOException {
		if (inAvailableMode()) {

			// Produce a summary of the diagnostics that appear only when the actual
			// availability is switched from AVAILABLE to SUPPORTED.

			// The file
			aFile.createNewFile();

			Phase2ProposalInformation phase2Fields = fProposal.getProposalInformation().getPhase2Information();
			// This set must be taken while the actual availability is still AVAILABLE, so that it
			// can be subtracted from the SUPPORTED pass.
			Set<DiagnosticIdentity> oldDiags = getDiagnosticIdentities();

			// collect the diagnostics raised under SUPPORTED availability
			phase2Fields.setActualAvailability(Availability.SUPPORTED.toString());

			Set<DiagnosticIdentity> newDiags = getDiagnosticIdentities();
			// Keeps only the SUPPORTED-pass identities that are absent from the AVAILABLE pass.
			// For example, {A,B} before and {B,C} after leaves {C}, even if B was rebuilt as a new
			// object, because equality goes by key or text.
			newDiags.removeAll(oldDiags);

			try {
				// AVAILABLE is restored with fInitializing set and batch priorities disabled. The
				// finally block turns both back even if the setter throws.
				phase2Fields.fInitializing = true;
				TinaConstraintPriorities.disableBatchPriorities();

				phase2Fields.setActualAvailability(Availability.AVAILABLE.toString());
			}
			finally {
				TinaConstraintPriorities.enableBatchPriorities();
				phase2Fields.fInitializing = false;
			}

			// write the available-field diagnostic summary file
			DiagnosticSummary errorsAndWarnings = (DiagnosticSummary) AptController.getController().getToolByName("Errors and Warnings");
			List<Diagnostic> diagnostics = Lists.newArrayList();
			// The diagnostics reported are the SUPPORTED-pass objects held by the identities left
			// in newDiags.
			for (DiagnosticIdentity newDiag : newDiags) {
				diagnostics.add(newDiag.getDiagnostic());
			}

			// write the file
			errorsAndWarnings.writeSummary(fProposal, aFile, diagnostics, 1);

			return aFile;
		}
		else {
			TinaOptionPane.showMessageDialog(null, "Proposal Availability must be AVAILABLE to export this file.");
			// A null return tells the caller that no file was written.
			return null;
		}
	}

	public String getType() {
		return EXPORT_AVAILABLE_FIELDS;
	}

	// Builds an identity for each diagnostic so that sets taken before and after a change
	// can be compared to determine the new diagnostics.

	public Set<DiagnosticIdentity> getDiagnosticIdentities() {
		// A linked set keeps the order in which getDiagnosticsIncludingChildren reports
		// diagnostics, so the report follows that order.
		Set<DiagnosticIdentity> newDiagIDs = Sets.newLinkedHashSet();

		for (Diagnostic uDiag : fProposal.getDiagnosticsIncludingChildren()) {
			if (uDiag.getDiagnosable() instanceof TinaMultiField) {
				newDiagIDs.add(new MultiFieldDiagnosticIdentity(uDiag));
			}
			else {
				newDiagIDs.add(new DefaultDiagnosticIdentity(uDiag));
			}
		}

		return newDiagIDs;
	}

	private interface DiagnosticIdentity {
		Diagnostic getDiagnostic();
	}

	/**
	 * Two of these are equal when the diagnosable's key for the diagnostic and the diagnosable
	 * itself match. The wrapped diagnostic object is not compared.
	 */
	private static class DefaultDiagnosticIdentity implements DiagnosticIdentity {
		private final Object fDiagKey;
		private final Diagnostic fTheDiagItself;

		public DefaultDiagnosticIdentity(Diagnostic aUnidentifiedDiag) {
			this(aUnidentifiedDiag.getDiagnosable().getDiagnosticKey(aUnidentifiedDiag), aUnidentifiedDiag);
		}

		public DefaultDiagnosticIdentity(Object aDiagKey, Diagnostic aTheDiagItself) {
			fDiagKey = aDiagKey;
			fTheDiagItself = aTheDiagItself;
		}

		@Override
		public Diagnostic getDiagnostic() {
			return fTheDiagItself;
		}

		@Override
		public int hashCode() {
			// Hashes the same two values that equals compares, so equal identities land in the
			// same bucket.
			return Objects.hashCode(fDiagKey, fTheDiagItself.getDiagnosable());
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof DefaultDiagnosticIdentity) {
				DefaultDiagnosticIdentity that = (DefaultDiagnosticIdentity) o;
				return (Objects.equal(that.fDiagKey, this.fDiagKey) &&
						 Objects.equal(that.fTheDiagItself.getDiagnosable(), this.fTheDiagItself.getDiagnosable()));
			}

			return false;
		}

		@Override
		public String toString() {
			return "Def Diag ID = " + fDiagKey + " " + fTheDiagItself.getDiagnosable();
		}

	}

	/**
	 * For a multi-field diagnosable, identity is the diagnosable plus the diagnostic's text. Two
	 * diagnostics with different text on the same multi-field therefore stay distinct.
	 */
	private static class MultiFieldDiagnosticIdentity implements DiagnosticIdentity {
		private final Diagnostic fTheDiagnostic;

		public MultiFieldDiagnosticIdentity(Diagnostic aDiagnostic) {
			// getDiagnosticIdentities builds this only for TinaMultiField diagnosables. Any other
			// diagnosable fails here with IllegalArgumentException.
			Preconditions.checkArgument(aDiagnostic.getDiagnosable() instanceof TinaMultiField);

			fTheDiagnostic = aDiagnostic;
		}

		@Override
		public Diagnostic getDiagnostic() {
			return fTheDiagnostic;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(fTheDiagnostic.getDiagnosable(), fTheDiagnostic.getText());
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof MultiFieldDiagnosticIdentity) {
				MultiFieldDiagnosticIdentity that = (MultiFieldDiagnosticIdentity) o;
				return (Objects.equal(that.fTheDiagnostic.getDiagnosable(), this.fTheDiagnostic.getDiagnosable())
						&& Objects.equal(that.fTheDiagnostic.getText(), this.fTheDiagnostic.getText()));
			}

			return false;
		}

		@Override
		public String toString() {
			return "MultiField Diag ID = " + fTheDiagnostic.getText() + " " + fTheDiagnostic.getDiagnosable();
		}

	}

}
