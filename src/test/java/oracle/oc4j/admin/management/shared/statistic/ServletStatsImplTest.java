/*
 * Records phase events under the DMS path of a servlet. It then checks that a ServletStatsImpl
 * built from the application, web module and servlet names reads them back as a service time and
 * an active-request range. The second test uses a servlet that has no recorded phase.
 */
package oracle.oc4j.admin.management.shared.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.TimeStatistic;

import oracle.dms.instrument.PhaseEvent;

import org.junit.Test;

public class ServletStatsImplTest
{
  /**
   * The servlet's statistics are read from the metrics of its "service" phase: two finished
   * requests and one running.
   */
  @Test
  public void countsTheServedRequests() throws Exception
  {
    PhaseEvent service = PhaseEvent.create( "/oc4j/statsapp/WEBs/web/SERVLETs/hello/service", "service" );
    // Records one request that stops at once, one of at least 5 ms, and one left open. That gives
    // 2 finished requests and 1 active.
    service.stop( service.start() );
    long token = service.start();
    Thread.sleep( 5 );
    service.stop( token );
    service.start();

    ServletStatsImpl stats = new ServletStatsImpl( "statsapp", "web", "hello" );
    TimeStatistic time = stats.getServiceTime();
    assertEquals( 2, time.getCount() );
    assertTrue( time.getMaxTime() >= 5 );
    assertTrue( time.getMinTime() <= time.getMaxTime() );
    // With exactly two finished requests, the total time is their sum, which is the minimum plus
    // the maximum.
    assertEquals( time.getTotalTime(), time.getMinTime() + time.getMaxTime() );

    RangeStatistic active = stats.getActiveRequest();
    assertEquals( 1, active.getCurrent() );
    assertEquals( 1, active.getHighWaterMark() );
  }

  /**
   * A servlet that has not served yet has all-zero statistics.
   */
  @Test
  public void zeroWithoutMetrics()
  {
    ServletStatsImpl stats = new ServletStatsImpl( "statsapp", "web", "never" );
    assertEquals( 0, stats.getServiceTime().getCount() );
    assertEquals( 0, stats.getActiveRequest().getHighWaterMark() );
    assertEquals( 2, stats.getStatistics().length );
  }
}
