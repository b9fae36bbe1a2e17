/*
 * Checks the rules behind auto-mirroring: topic filtering with prefixes, refusal of bad filter
 * JSON, how a failed mirror listing on the source is classified, and which listed topics count as
 * internal or of a type other than NORMAL. It reuses the config, filters and total helpers of
 * ClusterLinkAutoCreateMirrorTest.
 */
package kafka.server.link

import java.{util => ju}
import kafka.server.StandInCluster
import org.apache.kafka.common.{KafkaFuture, TopicType}
import org.apache.kafka.common.config.ConfigException
import org.apache.kafka.common.errors.{ClusterAuthorizationException, SaslAuthenticationException, UnsupportedVersionException}
import org.apache.kafka.common.internals.KafkaFutureImpl
import org.apache.kafka.common.metrics.Metrics
import org.apache.kafka.common.resource.PatternType
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scala.jdk.CollectionConverters._

class ClusterLinkRulesTest {
  import ClusterLinkAutoCreateMirrorTest.{config, filters, total}

  @Test
  def testDoFilterTopics(): Unit = {
    val topics = Set("orders", "orders-eu", "orders-test", "payments", "clicks").map("t1_src_" + _)
    val include = config(ClusterLinkConfig.AutoMirroringTopicFiltersProp -> filters("orders PREFIXED INCLUDE",
      "payments LITERAL INCLUDE", "orders-test LITERAL EXCLUDE", "t1_src_clicks LITERAL INCLUDE")).topicFilters
    // Names are compared with t1_src_ stripped. t1_src_orders-test matches the orders prefix but
    // also the orders-test exclude, so it is dropped. The t1_src_clicks filter matches nothing,
    // since no stripped name keeps the prefix, so it comes back unused.
    val (kept, unused) = ClusterLinkUtils.doFilterTopics(topics, include, Some("t1_"), Some("src_"))
    assertEquals(Set("t1_src_orders", "t1_src_orders-eu", "t1_src_payments"), kept)
    assertEquals(Seq(TopicFilter("t1_src_clicks", PatternType.LITERAL, "INCLUDE")), unused)
    val all = config(ClusterLinkConfig.AutoMirroringTopicFiltersProp -> filters("* LITERAL INCLUDE", "clicks LITERAL EXCLUDE")).topicFilters
    // The * include keeps every topic but clicks, and each filter matches some name, so none is
    // unused.
    assertEquals((topics - "t1_src_clicks", Nil), ClusterLinkUtils.doFilterTopics(topics, all, Some("t1_"), Some("src_")))
  }

  @Test
  def testInvalidTopicFiltersAreRefused(): Unit = {
    // A cut-off JSON fails to parse, MATCH is neither LITERAL nor PREFIXED, and KEEP is neither
    // INCLUDE nor EXCLUDE. Each must surface as a ConfigException.
    Seq("{\"topicFilters\":[", filters("orders MATCH INCLUDE"), filters("orders LITERAL KEEP")).foreach { json =>
      assertThrows(classOf[ConfigException], () => config(ClusterLinkConfig.AutoMirroringTopicFiltersProp -> json))
    }
  }

  @Test
  def testCanContainMirrorTopics(): Unit = {
    val metrics = new ClusterLinkMetrics("link", new Metrics())
    def failed(e: Throwable) = {
      val future = new KafkaFutureImpl[ju.Collection[String]]
      // The failed future makes get throw an ExecutionException, whose cause
      // canContainMirrorTopics unwraps.
      future.completeExceptionally(e)
      SourceCluster.canContainMirrorTopics(metrics, future)
    }
    assertEquals((true, None), SourceCluster.canContainMirrorTopics(metrics, KafkaFuture.completedFuture(ju.List.of("a"))))
    assertEquals((false, None), failed(new UnsupportedVersionException("old")))
    assertEquals(Some(AuthorizationTaskErrorCode), failed(new ClusterAuthorizationException("no"))._2.map(_.code))
    assertEquals(Some(AuthenticationTaskErrorCode), failed(new SaslAuthenticationException("no"))._2.map(_.code))
    // Two, not three: the unsupported-version failure is not counted.
    assertEquals(2.0, total(metrics.metrics, "auto-mirror-list-mirrors-from-source-failed"))
  }

  @Test
  def testInternalTopicsAndTopicTypes(): Unit = {
    val cluster = new StandInCluster(0)
    Seq("_confluent-metrics", "_schemas", "pksqlc-abc-processing-log", "__consumer_offsets", "orders").foreach(cluster.addTopic(_, TopicType.NORMAL))
    cluster.addTopic("view", TopicType.VIRTUAL)
    cluster.addTopic("unknown", TopicType.UNKNOWN)
    // Listing through a t1_ prefix puts t1_ in front of every name, so the rules are checked on
    // prefixed names.
    val listings = new ClusterLinkBatchAdmin(cluster, () => "t1_").listTopics().namesToListings().get.asScala
    assertEquals(Set("t1__confluent-metrics", "t1__schemas", "t1_pksqlc-abc-processing-log", "t1___consumer_offsets"),
      listings.keySet.filter(ClusterLinkAutoCreateMirror.checkInternalTopic(listings, 3, _)))
    // Topics of type VIRTUAL and UNKNOWN are expected to be selected, and NORMAL ones not.
    assertEquals(Set("t1_view", "t1_unknown"), listings.keySet.filter(ClusterLinkAutoCreateMirror.checkTopicType(listings, _)))
  }
}
