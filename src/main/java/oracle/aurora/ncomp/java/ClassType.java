/*
 * Models a class type identified by its class name identifier, passing code 10 and a type string
 * to Type, and renders that name as text or through a SourcePrintStream.
 */
package oracle.aurora.ncomp.java;

import oracle.aurora.ncomp.javac.SourcePrintStream;

/**
 * Represents the Class type.
 *
 *
 * This ADT stores the class name identifier as the main distinguishing characteristic of the
 * class type.
 */
public
class ClassType extends Type {
    /**
     * name identifier of this class type.
     */
    Identifier className;

    /**
     * construct a class type with the given type string & identifier
     */
    public ClassType(String ts,Identifier tid) {
        super(10,ts);
        className=tid;
    }

    /**
     * return the class name identifier.
     */
    public Identifier getClassName() {
        return className;
    }

    /**
     * get the type as a string adding the given variable name to the string rep, using the
     * class name's getName() form instead of the full identifier when abbrev is set.
     */
    public String typeString(String s,boolean abbrev,boolean doQualify) {
        String r;
        // With abbrev set, the name comes from getName(); otherwise the whole identifier's
        // toString() form is used.
        r=(abbrev?getClassName().getName():getClassName()).toString();
        // An empty s leaves just the type name; otherwise a space is added, so "x" gives the name
        // followed by " x".
        if(s.length()>0){
            r+=" "+s;
        }
        return r;
    }

    /**
     * print this type to the given output stream.
     */
    public void print(SourcePrintStream out) {
        // Only the class name is printed here, with no variable name attached.
        out.printIdentifier(getClassName());
    }
}
