// Stand-in for the broker that hosts a cluster link, which is not rebuilt here: it joins the link's own
// classes over two StandInClusters, as a broker on the destination would, and shows what the link does.
// Args: <link name> <link properties file> <source topics file> [<destination topics file>]
// A topics file has one topic a line: `name`, `name TYPE` (a TopicType value) or `name MIRROR` (a mirror topic).
package kafka.server

import java.io.FileReader
import java.nio.file.{Files, Paths}
import java.util.Properties
import kafka.server.link.{ClusterLinkConfig, ClusterLinkDestClientManager, ClusterLinkMetadataManager, ClusterLinkMetrics}
import kafka.zk.ClusterLinkData
import org.apache.kafka.common.{TopicType, Uuid}
import org.apache.kafka.common.metrics.Metrics
import org.apache.kafka.common.utils.Time
import scala.jdk.CollectionConverters._
import scala.util.Using

object StandInBroker {
  val BrokerId = 0

  def main(args: Array[String]): Unit = {
    val linkName = args(0)
    def readConfig() = new ClusterLinkConfig(Using.resource(new FileReader(args(1))) { reader =>
      val props = new Properties
      props.load(reader)
      props
    })
    def addTopics(cluster: StandInCluster, file: String): Unit =
      Files.readAllLines(Paths.get(file)).asScala.map(_.trim.split("\\s+")).filter(_(0).nonEmpty).foreach {
        case Array(name) => cluster.addTopic(name, TopicType.NORMAL)
        case Array(name, "MIRROR") => cluster.addMirrorTopic(name, "upstream", name)
        case Array(name, topicType) => cluster.addTopic(name, TopicType.withName(topicType))
      }

    val source = new StandInCluster(BrokerId)
    val destination = new StandInCluster(BrokerId)
    addTopics(source, args(2))
    args.lift(3).foreach(addTopics(destination, _))
    val linkData = ClusterLinkData(linkName, Uuid.randomUuid, None)
    destination.addLink(linkName, linkData.linkId)
    val metrics = new Metrics()
    val manager = new ClusterLinkDestClientManager(linkData, readConfig(), new ClusterLinkMetadataManager(BrokerId, destination),
      source, destination, new ClusterLinkMetrics(linkName, metrics), Time.SYSTEM, new ClusterLinkRequestQuota(100))
    manager.startup()
    Thread.sleep(manager.currentConfig.metadataMaxAgeMs / 2)
    while (true) {
      val mirrors = destination.mirrorTopics(linkData.linkId)
      println("Destination topics: " + destination.listTopics().names.get.asScala.toSeq.sorted.map { topic =>
        mirrors.get(topic).fold(topic)(sourceTopic => s"$topic (mirror of $sourceTopic)")
      }.mkString(", "))
      println(s"Auto-mirroring: ${manager.autoMirrorTaskDescription}")
      metrics.metrics.asScala.foreach { case (name, metric) =>
        if (name.group == "cluster-link-metrics" && metric.metricValue != 0.0) println(s"  ${name.name} = ${metric.metricValue}")
      }
      manager.reconfigure(readConfig())
      addTopics(source, args(2))
      Thread.sleep(manager.currentConfig.metadataMaxAgeMs)
    }
  }
}
