package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.FinderMethod;
import com.dorbevel.server.ejb.deployment.PrimaryKeyContext;
import com.sun.ejb.ejbql.QueryParam;
import com.sun.enterprise.deployment.QueryDescriptor;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holder for Orion QL Parameter.
 *
 * A query parameter is either a number n (for $n), or a name such as
 * foo.bar where foo is a field of the bean or an EJB name and bar is
 * a property/field name.
 *
 */
public class OrionQueryParameter {

    public String name;

    public ContainerManagedField field;

    public PrimaryKeyContext context;

    public int queryParameterID;

    public OrionQueryParameter (String name, CustomFinderMethodCompilation c)
        throws CompilationException {
        // A purely numeric name is a $n method parameter, numbered from 1.
        try {
            /* Get a parameter (variable) */
            this.queryParameterID = Integer.parseInt(name);
            // Valid range is 1 to the method's parameter count; for a method with 3 parameters, $3
            // passes and $0 or $4 fail.
            if (queryParameterID<1 ||
                (queryParameterID-1) >= c.method.getParameterTypes().length) {
                throw new CompilationException("Illegal $number in finder" +
                                               " query: "+
                                               "$"+queryParameterID);
            }

            // Ok, it's a valid ID for finder compilation - set it.
            c.preparedArgs.add( new Integer( queryParameterID -1 ));

        } catch (NumberFormatException n) {
            // Hmm, not a number - a variable.
            context = c.bean;
            BeanDescriptor bd;

            // The first dotted segment names either a field of this bean or an entity bean in the
            // same package.
            int p = name.indexOf( '.' );
            String ors = name;

            if (p >= 0)
                ors = name.substring(0,p);


                field = context.getContainerManagedField(ors, context);

            // Not a field, so the segment is looked up as a bean name.
            if (field==null) {
                // Hm, NOT A FIELD NAME PERHAPS a BEAN?
                bd = c.bean.getPackage().getBean(ors);

                if (!(bd instanceof EntityBeanDescriptor))
                    // Not a bean; not a field
                    field = null;
                else {
                    context = (EntityBeanDescriptor) bd;
                    // A bare bean name resolves to that bean's primary key, and no further
                    // segments are processed.
                    if (p<0) {
                        // Use primary key as field.
                        field = context.getPrimaryKey();
                        return;
                    } else {

                        // The bean segment is skipped. For "Account.owner.name", ors becomes
                        // "owner" and p points at the dot before "name".
                        p = name.indexOf('.',ors.length()+1);

                        ors = name.substring(ors.length()+1,
                                             p<0?name.length():p);
                        field = context.getContainerManagedField(ors, context);
                    }
                }
            }

            // The error lists every container-managed field of the bean in context, or none if it
            // has no field set.
            if (field==null) {
                Set s = context.getContainerManagedFields();
                String t = "";
                if (s!=null) {
                    t = ", valid fields are: ";

                    for (Iterator i = s.iterator(); i.hasNext(); )
                    {
                        ContainerManagedField f =
                            (ContainerManagedField)i.next();
                        t+=f.getName();
                        if (i.hasNext())
                            t+=", ";
                    }
                }

                throw new CompilationException("Field "+ors+" used in finder" +
                                               " query not found in bean" + t);

            } else {
                int persistedType = field.getPersistenceType();
                ContainerManagedField lastField = field;

                // Persistence type 4 refers to another EJB.
                if (persistedType == 4)
                    field = field.getEJBReferenceField();

                // While not at the end of the expression,
                // repeat this.

                while (p>=0) {
                    // check if the type still has sub-properties.
                    // ONLY property/field types (2 and 3) can have this.

                    if (field.getPersistenceType() == ContainerManagedField.PROPERTIES ||
                        field.getPersistenceType() == ContainerManagedField.FIELDS) {

                        // Get next part of the propertyname..
                        int nextp = p;
                        p = name.indexOf('.',nextp+1);

                        ors = name.substring(nextp+1,p<0?name.length():p);

                        if (field.getPropertyField(ors)==null)
                            throw new CompilationException
                                ("Unable to process query: field "+
                                 field.getName()+" does not have a "+"subproperty/" +
                                 "field named "+ors);

                        field = field.getPropertyField(ors);

                        // Process PRIMARY KEY (EJB-REFERENCES).
                        persistedType = field.getPersistenceType();
                        lastField = field;
                        if (persistedType == 4)
                            field = field.getEJBReferenceField();
                    } else
                        throw new CompilationException
                            ("Unable to process query: "+ors+" was not a "+
                             "property/field mapped field (invalid '.' use)");
                }
            }
        }
    }


    public static void makeParametersForQLFinder(CustomFinderMethodCompilation cfmc)
        throws CompilationException {
    FinderMethod finder = cfmc.getFinder();
    // Without a finder or a query descriptor, no parameters are registered.
    if(finder==null)
        return;

    QueryDescriptor qd = finder.getQueryDescriptor();
    if(qd==null)
        return;

        List queryParams=qd.getEjbQlRuntimeInfo().getQueryParams();
        Class lastPkFieldSeen=null;
        for (Iterator iter = queryParams.iterator(); iter.hasNext();) {
            QueryParam element = (QueryParam) iter.next();
            // Parameter type 2: a primary key class field; consecutive
            // fields of the same type are registered only once.
            if(element.getParamType()==2) {
                Field f=element.getPkeyClassField();
                if(null!=f && f.getType()==lastPkFieldSeen)
                    continue;
                // The last key type is not reset by other parameter types, so two key fields of
                // one type separated only by other parameters still collapse into one.
                lastPkFieldSeen=(null==f?null:f.getType());
            }
            int idx = element.getParamIndex();
            // The object is built only for its side effect: the constructor range-checks the index
            // and adds it, zero-based, to preparedArgs.
            new OrionQueryParameter(""+idx,cfmc);
        }
    }
}
