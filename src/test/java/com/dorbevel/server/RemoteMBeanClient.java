package com.dorbevel.server;

import com.dorbevel.server.jmx.MBeanServerRemote;
import com.dorbevel.server.rmi.RMIInitialContextFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.ServletStats;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * The JMX client of the management tests that is not in the server's JVM: java RemoteMBeanClient
 * URL USER PASSWORD. It takes the server's remote MBean server from its naming and walks the
 * managed objects from the domain down (the server's resources with the data sources of its JDBC
 * resources, its applications with their modules and their servlets or beans), printing one object
 * a line: its name and the attributes it read, as "name attribute=value ...".
 */
public class RemoteMBeanClient
{
  private static MBeanServerRemote mbeanServer;

  public static void main( String[] args )
    throws Exception
  {
    Hashtable env = new Hashtable();
    env.put( Context.INITIAL_CONTEXT_FACTORY, RMIInitialContextFactory.class.getName() );
    env.put( Context.PROVIDER_URL, args[0] );
    env.put( Context.SECURITY_PRINCIPAL, args[1] );
    env.put( Context.SECURITY_CREDENTIALS, args[2] );
    mbeanServer = (MBeanServerRemote) new InitialContext( env ).lookup( "java:comp/MBeanServer" );

    ObjectName server = print( mbeanServer.getDefaultDomain() + ":j2eeType=J2EEDomain,name=" + mbeanServer.getDefaultDomain(), "servers" )[0];
    ObjectName[] deployed = print( server.toString(), "deployedObjects" );
    print( print( server.toString(), "javaVMs" )[0].toString(), "javaVersion", "RMIPort" );
    ObjectName[] resources = print( server.toString(), "resources" );
    for ( int i = 0; i < resources.length; i++ )
      if ( "JDBCResource".equals( resources[i].getKeyProperty( "j2eeType" ) ) )
        print( resources[i].toString(), "jdbcDataSources" );
    for ( int i = 0; i < deployed.length; i++ )
      if ( "J2EEApplication".equals( deployed[i].getKeyProperty( "j2eeType" ) ) )
      {
        ObjectName[] modules = print( deployed[i].toString(), "modules" );
        for ( int j = 0; j < modules.length; j++ )
        {
          if ( "EJBModule".equals( modules[j].getKeyProperty( "j2eeType" ) ) )
            print( modules[j].toString(), "ejbs" );
          if ( !"WebModule".equals( modules[j].getKeyProperty( "j2eeType" ) ) )
            continue;
          ObjectName[] servlets = print( modules[j].toString(), "servlets" );
          for ( int k = 0; k < servlets.length; k++ )
            System.out.println( servlets[k] + " requests="
              + ( (ServletStats) ( (Attribute) mbeanServer.getAttributes( servlets[k].toString(), new String[] { "stats" } ).get( 0 ) ).getValue() ).getServiceTime().getCount() );
        }
      }
    System.exit( 0 );
  }

  /**
   * Runs the client in a JVM of its own against the server's RMI port as admin (password welcome);
   * the lines it printed, its output kept in the file.
   */
  public static List run( int rmiPort, File output )
    throws Exception
  {
    List command = new ArrayList();
    command.add( new File( System.getProperty( "java.home" ), "bin/java" ).getPath() );
    command.add( "-cp" );
    command.add( System.getProperty( "java.class.path" ) );
    command.add( RemoteMBeanClient.class.getName() );
    command.add( "ormi://127.0.0.1:" + rmiPort + "/default" );
    command.add( "admin" );
    command.add( "welcome" );
    Process process = new ProcessBuilder( command ).redirectErrorStream( true ).redirectOutput( output ).start();
    if ( !process.waitFor( 40, TimeUnit.SECONDS ) )
      process.destroyForcibly().waitFor();
    return Files.readAllLines( output.toPath() );
  }

  /**
   * Prints the object's line; returns the names in its first attribute.
   */
  private static ObjectName[] print( String name, String first, String... more )
    throws Exception
  {
    String[] names = new String[more.length + 1];
    names[0] = first;
    System.arraycopy( more, 0, names, 1, more.length );
    List attributes = mbeanServer.getAttributes( name, names );
    StringBuffer line = new StringBuffer( name );
    for ( int i = 0; i < attributes.size(); i++ )
    {
      Object value = ( (Attribute) attributes.get( i ) ).getValue();
      if ( value instanceof ObjectName[] )
      {
        Arrays.sort( (ObjectName[]) value );
        value = Arrays.asList( (ObjectName[]) value );
      }
      line.append( ' ' ).append( ( (Attribute) attributes.get( i ) ).getName() ).append( '=' ).append( value );
    }
    System.out.println( line );
    Object value = ( (Attribute) attributes.get( 0 ) ).getValue();
    return value instanceof ObjectName[] ? (ObjectName[]) value : null;
  }
}
