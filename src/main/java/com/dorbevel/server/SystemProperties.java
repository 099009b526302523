/*
 * Exposes EJB container switches as constants read once from JVM system properties when the class
 * loads, so changing a property later has no effect. Each lazy-loading flag is true only when its
 * noLazyLoading property equals "false" ignoring case, so leaving it unset or setting "true" keeps
 * it false. SQLLOG is true only for "true", while ALLOW_ZERO_IN_PK stays true unless AllowZeroInPK
 * holds something other than "true".
 */
package com.dorbevel.server;

/** 
 * SYSTEM WIDE PROPERTIES CONFIGURATION. 
 * 
 */
public class SystemProperties
{
   /**
    * Both defaults are false, the same result the flags below give when their properties are
    * unset.
    */
   public static final boolean DEFAULT_FINDBYPK_LAZYLOADING   = false;
   public static final boolean DEFAULT_CUSTOMFINDER_LAZYLOADING = false;

   /**
    * This system property will enable/disable the lazy loading behavior of findByPrimaryKey in container mode.<br/>
    * The lazy loading behavior is disabled by default
    *  <pre>
    *  -DfindByPrimaryKey.noLazyLoading="false"
    *  -DfindByPrimaryKey.noLazyLoading="true"
    *  -DfindByPrimaryKey.noLazyLoading // default:true
    *  </pre>
    */
   public static final boolean FINDBYPK_LAZYLOADING      = System.getProperty("findByPrimaryKey.noLazyLoading","true").equalsIgnoreCase("false");


   /**
    * This system property will enable/disable the lazy loading behavior of custom finder method
    * in container mode.<br/>
    * The lazy loading behavior is disabled by default
    * <pre>
    *  -DcustomFinderMethod.noLazyLoading="false"
    *  -DcustomFinderMethod.noLazyLoading="true"
    *  -DcustomFinderMethod.noLazyLoading // default:true
    *  </pre>
    */
   public static final boolean CUSTOMFINDER_LAZYLOADING  = System.getProperty("customFinderMethod.noLazyLoading","true").equalsIgnoreCase("false");
   

   
   // show the SQL statements performed by EJB to the console if true
   public static final boolean SQLLOG                         = Boolean.getBoolean("SQLLog");
   
   // when true (default) the EnterprisePrimaryKey attributes could contain 0 values.
   public static final boolean ALLOW_ZERO_IN_PK               = System.getProperty("AllowZeroInPK","true").equalsIgnoreCase("true");
}
