/*
 * Loads the AdmintoolResources bundle for Spanish and for Spain. It checks that the Spain class is
 * the one picked and that man-pwd decodes its accented heading. It also checks that every key of
 * the Spanish bundle reads the same text in both.
 */
package oracle.security.jazn.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

public class AdmintoolResourcesTest
{
  @Test
  public void spainAndSpanishGiveTheSameDecodedManPages()
  {
    String base = "oracle.security.jazn.tools.AdmintoolResources";
    ResourceBundle es = ResourceBundle.getBundle( base, new Locale( "es" ) );
    ResourceBundle esES = ResourceBundle.getBundle( base, new Locale( "es", "ES" ) );

    assertEquals( AdmintoolResources_es_ES.class, esES.getClass() );
    assertTrue( es.getString( "man-pwd" ).contains( "DESCRIPCIÓN" ) );
    // _es writes the accents as UTF-8 literals, _es_ES as escapes: equal only if both decode
    for( String key : Collections.list( es.getKeys() ) )
      assertEquals( key, es.getString( key ), esES.getString( key ) );
  }
}
