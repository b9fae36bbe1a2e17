// Stand-in for the broker's metadata cache, which is not rebuilt here: only the two reads of the cluster
// links' metadata that ClusterLinkMetadataManager makes.
package kafka.server

import org.apache.kafka.common.Uuid

trait MetadataCache {
  /** The broker that coordinates the link, if the cluster knows the link. */
  def linkCoordinator(linkName: String): Option[Int]

  /** The link's mirror topics, each destination topic name with its source topic name. */
  def mirrorTopics(linkId: Uuid): Map[String, String]
}
