/*
 * Ties one cluster link's auto-mirroring task to the link's scheduler thread and holds the link's
 * current config. The source admin is wrapped so that listed names carry the tenant prefix and
 * then the cluster link prefix, both read again at each listing. Destination names are left as
 * they are.
 */
package kafka.server.link

import kafka.server.ClusterLinkRequestQuota
import kafka.zk.ClusterLinkData
import org.apache.kafka.clients.admin.MirrorAdmin
import org.apache.kafka.common.utils.Time

/**
 * Runs the cluster link's tasks on the destination cluster, with the link's latest config.
 */
class ClusterLinkDestClientManager(linkData: ClusterLinkData,
                                   config: ClusterLinkConfig,
                                   metadataManager: ClusterLinkMetadataManager,
                                   sourceAdmin: MirrorAdmin,
                                   destAdmin: MirrorAdmin,
                                   metrics: ClusterLinkMetrics,
                                   time: Time,
                                   quota: ClusterLinkRequestQuota) {
  val scheduler = new ClusterLinkScheduler(linkData.linkName)
  /**
   * Volatile because reconfigure may be called on a thread other than the scheduler thread that
   * reads the config.
   */
  @volatile private var latestConfig = config

  /**
   * The prefix lambda calls currentConfig at each listing, so a reconfigured prefix applies from
   * the next run.
   */
  private val autoCreateMirror = new ClusterLinkAutoCreateMirror(this, metadataManager, linkData,
    new ClusterLinkBatchAdmin(sourceAdmin, () => linkData.tenantPrefix.getOrElse("") + currentConfig.clusterLinkPrefix.getOrElse("")),
    new ClusterLinkBatchAdmin(destAdmin, () => ""), metrics, time, quota)

  def currentConfig: ClusterLinkConfig = latestConfig

  /**
   * The tasks read the new config at their next run.
   */
  def reconfigure(newConfig: ClusterLinkConfig): Unit = latestConfig = newConfig

  def startup(): Unit = autoCreateMirror.startup()

  def shutdown(): Unit = {
    // The task is stopped before its scheduler thread is shut down.
    autoCreateMirror.shutdown()
    scheduler.shutdown()
  }

  def autoMirrorTaskDescription: Option[TaskDescription] = autoCreateMirror.taskDescription()
}
