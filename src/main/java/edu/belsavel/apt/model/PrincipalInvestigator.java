/*
 * Identifies an investigator as the principal one: "PI" as its type code, a spelled-out type name,
 * and its own DOM name.
 */
package edu.belsavel.apt.model;

/**
 * The proposal's principal investigator.
 */
public class PrincipalInvestigator extends Investigator {

    public String getInvestigatorType() {
        return "PI";
    }

    public String getTypeName() {
        return "Principal Investigator";
    }

    protected String getDomName() {
        return "PrincipalInvestigator";
    }
}
