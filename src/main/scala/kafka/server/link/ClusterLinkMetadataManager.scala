package kafka.server.link

import kafka.server.MetadataCache
import org.apache.kafka.common.Uuid

/**
 * The cluster links' metadata as this broker's metadata cache holds it.
 */
class ClusterLinkMetadataManager(brokerId: Int, metadataCache: MetadataCache) {

  def isLinkCoordinator(linkName: String): Boolean = metadataCache.linkCoordinator(linkName).contains(brokerId)

  /**
   * The link's mirror topics, each destination topic name with its source topic name.
   */
  def mirrorTopicStatesFromMetadataCache(linkId: Uuid): Map[String, String] = metadataCache.mirrorTopics(linkId)
}
