/*
 * Generates the Java source of a container-managed ejbSelect method and appends it to the
 * inherited source buffer. compile() emits the whole body: it picks a connection, prepares the
 * query's SQL, binds each query parameter, walks the result set and returns either one value or a
 * Collection/Set. For each row it hands off to getResultColumn, for queries that return a CMP
 * field, or to getResultObject, which builds a primary key and turns it into a bean wrapper. Both
 * rely on appendJDBCGetterMethod to turn a Java type into a ResultSet read expression. compile()
 * must set resultType, resultEntityBeanDescriptor and resultTypeRemote before either helper runs.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.util.ByteString;
import com.sun.ejb.ejbql.QueryParam;
import com.sun.ejb.ejbql.RuntimeInfoVisitor;
import com.sun.enterprise.deployment.EjbCMPEntityDescriptor;
import com.sun.enterprise.deployment.PersistenceDescriptor;
import com.sun.enterprise.deployment.QueryDescriptor;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SelectMethodCompilation extends MethodCompilation
{
	/**
	 * Descriptor of the bean that declares the select method; supplies its query, package,
	 * container and data source name.
	 */
	private EntityBeanDescriptor entityBeanDescriptor;
	/**
	 * Set in compile only when the query returns beans; describes the bean type whose primary key
	 * and interface names are read per row.
	 */
	private EntityBeanDescriptor resultEntityBeanDescriptor;
	private CMPObjectCompilation cmpObjectCompilation;
	/**
	 * Java type of the selected column; set in compile only when the query returns a CMP field,
	 * and read by getResultColumn.
	 */
	private Class resultType = null;
	/**
	 * True when the selected beans must be returned through the remote interface, false for the
	 * local one.
	 */
	private boolean resultTypeRemote = false;
	private static final String LOCAL_EJB_OBJECT = "javax.ejb.EJBLocalObject";
	private static final String EJB_OBJECT = "javax.ejb.EJBObject";

	/**
	 * The declaring compilation is kept both as the superclass argument and as a typed field so
	 * its table can bind query parameters.
	 */
	public SelectMethodCompilation (CMPObjectCompilation declaringClass, EntityBeanDescriptor ebd, Method method)
	throws CompilationException
	{
		super (declaringClass, method);
		this.entityBeanDescriptor = ebd;
		this.cmpObjectCompilation = declaringClass;
	}
	
	/**
	 * Classes below are loaded on first use through classForName and kept for later calls and
	 * later instances.
	 */
	private static Class finderExceptionClass;

	private static Class collectionClass;
	private static Class setClass;
	
	private static Class integerClass;
	private static Class characterClass;
	private static Class shortClass;
	private static Class longClass;
	private static Class floatClass;
	private static Class doubleClass;
	private static Class byteClass;
	private static Class booleanClass;
	private static Class stringClass;
	private static Class utilDateClass;
	private static Class internetAddressClass;
	private static Class sqlDateClass;
	private static Class timestampClass;
	private static Class timeClass;
	private static Class bigDecimalClass;
	private static Class blobClass;
	private static Class clobClass;
	private static Class localeClass;
	private static Class bigIntegerClass;
	private static Class byteArrayClass;
	private static Class charArrayClass;
	

	public void compile ()
	throws CompilationException 
	{
		// Passes FinderException to checkThrows; the generated catch blocks further down rethrow
		// every failure as a FinderException.
		checkThrows ((finderExceptionClass != null ? finderExceptionClass : (finderExceptionClass = classForName ("javax.ejb.FinderException"))));
			
		appendMethodWrapperStart (false);
		
		source.append ("\n{\n")
			.append ("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Starting ejbSelect method ").append (method.getName ()).append ("\");\n");

		// get different attributes and descriptors
		Class returnClass = method.getReturnType ();

		// A Collection or Set return type means many rows are collected; any other return type is
		// treated as a single value.
		boolean singleReturn = true;
		// java.util.Collection or Set
		if (returnClass == (collectionClass != null ? collectionClass : (collectionClass = classForName ("java.util.Collection")))
			|| returnClass == (setClass != null ? setClass : (setClass = classForName ("java.util.Set")))) {
			singleReturn = false;
		}
		
		// The query for this method comes from the persistence descriptor, so the bean's EJB QL
		// descriptor must be an EjbCMPEntityDescriptor.
		QueryDescriptor qd = ((EjbCMPEntityDescriptor) entityBeanDescriptor.getEjbqlDescriptor ()).getPersistenceDescriptor ().getQueryFor (method);
		String sqlStatement = qd.getSQLAsPrintableString ();
		
		
		boolean selectObject = false;
		
		try {
		
			// A query returns either a CMP field, which only needs its Java type, or beans, which
			// need the result bean's descriptor and local/remote choice; any failure here is
			// printed and rethrown carrying only its message.
			RuntimeInfoVisitor info = qd.getEjbQlRuntimeInfo ();
			if (info.getReturnsCmpField() ) {
				resultType = info.getReturnObjectType ();
			}
			else {
				PersistenceDescriptor rpd = info.getEjbDescriptor();
				resultEntityBeanDescriptor = rpd.getOc4jEntity();
				selectObject = true;
				resultTypeRemote = entityBeanDescriptor.getEJBQuery(method).getResultTypeRemotes();
			}
		}
		catch (Exception e) {
			System.out.println("Error: " + e.getMessage());
			e.printStackTrace(); 
			
			throw new CompilationException (e.getMessage());
		}
		

		// The key variable is only declared for bean results, where getResultObject fills it once
		// per row.
		if (selectObject)
			source.append (resultEntityBeanDescriptor.getPrimaryKeyClassName()).append (" key = null;\n");

		source.append (returnClass.getName ()).append (" response;\n");
						
		if (! singleReturn)
		{
			source.append ("response = ");
			if (returnClass == (collectionClass != null ? collectionClass : (collectionClass = classForName ("java.util.Collection")))) {
				source.append ("new java.util.ArrayList();\n");
			}
			else if (returnClass == (setClass != null ? setClass : (setClass = classForName ("java.util.Set")))) {
				source.append ("new java.util.HashSet();\n");
			}
		}
		else {
			// Primitive single results start at false or 0 because they cannot be null; gotOne
			// then records whether a row was actually read.
			source.append (returnClass.isPrimitive () ? (returnClass == boolean.class ? "response = false;\n" : "response = 0;\n") : "response = null;\n");
			source.append ("boolean gotOne = false;\n");
		}

		// The generated code prefers the local home, reuses the transaction's connection when a
		// transaction is active and opens the try block that the catch and finally below close.
		source.append ("com.dorbevel.server.ThreadState state = com.dorbevel.server.ThreadState.getCurrentState();\n"
			+ "com.dorbevel.server.ApplicationServerTransaction transaction = state.transaction;\n"
			+ "DataSourceConnection connection = null;\n"
			+ "try {\n"
			+ "if (__context.localHome != null) {\n"
			+ "if (transaction == null) {\n"
			+ "connection = ((EntityEJBHome)__context.localHome).dataSourceContainer.getLocalConnection();\n"
			+ "} else {\n"
			+ "connection = transaction.getLocalConnection(((EntityEJBHome)__context.localHome).dataSourceContainer);\n"
			+ "}\n"
			+ "} else {\n"
			+ "if (transaction == null) {\n"
			+ "connection = ((EntityEJBHome)__context.remoteHome).dataSourceContainer.getConnection();\n"
			+ "} else {\n"
			+ "connection = transaction.getConnection(((EntityEJBHome)__context.remoteHome).dataSourceContainer);\n"
			+ "}\n"
			+ "}\n"
			+ "\n");
		
		source.append ("java.sql.PreparedStatement statement = connection.getCustomStatement(\"");
		source.append (sqlStatement, true);
		source.append ("\");\n\n");
			
		Class [] methodArgTypes = method.getParameterTypes ();	
			
		// Each entry in this list gets its own bind, so an argument referenced twice in the query
		// is bound twice.
		List queryParams = qd.getEjbQlRuntimeInfo().getQueryParams();	
		
		int queryParamCount = queryParams.size();		
		
		EJBContainer container = entityBeanDescriptor.getPackage().getContainer();
		DatabaseSchema schema = null;
		
		try {
			// The schema is looked up by the bean's data source name, and the lookup failure is
			// turned into a CompilationException.
			schema = container.getApplication ().getDatabaseSchema (entityBeanDescriptor.getDataSourceName ());
		} catch (InstantiationException e) {
            throw new CompilationException ("Unable to find enclosing application: "+e.getMessage());
        }

		// One TableIteration is shared by all parameters, so whatever it tracks carries over from
		// each bind to the next.
		TableIteration queryTableIteration = new TableIteration();

        
        for (int i = 0; i < queryParamCount; i++) {
			QueryParam next=(QueryParam)queryParams.get(i);
			// EJB QL parameters are numbered from 1, so ?2 selects methodArgTypes[1] and the
			// generated code reads the variable argument1.
			int methodArgIdx = next.getParamIndex() - 1;
                        
            // A throwaway field named after the loop position carries the argument's type to the
            // binding code.
            ContainerManagedField field = new ContainerManagedField (null, entityBeanDescriptor, "" + i);
            
            try {
				field.init (container, schema, null, methodArgTypes[methodArgIdx]);
            } catch (InstantiationException e) {
	    			throw new CompilationException (e.getMessage());
    		}
                        
			cmpObjectCompilation.table.appendPreparedSet (source, false, "statement", methodArgTypes[methodArgIdx], queryTableIteration, "argument" + methodArgIdx, field, "__context", true); 
	}
		
		source.append ("\njava.sql.ResultSet set = statement.executeQuery();\n\n");
		
		source.append ("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Got result set\");\n");
		
		// A single-result select keeps reading all rows and throws EJBException as soon as a
		// second row arrives after gotOne was set.
		if (singleReturn) {
			source.append ( "while(set.next())\n{\n");
			source.append ( "if (gotOne)\n"
				+ "throw new EJBException(\"Single ejbSelect method cannot return multiple values.\");\n");
		}
		else {
			source.append ("while(set.next())\n{\n");
		}

		// The helper called here also writes the closing brace of the while loop.
		if ( selectObject) {
			getResultObject (returnClass, singleReturn);
		}
		else {
			getResultColumn (returnClass, singleReturn);
		}
						
		// This brace closes the try block opened with the connection lookup.
		source.append ( "}\n");
		source.append ( "catch(java.sql.SQLException e)\n");
		source.append ( "{\n"
			+ "e.printStackTrace();\n"
			+ "throw new javax.ejb.FinderException(\"Database error: \" + e.getMessage());\n"
			+ "}\n");
		source.append ( "catch(java.lang.Throwable t)\n");
		source.append ( "{\n"
			+ "t.printStackTrace();\n"
			+ "throw new javax.ejb.FinderException(\"Internal error: \" + t.getMessage());\n"
			+ "}\n");
		// A connection taken from a transaction stays open for that transaction; only one opened
		// for this call is closed here.
		source.append ( "finally\n");
		source.append ( "{\n"
			+ "if(transaction == null && connection != null) {connection.close(true);\n"
			+ "connection = null;\n"
			+ "}\n"
			+ "}\n");

		// Primitive results test gotOne, which exists because a primitive return is always a
		// single result; for Collection or Set results response is never null, so an empty result
		// returns an empty collection.
		source.append ( (returnClass.isPrimitive () ? "if (!gotOne)" : "if (response == null)") + " throw new ObjectNotFoundException(\"Select method could not find anything\");\n"
			+ "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Leaving ejbSelect method ").append (method.getName ()).append ("\");\n" +
		 	"return response;\n" +
		 	"}\n");
	}
	
	/**
	 * Reads column 1 of the current row using resultType, not the method's return type, then
	 * either assigns it and sets gotOne or adds it to the collection.
	 */
	private void getResultColumn (Class returnClass, boolean singleReturn)
	throws CompilationException
	{
		source.append ("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Found one value\");\n");
		if (singleReturn) {
			source.append ("response = ");
			appendJDBCGetterMethod (source, "set", 1, resultType);
			source.append (";\n");
			source.append ("gotOne = true;\n");
		}
		else {
			source.append ("response.add(");
			appendJDBCGetterMethod (source, "set", 1, resultType);
			source.append (");\n");
		}
		source.append ("}\n");
	}
	
	/**
	 * Builds the primary key from the leading columns of the row, asks the result bean's home for
	 * the wrapper with that key and casts it to the local or remote interface name.
	 */
	private void getResultObject (Class returnClass, boolean singleReturn)
	throws CompilationException
	{
		// we need to get hold of the bean which is returned
		// the difficult thing is to determine the Class of the bean
		// and if this is a remote or local interface that is really wanted
		// (either the remote home stub is passed to the Select method or the LocalHome (which is faster))
				
		int jdbcIdx = 1;
		TableIteration tableIteration = new TableIteration ();
		// find primary key
		if (resultEntityBeanDescriptor.getPrimaryKeyField () != null
			|| resultEntityBeanDescriptor.isAutomaticIdentity ()) {
			
			
			// single pk field
			source.append ("key = ");
			// A single key field or automatic identity takes exactly one column, here column 1,
			// read with the primary key's own type.
			appendJDBCGetterMethod (source, "set", jdbcIdx++, resultEntityBeanDescriptor.getPrimaryKey ().getType());
			source.append (";\nif(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Found key \" + key);\n");				
		}
		else {
			// composite primary key: one column per key field
			source.append ("key = new ").append (resultEntityBeanDescriptor.getPrimaryKeyClassName()).append ("();\n");
			
			// Composite keys are read in this set's iteration order, one column per field starting
			// at column 1, so that order has to match the column order of the query.
			Set fields = resultEntityBeanDescriptor.getPrimaryKey ().getPropertyFields ();
			
			Iterator iterator = fields.iterator ();
			while (iterator.hasNext ()) {
				ContainerManagedField field = (ContainerManagedField) iterator.next();
				// possibly we need to use the cmp table iteration here
				            
				source.append ("key.")
					.append (field.getName ()) 
					.append (" = ");
					
				appendJDBCGetterMethod (source, "set", jdbcIdx++, field.getType ());
					
				source.append (";\nif(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"key.")
					.append (field.getName ())
					.append (" = \" + key.")
					.append (field.getName ())
					.append (");\n");
			}
		}
		//-------------------------------------------------------
		// all the primary keys are collected now
		// now construct the Wrapper class, that this object can now be
		// cast to the local or remote interface
		//-------------------------------------------------------
		
		source.append ("EJBPackageDeployment epd;\n"
			+ "if (__context.localHome != null) epd = __context.localHome.getEJBPackage();\n"
			+ "else  epd = __context.remoteHome.getEJBPackage();\n"
			+ "EntityEJBHome resultEJBHome"
			+ " = (EntityEJBHome) epd.getHomeInstance(epd.getContainer(), \"")
			.append  (resultEntityBeanDescriptor.getName ())
			.append  ("\", ")
			.append  (resultTypeRemote ? "false" : "true")
			.append  (");\n");
		
		source.append ("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Calling getWrapperByPK\");\n");
		source.append ("AbstractEJBObject wrapper = resultEJBHome.getWrapperByPK(transaction, key);\n");

		String resultName;
		
		// The cast target must agree with the home requested above, which gets "true" exactly when
		// resultTypeRemote is false.
		if (! resultTypeRemote) {
			resultName = resultEntityBeanDescriptor.getLocalName ();
		}
		else {
			resultName = resultEntityBeanDescriptor.getRemoteName ();
		}	
		
		if (singleReturn) {
			source.append ("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Found one wrapper\");\n");
			source.append ("response = (").append (resultName).append (")wrapper;\n");
			source.append ("gotOne = true;\n");
		}
		else {
			source.append ("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Found one wrapper\");\n");
			source.append ("response.add((").append (resultName).append (")wrapper);\n");
		}
			
		source.append ("}\n");
	}
    
    /**
     * Searches the package of the result bean, or of the declaring bean when none is set, for an
     * entity bean whose remote or local name equals the given name; the first match is returned
     * and null means no match.
     */
    private EntityBeanDescriptor findEntityBeanDescriptor (String beanObjectName)
    {
    	EJBPackage epk = null;
    	if (resultEntityBeanDescriptor != null)
    		epk = resultEntityBeanDescriptor.getPackage ();
    	else
    		epk = entityBeanDescriptor.getPackage ();
    	
    	Iterator iterator = epk.getBeans ().iterator ();
    	
    	while (iterator.hasNext ()) {
    		BeanDescriptor bd = (BeanDescriptor) iterator.next ();
    	
    		if (bd instanceof EntityBeanDescriptor) {
    			EntityBeanDescriptor ebd = (EntityBeanDescriptor) bd;
    			String remoteName = ebd.getRemoteName ();
    			String localName = ebd.getLocalName ();
    			
    			if (   (remoteName != null && remoteName.equals (beanObjectName))
    				|| (localName  != null && localName.equals (beanObjectName))) {
					return ebd;    			
    			}
    		}
    	}
    	
    	return null;
    }

	// now look for the column that should be retrieved
	private String findColumnName (String sqlStatement)
	{
		// Position 7 is the first character after "SELECT ", so the column text runs from there to
		// the next space, and a space must follow it.
		int next = sqlStatement.indexOf (" ", 7);
		
		
		// For "select this_.t1_operator from x" this yields "this_.t1_operator", and the code
		// below returns "t1_operator".
		String field = sqlStatement.substring (7, next);
		
		// select this_.t1_operator -> find the stuff behind the .
		int end = field.indexOf (".");
		if (end == -1)
			return field;
		else
			return field.substring (end + 1, field.length ());
	}
	
	/**
	 * Most branches write only the opening of a call, and the tail adds the column index and
	 * closing parenthesis; for int, set and column 2 the result is EJBUtils.getInteger(set, 2).
	 * Branches that set wasObject write a complete expression instead.
	 */
	private void appendJDBCGetterMethod (ByteString source, String setName, int columnIndex, Class propertyType)
	throws CompilationException
	{
		boolean wasObject = false;

		// Primitives and their wrapper classes share a branch, so int and Integer both read
		// through EJBUtils.getInteger.
		if (   propertyType == int.class 
			|| propertyType == (integerClass != null ? integerClass : (integerClass = classForName ("java.lang.Integer")))) {
			source.append ("EJBUtils.getInteger(").append (setName).append (", ");
		}
		else if (   propertyType == char.class 
			|| propertyType == (characterClass != null ? characterClass : (characterClass = classForName ("java.lang.Character"))) ) {
			source.append ("EJBUtils.getCharacter(").append (setName).append (", ");	
		}
		else if (   propertyType == short.class 
			|| propertyType == (shortClass != null ? shortClass : (shortClass = classForName ("java.lang.Short"))) ) {
			source.append ("EJBUtils.getShort(").append (setName).append (", ");	
		}
		else if (   propertyType == long.class 
			|| propertyType == (longClass != null ? longClass : (longClass = classForName ("java.lang.Long"))) ) {
			source.append ("EJBUtils.getLong(").append (setName).append (", ");	
		}
		else if (   propertyType == float.class 
			|| propertyType == (floatClass != null ? floatClass : (floatClass = classForName ("java.lang.Float"))) ) {
			source.append ("EJBUtils.getFloat(").append (setName).append (", ");	
		}
		else if (   propertyType == double.class 
			|| propertyType == (doubleClass != null ? doubleClass : (doubleClass = classForName ("java.lang.Double"))) ) {
			source.append ("EJBUtils.getDouble(").append (setName).append (", ");	
		}
		else if (   propertyType == byte.class 
			|| propertyType == (byteClass != null ? byteClass : (byteClass = classForName ("java.lang.Byte"))) ) {
			source.append ("EJBUtils.getByte(").append (setName).append (", ");	
		}
		else if (   propertyType == boolean.class 
			|| propertyType == (booleanClass != null ? booleanClass : (booleanClass = classForName ("java.lang.Boolean"))) ) {
			source.append ("EJBUtils.getBoolean(").append (setName).append (", ");	
		}
		else if (   propertyType == (stringClass != null ? stringClass : (stringClass = classForName ("java.lang.String"))) ) {
			source.append (setName).append (".getString(");	
		}
		else if (   propertyType == (utilDateClass != null ? utilDateClass : (utilDateClass = classForName ("java.util.Date")))) {
			// java.util.Date is read as a timestamp and converted, giving for column 2
			// com.dorbevel.util.ObjectUtils.toDate(set.getTimestamp(2)).
			source.append ("com.dorbevel.util.ObjectUtils.toDate(")
				  .append (setName)
				  .append (".getTimestamp(")
				  .append (columnIndex)
				  .append ("))");
			wasObject = true;
		}
		else if (   propertyType == (internetAddressClass != null ? internetAddressClass : (internetAddressClass = classForName ("javax.mail.internet.InternetAddress")))) {
			source.append ("com.dorbevel.util.ObjectUtils.toInternetAddress(")
				.append (setName)
					  .append (".getString(")
					  .append (columnIndex)
					  .append ("))");
			wasObject = true;
		}
		else if (   propertyType == (sqlDateClass != null ? sqlDateClass : (sqlDateClass = classForName ("java.sql.Date"))) ) {
			source.append (setName).append (".getDate(");	
		}
		else if (   propertyType == (timestampClass != null ? timestampClass : (timestampClass = classForName ("java.sql.Timestamp"))) ) {
			source.append (setName).append (".getTimestamp(");	
		}
		else if (   propertyType == (timeClass != null ? timeClass : (timeClass = classForName ("java.sql.Time"))) ) {
			source.append (setName).append (".getTime(");	
		}
		else if (   propertyType == (bigDecimalClass != null ? bigDecimalClass : (bigDecimalClass = classForName ("java.math.BigDecimal"))) ) {
			source.append (setName).append (".getBigDecimal(");	
		}
		else if (   propertyType == (blobClass != null ? blobClass : (blobClass = classForName ("java.sql.Blob"))) ) {
			source.append (setName).append (".getBlob(");	
		}
		else if (   propertyType == (clobClass != null ? clobClass : (clobClass = classForName ("java.sql.Clob"))) ) {
			source.append (setName).append (".getClob(");	
		}
		else if (   propertyType == (localeClass != null ? localeClass : (localeClass = classForName ("java.util.Locale"))) ) {
			source.append ("com.dorbevel.util.ObjectUtils.toLocale(")
				.append (setName)
				.append (".getString(")
				.append (columnIndex)
				.append ("))");
			wasObject = true;
		}
		else if (   propertyType == (bigIntegerClass != null ? bigIntegerClass : (bigIntegerClass = classForName ("java.math.BigInteger"))) ) {
			source.append ("com.dorbevel.util.ObjectUtils.toBigInteger(")
				.append (setName)
				.append (".getString(")
				.append (columnIndex)
				.append ("))");
			wasObject = true;
		}
		else if (   propertyType == (byteArrayClass != null ? byteArrayClass : (byteArrayClass = classForName ("[B")))) {
			source.append ("EJBUtils.getContent(")
				.append (setName)
				.append (".getBinaryStream(")
				.append (columnIndex)
				.append ("))");
			wasObject = true;
		}
		else if (   propertyType == (charArrayClass != null ? charArrayClass : (charArrayClass = classForName ("[C")))) {
			source.append ("EJBUtils.getContent(")
				.append (setName)
				.append (".getCharacterStream(")
				.append (columnIndex)
				.append ("))");
			wasObject = true;
		}
		else {
			// Any type not listed above stops compilation rather than emitting code that reads the
			// column some other way.
			throw new CompilationException (
					"Unrecognized data type " + propertyType.getName());
		}
		
		if (! wasObject)
			source.append (columnIndex)
				  .append (")");
	}
	
	/**
	 * Turns a missing class into NoClassDefFoundError, an unchecked error, so the lazy class
	 * lookups above need no checked-exception handling.
	 */
	static Class classForName (String className) {
		try {
			return Class.forName (className);
		}
		catch (ClassNotFoundException e) {
			// this should not happen
			throw new NoClassDefFoundError (e.getMessage());
		}
	}
}
