/*
 * Serialises SharedModuleType.RAR through Java object streams and reads it back, as a value sent
 * by a JMX client would arrive. It then checks that the copy still answers isRar, equals RAR but
 * not EAR, and maps to ResourceAdapterModule.
 */
package oracle.oc4j.admin.management.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class SharedModuleTypeTest
{
  /**
   * A module type a JMX client sent still is the type the deployers compare against.
   */
  @Test
  public void sentTypeStaysTheSame() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream( bytes );
    out.writeObject( SharedModuleType.RAR );
    out.close();
    SharedModuleType received = (SharedModuleType) new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ).readObject();

    assertTrue( received.isRar() );
    // equals must hold for the deserialised copy, because deployers compare a received type
    // against the shared constants.
    assertEquals( SharedModuleType.RAR, received );
    assertFalse( received.equals( SharedModuleType.EAR ) );
    assertEquals( "ResourceAdapterModule", received.getManagementJ2eeType() );
  }
}
