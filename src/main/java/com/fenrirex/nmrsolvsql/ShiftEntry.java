/*
 * Holds one list row: name, shift, multiplicity and formula, set once in the constructor and read
 * by ShiftArrayAdapter.
 */
package com.fenrirex.nmrsolvsql;

class ShiftEntry {

    private final String name;
    private final Double shift;
    private final String multiplicity;
    private final String formula;

    /**
     * The parameter order differs from the query's column order; queryShifts maps each column to
     * its parameter.
     */
    public ShiftEntry(String name, Double shift, String multiplicity, String formula) {
        this.name = name;
        this.shift = shift;
        this.multiplicity = multiplicity;
        this.formula = formula;
    }

    public String getMultiplicity() {
        return multiplicity;
    }

    public String getName() {
        return name;
    }

    public Double getShift() {
        return shift;
    }

    public String getFormula() {
        return formula;
    }

}
