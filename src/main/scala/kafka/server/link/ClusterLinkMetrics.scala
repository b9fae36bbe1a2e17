/*
 * Registers one counting sensor for each auto-mirroring event and one for each task type's errors.
 * Each sensor adds up its record calls into a running total.
 */
package kafka.server.link

import org.apache.kafka.common.metrics.{Metrics, Sensor}
import org.apache.kafka.common.metrics.stats.CumulativeSum
import scala.jdk.CollectionConverters._

/**
 * The cluster link's sensors, each with a total metric in group "cluster-link-metrics" tagged with the link name.
 */
class ClusterLinkMetrics(linkName: String, val metrics: Metrics) {
  val autoMirrorCreateSensor: Sensor = sensor("auto-mirror-create")
  val autoMirrorCreateFailedSensor: Sensor = sensor("auto-mirror-create-failed")
  val prefixedAutoMirrorCreateSensor: Sensor = sensor("prefixed-auto-mirror-create")
  val prefixedAutoMirrorCreateFailedSensor: Sensor = sensor("prefixed-auto-mirror-create-failed")
  val prefixedAutoMirrorTopicFilteredSensor: Sensor = sensor("prefixed-auto-mirror-topic-filtered")
  val autoMirrorListTopicsFromSourceFailedSensor: Sensor = sensor("auto-mirror-list-topics-from-source-failed")
  val autoMirrorListMirrorsFromSourceFailedSensor: Sensor = sensor("auto-mirror-list-mirrors-from-source-failed")
  val autoMirrorListTopicsFromDestinationFailedSensor: Sensor = sensor("auto-mirror-list-topics-from-destination-failed")

  /**
   * The name comes from the task type, e.g. auto-mirroring-task-error-total for
   * ClusterLinkAutoMirroringTaskType.
   */
  def taskErrorSensor(taskType: ClusterLinkTaskType): Sensor = sensor(s"${taskType.name}-task-error")

  /**
   * The sensor name carries the link name so that several links can share one Metrics. A record()
   * with no value adds 1.0 to the CumulativeSum, so three created mirrors read 3.0 on
   * auto-mirror-create-total.
   */
  private def sensor(name: String): Sensor = {
    val sensor = metrics.sensor(s"$name-$linkName")
    sensor.add(metrics.metricName(s"$name-total", "cluster-link-metrics", Map("link-name" -> linkName).asJava), new CumulativeSum)
    sensor
  }
}
