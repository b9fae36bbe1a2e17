package kafka.zk

import org.apache.kafka.common.Uuid

/**
 * A cluster link as the destination cluster knows it. Topic names of a tenant start with its tenantPrefix.
 */
case class ClusterLinkData(linkName: String, linkId: Uuid, tenantPrefix: Option[String])
