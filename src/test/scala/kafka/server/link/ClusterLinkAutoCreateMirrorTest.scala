/*
 * Drives the auto-mirroring task end to end between two StandInClusters. It checks which mirror
 * topics appear on the destination, the task's description and the link's metric totals. Each test
 * builds a Link whose manager runs the task on its own scheduler thread. Since runs happen
 * asynchronously every metadata.max.age.ms, tests poll with eventually. Managers are recorded when
 * started and shut down after each test, so no scheduler thread outlives its test.
 */
package kafka.server.link

import java.{util => ju}
import kafka.server.{ClusterLinkRequestQuota, StandInCluster}
import kafka.zk.ClusterLinkData
import org.apache.kafka.clients.admin.{CreateTopicsResult, NewTopic}
import org.apache.kafka.common.{TopicType, Uuid}
import org.apache.kafka.common.errors.{InvalidTopicException, PolicyViolationException, TopicAuthorizationException}
import org.apache.kafka.common.internals.KafkaFutureImpl
import org.apache.kafka.common.metrics.Metrics
import org.apache.kafka.common.utils.Time
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}
import scala.collection.mutable
import scala.jdk.CollectionConverters._

object ClusterLinkAutoCreateMirrorTest {
  /**
   * Polls every 10 ms for up to 10 seconds, then checks the condition once more so that a timeout
   * fails through an assertion.
   */
  def eventually(condition: => Boolean): Unit = {
    val deadline = System.currentTimeMillis + 10000
    while (!condition && System.currentTimeMillis < deadline) Thread.sleep(10)
    assertTrue(condition, "condition not met in time")
  }

  /**
   * Each argument is three space-separated words, name patternType filterType. For example,
   * filters("orders PREFIXED INCLUDE") gives
   * {"topicFilters":[{"name":"orders","patternType":"PREFIXED","filterType":"INCLUDE"}]}. Any
   * other word count fails the match.
   */
  def filters(filters: String*): String =
    filters.map(_.split(" ")).map { case Array(name, patternType, filterType) =>
      s"""{"name":"$name","patternType":"$patternType","filterType":"$filterType"}"""
    }.mkString("""{"topicFilters":[""", ",", "]}")

  /** The value of a total metric of the link named "link". */
  def total(metrics: Metrics, name: String): Any =
    // Builds the same metric name that ClusterLinkMetrics registers for a sensor: name-total in
    // group cluster-link-metrics with tag link-name.
    metrics.metric(metrics.metricName(s"$name-total", "cluster-link-metrics", Map("link-name" -> "link").asJava)).metricValue

  def config(props: (String, String)*): ClusterLinkConfig =
    // Runs come every 50 ms unless a prop overrides it, since later pairs replace earlier keys in
    // the map.
    new ClusterLinkConfig((Map(ClusterLinkConfig.MetadataMaxAgeMsProp -> "50") ++ props).asJava)
}

class ClusterLinkAutoCreateMirrorTest {
  import ClusterLinkAutoCreateMirrorTest._

  private val started = mutable.Buffer[ClusterLinkDestClientManager]()

  /** A link joined as StandInBroker joins it; each listing of the source topics starts a run's work. */
  class Link(config: ClusterLinkConfig, tenantPrefix: Option[String] = None, val dest: StandInCluster = new StandInCluster(0)) {
    /**
     * Volatile since the scheduler thread increments it while the test thread reads it.
     */
    @volatile var sourceListings = 0
    val source: StandInCluster = new StandInCluster(0) {
      override def listTopics() = { sourceListings += 1; super.listTopics() }
    }
    val linkData = ClusterLinkData("link", Uuid.randomUuid, tenantPrefix)
    // Registers the link id on the destination, so its mirror topics can be looked up by that id.
    dest.addLink("link", linkData.linkId)
    private val metrics = new Metrics()
    /**
     * Broker 0 reads the destination's metadata, so the destination's linkCoordinator decides
     * whether this broker runs the task. The quota of 1000 requests a second keeps waits short.
     */
    val manager = new ClusterLinkDestClientManager(linkData, config, new ClusterLinkMetadataManager(0, dest), source, dest,
      new ClusterLinkMetrics("link", metrics), Time.SYSTEM, new ClusterLinkRequestQuota(1000))

    def start(topics: String*): Link = {
      // Topics are added before startup so that the first run sees them.
      topics.foreach(source.addTopic(_, TopicType.NORMAL))
      started += manager
      manager.startup()
      this
    }
    def description: Option[TaskDescription] = manager.autoMirrorTaskDescription
    def errorCodes: Seq[TaskErrorCode] = description.toSeq.flatMap(_.errs.map(_.code))
    def mirrors: Map[String, String] = dest.mirrorTopics(linkData.linkId)
    def total(name: String): Any = ClusterLinkAutoCreateMirrorTest.total(metrics, name)
    def awaitNextRun(): Unit = {
      // Waits for two more listings. The first may belong to a run already under way, and a run
      // lists only after the previous one completed, so the second shows that a whole run has
      // ended since the call.
      val listings = sourceListings
      eventually(sourceListings > listings + 1)
    }
  }

  private val enabled = ClusterLinkConfig.AutoMirroringEnableProp -> "true"
  /**
   * A period long enough that only the first run happens during the test, which keeps totals
   * exact.
   */
  private val oneRun = ClusterLinkConfig.MetadataMaxAgeMsProp -> "60000"
  private def selecting(filterList: String*) = ClusterLinkConfig.AutoMirroringTopicFiltersProp -> filters(filterList: _*)

  @AfterEach
  def tearDown(): Unit = started.foreach(_.shutdown())

  @Test
  def testMirrorsSelectedSourceTopics(): Unit = {
    val link = new Link(config(enabled, selecting("orders PREFIXED INCLUDE", "payments LITERAL INCLUDE",
      "__consumer_offsets LITERAL INCLUDE", "orders-view LITERAL INCLUDE", "orders-test LITERAL EXCLUDE")))
    link.source.addTopic("orders-view", TopicType.VIRTUAL)
    // orders-view also matches the orders PREFIXED filter but is expected to be skipped as a
    // VIRTUAL topic, as __consumer_offsets is as an internal one. orders-test is dropped by its
    // EXCLUDE filter.
    link.start("orders", "orders-eu", "orders-test", "payments", "clicks", "__consumer_offsets")
    val expected = Map("orders" -> "orders", "orders-eu" -> "orders-eu", "payments" -> "payments")
    eventually(link.mirrors == expected)
    // A further run must neither create nor count the existing mirrors again, so the total stays
    // 3.0.
    link.awaitNextRun()
    assertEquals(expected, link.mirrors)
    assertEquals(Some(TaskDescription(ActiveTaskState, Nil)), link.description)
    assertEquals(3.0, link.total("auto-mirror-create"))
  }

  @Test
  def testClusterLinkPrefixSkipsSourceMirrorTopics(): Unit = {
    val link = new Link(config(enabled, selecting("* LITERAL INCLUDE"), oneRun, ClusterLinkConfig.ClusterLinkPrefixProp -> "src_"), Some("t1_"))
    // The source's own mirror topic is expected to be skipped and counted once as filtered.
    link.source.addMirrorTopic("replica", "other", "replica")
    link.start("orders")
    eventually(link.description.isDefined)
    // The source lists orders as t1_src_orders, with the tenant and link prefixes added. The
    // mirror is expected to keep that name on the destination, with t1_orders as its source name.
    assertEquals(Map("t1_src_orders" -> "t1_orders"), link.mirrors)
    assertEquals(1.0, link.total("prefixed-auto-mirror-create"))
    assertEquals(1.0, link.total("prefixed-auto-mirror-topic-filtered"))
  }

  @Test
  def testTopicOnDestinationIsLeftAlone(): Unit = {
    val link = new Link(config(enabled, selecting("* LITERAL INCLUDE")))
    link.dest.addTopic("orders", TopicType.NORMAL)
    link.start("orders", "payments")
    eventually(link.description.isDefined)
    // The existing non-mirror topic is reported as TopicExists and not replaced, while the other
    // topic is still mirrored.
    assertEquals(Seq(TopicExistsTaskErrorCode), link.errorCodes)
    assertEquals(Map("payments" -> "payments"), link.mirrors)
    link.awaitNextRun()
    assertTrue(link.total("auto-mirror-create-failed").asInstanceOf[Double] > 1, "counted again on the next run")
  }

  @Test
  def testDescription(): Unit = {
    @volatile var coordinator = true
    val dest = new StandInCluster(0) {
      override def linkCoordinator(linkName: String): Option[Int] = if (coordinator) super.linkCoordinator(linkName) else Some(1)
    }
    val link = new Link(config(), dest = dest).start("orders")
    // With auto-mirroring disabled, the task is expected to report NotConfigured.
    eventually(link.description.contains(TaskDescription(NotConfiguredTaskState, Nil)))
    link.manager.reconfigure(config(enabled))
    // Enabled but given no filters, the task is expected to report a misconfiguration error.
    eventually(link.errorCodes == Seq(MisconfigurationTaskErrorCode))
    coordinator = false
    // Once broker 1 coordinates the link, this broker is expected to give no description.
    eventually(link.description.isEmpty)
    assertEquals(Map.empty, link.mirrors)
  }

  @Test
  def testReconfigureAppliesAtNextRun(): Unit = {
    val link = new Link(config(enabled, selecting("orders LITERAL INCLUDE"))).start("orders", "payments")
    eventually(link.mirrors.contains("orders"))
    link.manager.reconfigure(config(enabled, selecting("payments LITERAL INCLUDE"), ClusterLinkConfig.ClusterLinkPrefixProp -> "src_"))
    eventually(link.mirrors.contains("src_payments"))
    // The new filter and prefix apply from the next run, and the mirror made under the old config
    // stays.
    assertEquals(Map("orders" -> "orders", "src_payments" -> "payments"), link.mirrors)
  }

  @Test
  def testCreatesInBatchesOfAtMostOneHundred(): Unit = {
    val batchSizes = mutable.Buffer[Int]()
    val dest = new StandInCluster(0) {
      override def createTopics(newTopics: ju.Collection[NewTopic]): CreateTopicsResult = {
        batchSizes += newTopics.size
        super.createTopics(newTopics)
      }
    }
    val link = new Link(config(enabled, selecting("* LITERAL INCLUDE")), dest = dest).start((1 to 250).map(i => s"topic-$i"): _*)
    eventually(link.description.isDefined)
    assertEquals(250, link.mirrors.size)
    // The first run's 250 new topics are expected to be sent as 100, 100 and 50.
    assertEquals(Seq(100, 100, 50), batchSizes.take(3).toSeq)
  }

  @Test
  def testCreationFailureCodes(): Unit = {
    val dest = new StandInCluster(0) {
      override def createTopics(newTopics: ju.Collection[NewTopic]): CreateTopicsResult =
        // Each topic's future fails with an exception chosen by its name, so each failure should
        // map to a different error code.
        new CreateTopicsResult(newTopics.asScala.map { newTopic =>
          val future = new KafkaFutureImpl[CreateTopicsResult.TopicMetadataAndConfig]
          future.completeExceptionally(newTopic.name match {
            case "policy" => new PolicyViolationException("no")
            case "invalid" => new InvalidTopicException("no")
            case _ => new TopicAuthorizationException("no")
          })
          newTopic.name -> future.asInstanceOf[org.apache.kafka.common.KafkaFuture[CreateTopicsResult.TopicMetadataAndConfig]]
        }.toMap.asJava) {}
    }
    val link = new Link(config(enabled, selecting("* LITERAL INCLUDE"), oneRun), dest = dest).start("policy", "invalid", "denied")
    eventually(link.description.isDefined)
    // TopicAuthorizationException is expected to map to the authorization code, and each of the
    // three failures to be counted once in the single run.
    assertEquals(Set(PolicyViolationTaskErrorCode, InvalidTopicTaskErrorCode, AuthorizationTaskErrorCode), link.errorCodes.toSet)
    assertEquals(3.0, link.total("auto-mirror-create-failed"))
  }
}
