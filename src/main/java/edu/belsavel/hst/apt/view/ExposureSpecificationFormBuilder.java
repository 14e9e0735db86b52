/*
 * Builds the Swing form for editing an exposure specification, appending labelled field rows in a
 * fixed order and adding custom pieces for the Config and Mode hints, the exposure time, the
 * adjusted total time and an ETC run button. The constructor registers a Propagator constraint
 * that refills the exposure-time box from the form model, while two @CosiConstraint methods keep
 * the hint labels and the total-time text in step with the model. A static block registers the
 * nested editors-info class for this builder, and that class installs constrained selection
 * editors for five named fields.
 */
package edu.belsavel.hst.apt.view;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import edu.belsavel.CoSI.Calculator;
import edu.belsavel.CoSI.Constraint;
import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiConstraint;
import edu.belsavel.CoSI.Propagator;
import edu.belsavel.apt.tracking.AnalyticsTracker;
import edu.belsavel.hst.apt.model.ExposureSpecification;
import edu.belsavel.hst.apt.model.HstCosiConstrainedSelection;
import edu.belsavel.hst.apt.model.HstTime;
import edu.belsavel.tina.adapter.TinaAdapterFactory;
import edu.belsavel.tina.form.FormCellEditorProvider;
import edu.belsavel.tina.form.TinaFormBuilder;
import edu.belsavel.tina.table.CosiConstrainedSelectionEditor;
import edu.belsavel.tina.table.TinaNavigationButton;
import edu.belsavel.tina.table.TinaUrlButton;
import edu.belsavel.tina.undo.AnalyticsAction;
import edu.belsavel.tina.util.HelpManager;
import edu.belsavel.tina.util.HelpSets;
import edu.belsavel.util.datastructures.HelperFactory;
import edu.belsavel.util.view.TinaOptionPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class ExposureSpecificationFormBuilder<T extends ExposureSpecification> extends HstFormBuilder<ExposureSpecification> {

    /**
     * One "?" hint per field, because a Swing component can have only one parent;
     * showConfigModeEditablePrompts always gives both the same visibility.
     */
    private final JLabel fConfigUneditablePrompt = createHintLabel();
    private final JLabel fModeUneditablePrompt = createHintLabel();
    /**
     * Placed once by appendEditors, then emptied and refilled by the constructor's constraint, so
     * the exposure-time display can change without laying out the form again.
     */
    private final Box fExposureTimeComponent = Box.createHorizontalBox();
    /**
     * Null until appendEditors runs; while null the constraint adds no editor, only the help
     * button (if uneditable) and glue.
     */
    private TinaFormBuilder.FieldLabel fExposureFieldLabel = null;
    private final JLabel fTotalExpTimeInfoLabel = new JLabel();
    static {
        // Runs once at class load, mapping ExposureSpecificationEditorsInfo to this builder as its
        // FormCellEditorProvider.
        TinaAdapterFactory.registerTinaAdapter(ExposureSpecificationEditorsInfo.class, ExposureSpecificationFormBuilder.class, FormCellEditorProvider.class);
    }

    /**
     * Makes a label act like a link: a hand cursor, a click that shows iPopThisUpOnClick in an
     * information dialog titled iTitle, and bold underlined blue text.
     */
    static public void convertToHtmlLink(final JLabel lWhatsThisLabel, final Component iPopThisUpOnClick, final String iTitle) {
        lWhatsThisLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lWhatsThisLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent event) {
                TinaOptionPane.showMessageDialog(lWhatsThisLabel, iPopThisUpOnClick, iTitle,
                        JOptionPane.INFORMATION_MESSAGE, ExposureSpecification.ICON);
            }
        });
        // The Font constructor cannot set underlining, so it is added by deriving the font from an
        // attribute map.
        final ImmutableMap<TextAttribute, Object> attributes = ImmutableMap.<TextAttribute, Object>builder()
                .put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON).build();
        lWhatsThisLabel.setFont(new Font(Font.SERIF, Font.BOLD, 12).deriveFont(attributes));
        lWhatsThisLabel.setForeground(Color.BLUE);
        lWhatsThisLabel.setOpaque(true);
    }

    /**
     * Builds a new label and popup on each call, which lets the Config and Mode hints be separate
     * components.
     */
    static private JLabel createHintLabel() {
        JLabel hintLabel = new JLabel("?");
        JLabel informationPopup = new JLabel("<html>First remove the Optional Parameters from the table below." +
                "<br/>Then you will be able to change Config and/or Mode.</html>");
        convertToHtmlLink(hintLabel, informationPopup, "Why is this field disabled?");
        return hintLabel;
    }

    @SuppressWarnings("unchecked")
    public ExposureSpecificationFormBuilder() {

        // Constraint the Exposure Time Component to either display a read only text string(in the case of multiaccum, e.g.) or a read/write component
        Propagator.addConstraint(new Constraint(this, "Configure Exposure Time GUI Component") {
            @Override
            public void run() {
                // Emptying first stops components from piling up over repeated runs; the early
                // return leaves the box empty when there is no model or no Exposure Time field.
                fExposureTimeComponent.removeAll();
                if (getFormModel() == null || getTinaField("Exposure Time") == null) {
                    return;
                }
                boolean isEditable = getTinaField("Exposure Time").isEditable();
                HstTime time = getFormModel().getMultiAccumExposureTime();
                // Read-only text is used only when the field is uneditable and a multiaccum time
                // is specified; for value 12.5 in units U it reads "12.500 U (multiaccum)". In
                // every other case the normal editor is used.
                if ((!isEditable) && (time != null && time.isSpecified())) {
                    final String units = time.getUnits();
                    final String tString = String.format("%.3f %s (multiaccum)", time.getValueInUnits(units), units);
                    fExposureTimeComponent.add(new JLabel(tString));
                } else if (fExposureFieldLabel != null) {
                    Component editor = prepareEditorComponent("Exposure Time", fExposureFieldLabel);
                    // Fixed maximum and preferred sizes stop the editor from stretching across the
                    // horizontal box.
                    editor.setMaximumSize(new Dimension(200, 20));
                    editor.setPreferredSize(new Dimension(200, 20));
                    fExposureTimeComponent.add(editor);
                }
                // Checked apart from the branch above, so an uneditable field without a multiaccum
                // time gets both the editor and the help button.
                if (!isEditable){
                    final JButton whyUneditButton = new JButton(new ExposureTimeHelpAction());
                    AnalyticsAction.addListner(whyUneditButton, AnalyticsTracker.Category.FE);
                    fExposureTimeComponent.add(whyUneditButton);
                }
                fExposureTimeComponent.add(Box.createGlue());
                // The children changed after layout, so revalidate and repaint are needed for the
                // new contents to show.
                fExposureTimeComponent.revalidate();
                fExposureTimeComponent.repaint();
            }
        });

        Cosi.completeInitialization(this, ExposureSpecificationFormBuilder.class);
    }

    @Override
    protected String getColumnSpec() {
        // Eleven columns: six content columns separated by five fixed gaps, with only the last one
        // growing.
        return "right:pref, 5dlu,pref, 3dlu, fill:max(60dlu;pref), 3dlu, center:max(10dlu;pref), 3dlu, max(170dlu;pref), 3dlu, fill:max(30dlu;pref):grow";
    }

    @CosiConstraint(priority=40)
    private void showConfigModeEditablePrompts() {
        if (getFormModel() == null) {
            return;
        }
        // The hint shows only when the model is editable but its config is not; a non-editable
        // model hides it because nothing could be changed there anyway.
        if (!getFormModel().isEditable()) {
            fConfigUneditablePrompt.setVisible(false);
        } else if (getFormModel().isConfigEditable()) {
            fConfigUneditablePrompt.setVisible(false);
        } else {
            // Besides showing the hint, this marks config and mode as uneditable on the model
            // itself.
            getFormModel().setConfigModeEditable(false);
            fConfigUneditablePrompt.setVisible(true);
        }
        fModeUneditablePrompt.setVisible(fConfigUneditablePrompt.isVisible());
    }

    @Override
    protected void appendEditors() {

        appendFieldRow("Number", -1000);
        appendFieldRow("Label", -1000);
        appendFieldLabel("Config");
        appendFieldEditor("Config", 3);
        append(fConfigUneditablePrompt, -1000);
        nextLine(1);
        appendFieldLabel("Target");
        JComponent targetEditor = TinaNavigationButton.prepareEditorWithNavButton("Target", this, "Click to navigate to the selected Target.");
        // The very wide strut makes the target editor take up all of its seven-column span.
        targetEditor.add(Box.createHorizontalStrut(100000));
        append(targetEditor, 7);
        nextLine(1);

        appendFieldLabel("Mode");
        appendFieldEditor("Mode", 3);
        append(fModeUneditablePrompt, -1000);
        nextLine(1);

        appendFieldRow("Spectral Element", 3);

        appendEditorAndLabel("Polarizer", 3);

        JLabel label = new JLabel("or Crossed Filter");
        // Links the "or Crossed Filter" text to a help topic, so it behaves like the field labels.
        TinaFormBuilder.registerHelpTopic(label, "EXPOSURE_SpecElem", HelpSets.PII_INSTR);
        append(label);

        appendFieldEditor("Crossed Filter", 1);
        nextLine();
        appendFieldRow("Aperture", 3);
        appendFieldRow("Wavelength", 3,
                /* textLabel */ new JLabel("(angstroms)  or"), 1,
                /* fieldId */    "Wavelength Number", 1);
        appendFieldRow("No. Of Iterations", -1000);
        // The label is kept for the constraint, and the field is attached to it here; the editor
        // itself goes into fExposureTimeComponent, not straight into the form.
        fExposureFieldLabel = appendFieldLabel("Exposure Time");
        addFieldToCurrentFieldLabel(getTinaField("Exposure Time"));
        append(fExposureTimeComponent, -1000);
        nextLine(1);

        // The offset is changed to 2 only for the info label and then restored, so the rows after
        // it keep their normal indentation.
        int leadingSpaces = getLeadingColumnOffset();
        setLeadingColumnOffset(2);
        append(fTotalExpTimeInfoLabel, -1000);
        setLeadingColumnOffset(leadingSpaces);
        nextLine();

        appendFieldLabel("Use Default Time");
        appendFieldEditor("Use Default Time", 1);
        appendFieldLabel("ETC Run #");
        Box etcBox = Box.createHorizontalBox();
        etcBox.add(prepareEditorComponent("ETC Run #"));
        // The address is computed in calculate from the current "ETC Run #" value, so it follows
        // later edits to that field.
        TinaUrlButton viewETCButton = new TinaUrlButton(new Calculator<String>() {
            @Override
            public String calculate() {
                return "http://etc.belsavel.edu/etc/results/" + getTinaField("ETC Run #").getValue() + "/";
            }
        });
        viewETCButton.setToolTipText("Click to see this ETC request in your web browser.");
        viewETCButton.setBorder(BorderFactory.createEmptyBorder());
        etcBox.add(viewETCButton);
        append(etcBox, 2);

        nextLine(1);
        appendFieldRow("Optional Parameters", -1000);

        // COMMENTS
        appendFieldRow("Comments", -1000);
    }

    @Override
    protected Collection<String> getEmbeddedCellNames() {
        // Exposure Time is the one field whose editor is placed inside a custom component rather
        // than appended directly.
        return ImmutableList.of("Exposure Time");
    }

    @CosiConstraint(priority=40)
    private void updateTotalExposureTimeInfo() {
        if (getFormModel() == null) {
            return;
        }
        // With a string of 300, for example, this shows "Adjusted Total Exposure Time = 300 Secs"
        // in small italics.
        fTotalExpTimeInfoLabel.setText("<html><small><i>Adjusted Total Exposure Time = "
                + getFormModel().getActualTotalExposureTimeInSecondsAsString() + " Secs");
    }

    @Override
    public boolean shouldRebuildForm() {
        // Only when the superclass asks for a rebuild does the model check its optional-parameter
        // help; this path relies on a non-null form model.
        boolean shouldRebuild =  super.shouldRebuildForm();
        if (shouldRebuild) {
            getFormModel().checkHelpChangedForOptionalParams();
        }
        return shouldRebuild;
    }

    /*
     *  Fields that are edited with a constrained selection editor
     */
    private static final String[] FIELDS_NAMES_NOT_BROKEN_LINK =
    {
        "Config",
        "Spectral Element",
        "Polarizer",
        "Crossed Filter",
        "Aperture"
    };

    /*
     * Registers the constrained selection editor for the fields above
     */
    public static class ExposureSpecificationEditorsInfo extends HstFormCellEditorsInfo<ExposureSpecificationFormBuilder> {

        public ExposureSpecificationEditorsInfo() {
            // One factory is shared by all five fields listed in FIELDS_NAMES_NOT_BROKEN_LINK.
            HelperFactory editorFactory = CosiConstrainedSelectionEditor.makeFactory(true, "");
            for (String fieldName : FIELDS_NAMES_NOT_BROKEN_LINK) {
                setEditorForField(HstCosiConstrainedSelection.class, fieldName, editorFactory);
            }
        }
    }

    /**
     * Action for the button that explains why the exposure time cannot be edited.
     */
    private static class ExposureTimeHelpAction extends AbstractAction {

        public ExposureTimeHelpAction() {
            super("Why is time uneditable?");
        }

        @Override
        public void actionPerformed(ActionEvent aE) {
            // Any exception from the help system is caught and printed to stderr, so a failed
            // lookup does not escape the button click.
            try {
                HelpManager.getInstance().displayTopic("ExposureTimeEditability", "Exposure Time Editability");
            } catch (Exception anExc) {
                System.err.println("Exception occurred while trying to display WhatsNew.html");
                anExc.printStackTrace();
            }
        }
    }
}
