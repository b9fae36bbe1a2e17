/*
 * Lists topics on the source cluster over a cluster link, keeps those that match the configured
 * topic filters and pass the exclusion rules, and creates mirror topics for them on the
 * destination in batches. Each run is a chain of asynchronous steps: a step issues an admin call,
 * registers a callback through scheduleWhenComplete, increments tasksOutstanding and returns an
 * incomplete TaskResult. The callback decrements the counter and then either starts the next step
 * or returns a completed result that carries the accumulated errors. Only the link coordinator
 * with auto-mirroring enabled does any work, and onCompletion caches a TaskDescription of the
 * finished run.
 */
package kafka.server.link

import kafka.server.ClusterLinkRequestQuota
import kafka.server.link.ClusterLinkScheduler.{CompletedTaskResult, PeriodicTask, TaskContext, TaskExecutionState, TaskResult}
import kafka.zk.ClusterLinkData
import org.apache.kafka.clients.admin.{ListTopicsResult, NewMirrorTopic, NewTopic, TopicListing}
import org.apache.kafka.common.errors.{AuthorizationException, InvalidTopicException, PolicyViolationException, TopicExistsException}
import org.apache.kafka.common.utils.Time
import org.apache.kafka.common.{KafkaException, KafkaFuture, TopicType}
import java.util.Optional
import java.{util => ju}
import java.util.concurrent.ExecutionException
import java.util.regex.Pattern
import scala.collection.mutable
import scala.jdk.CollectionConverters._

/**
 * Periodic task for auto creating mirror topics over a cluster link.
 *
 * @param quota The quota which caps the rate at which the task performs operations.
 *
 */
class ClusterLinkAutoCreateMirror(val clientManager: ClusterLinkDestClientManager,
                                  val metadataManager: ClusterLinkMetadataManager,
                                  linkData: ClusterLinkData,
                                  remoteAdmin: ClusterLinkBatchAdmin,
                                  localAdmin: ClusterLinkBatchAdmin,
                                  metrics: ClusterLinkMetrics,
                                  time: Time,
                                  quota: ClusterLinkRequestQuota)
  extends PeriodicTask(clientManager.scheduler,
    "ClusterLinkAutoCreateMirror",
    clientManager.currentConfig.metadataMaxAgeMs.toInt,
    time,
    quota) {

  /**
   * Re-read at the start of each autoMirror call, so every callback in one run sees the same
   * config snapshot.
   */
  private var config = clientManager.currentConfig
  /**
   * Cleared at the start of every autoMirror call, so it holds only the topics created
   * successfully in the current run.
   */
  private val mirrorTopics: mutable.Set[String] = mutable.Set.empty
  /**
   * Persists across runs. It holds candidate topics that were found to already exist on the
   * destination, either from a TopicExistsException or from a destination listing, and it decides
   * whether handleFilteredTopics must list destination topics first.
   */
  private val conflictingDestTopics: mutable.Set[String] = mutable.Set.empty

  logIdent = s"[${this.getClass.getSimpleName}-${linkData.linkName}] "
  /**
   * Counts pending admin futures. It is incremented right after each scheduleWhenComplete call and
   * decremented as the first step of each callback, so it should be zero between runs.
   */
  private var tasksOutstanding = 0
  /**
   * Stays false if the source mirror-listing check returns an error, so the next run repeats the
   * initialization.
   */
  private var initialized = false
  /**
   * Set from SourceCluster.canContainMirrorTopics. When true, topics that are mirrors on the
   * source are dropped before creation.
   */
  private var shouldFilterMirrorTopics = false
  /**
   * Caches the result of the previous run. This is populated after the run completes in [[onCompletion(CompletedTaskResult)]].
   */
  @volatile private var taskDesc: Option[TaskDescription] = None

  /**
   * Each run starts with an empty error context. Errors from earlier runs are not carried over.
   */
  override protected def run(): TaskResult = {
    if (!initialized) {
      initializeAndAutoMirror()
    } else {
      autoMirror(TaskContext(Seq.empty))
    }
  }

  /**
   * A cluster link prefix of None or Some("") skips the source check entirely and goes straight to
   * autoMirror.
   */
  private def initializeAndAutoMirror(): TaskResult = {
    debug(s"Initializing auto-mirroring ${linkData.linkId}")
    val taskContext = TaskContext(Seq.empty)
    if (config.clusterLinkPrefix.nonEmpty && !config.clusterLinkPrefix.get.isEmpty) {
      //check if source cluster supports listing mirrored topics
      val listMirrorsFuture = remoteAdmin.listMirrors().result()
      // On an error the run ends with only that error in the result, and initialized stays false.
      // On success the filter flag is stored before autoMirror continues in the same run.
      scheduleWhenComplete(listMirrorsFuture, TaskExecutionState(currentTaskContext => {
        tasksOutstanding -= 1
        SourceCluster.canContainMirrorTopics(metrics, listMirrorsFuture) match {
          case (_,  Some(err)) => TaskResult(completed = true, err :: Nil)
          case (shouldFilter, None) =>
            shouldFilterMirrorTopics = shouldFilter
            initialized = true
            autoMirror(currentTaskContext)
        }
      }, taskContext))
      tasksOutstanding += 1
      TaskResult(completed = false, taskContext.errs)
    }
    else {
      shouldFilterMirrorTopics = false
      initialized = true
      autoMirror(taskContext)
    }
  }

  /**
   * If this broker is not the coordinator or auto-mirroring is disabled, the run completes
   * immediately with no admin calls. Even then, mirrorTopics is cleared and config is refreshed.
   */
  private def autoMirror(taskContext: TaskContext): TaskResult = {
    mirrorTopics.clear()
    config = clientManager.currentConfig
    if (metadataManager.isLinkCoordinator(linkData.linkName) && config.autoMirroringEnable) {
      // The counter is reset here instead of failing the run, so a leaked count cannot block
      // future runs.
      if (tasksOutstanding != 0) {
        // This should never happen, but if it does continuing on may produce unexpected results.
        warn(s"Number of outstanding tasks was $tasksOutstanding at the beginning of run. Resetting to 0 and continuing on.")
        tasksOutstanding = 0
      }

      // With no topic filters the run ends as completed with a misconfiguration error, and the
      // source is never contacted.
      if (config.topicFilters.isEmpty) {
        val errMsg = s"${ClusterLinkConfig.AutoMirroringEnableProp} is true but no topic filters are specified. No topics will be mirrored."
        warn(errMsg)
        val err = TaskErrorCodeAndMsg(MisconfigurationTaskErrorCode, errMsg)
        val errs = taskContext.errs ++ (err :: Nil)
        TaskResult(completed = true, errs)
      } else {
        trace("Attempting to list topics from source cluster")
        val listTopicsResult = remoteAdmin.listTopics()
        // The callback waits on the namesToListings future but reads both names and
        // namesToListings from the same result.
        scheduleWhenComplete(listTopicsResult.namesToListings(), TaskExecutionState(tc => handleListSourceTopics(tc, listTopicsResult), taskContext))
        tasksOutstanding += 1
        TaskResult(completed = false, taskContext.errs)
      }
    } else {
      TaskResult(completed = true, taskContext.errs)
    }
  }

  /**
   * Candidates are the source names matched by the filters, minus every topic the metadata cache
   * already tracks as a mirror on this link.
   */
  private def handleListSourceTopics(taskContext: TaskContext, result: ListTopicsResult): TaskResult = {
    tasksOutstanding -= 1
    try {
      // Future.get rethrows a listing failure as an ExecutionException, which the handler below
      // classifies.
      var filteredTopics = filterTopics(result.names.get.asScala.toSet) -- allLinkedTopics()
      val namesToListings = result.namesToListings().get.asScala
      // The exclusion check strips both prefixes before matching. For example, a 3-character
      // tenant prefix and a 4-character link prefix make this 7, so the first 7 characters are
      // dropped.
      val prefixLength = linkData.tenantPrefix.getOrElse("").length + config.clusterLinkPrefix.getOrElse("").length

      // The loop walks the immutable set captured when it began. Reassigning filteredTopics inside
      // the loop does not disturb the iteration, and removing a topic that was already removed is
      // harmless.
      for (topicName <- filteredTopics){
        // filter out any topics that are internal, Confluent, or UNKNOWN/VIRTUAL TopicType
        if (ClusterLinkAutoCreateMirror.checkInternalTopic(namesToListings, prefixLength, topicName)) {
          debug(s"Internal or Confluent topic $topicName will not be mirrored.")
          filteredTopics -= topicName
        }
        if (ClusterLinkAutoCreateMirror.checkTopicType(namesToListings, topicName)){
          debug(s"Topic $topicName is of type VIRTUAL or UNKNOWN and will not be mirrored.")
          filteredTopics -= topicName
        }
      }

      if (!shouldFilterMirrorTopics) {
        handleFilteredTopics(taskContext, filteredTopics)
      } else {
        //filter out mirror topics at source
        val listMirrorsFuture = remoteAdmin.listMirrors().result()
        // The current value is copied into a val so that the callback captures a fixed set rather
        // than the var.
        val topicsToCheck = filteredTopics
        scheduleWhenComplete(listMirrorsFuture, TaskExecutionState(tc => handleListSourceMirrorTopics(tc, topicsToCheck, listMirrorsFuture), taskContext))
        tasksOutstanding += 1
        TaskResult(completed = false, taskContext.errs)
      }
    } catch {
      // Every listing failure records the failure sensor and ends the run as completed. The cause
      // picks the error code: authentication, authorization, or internal for anything else.
      case ee: ExecutionException =>
        metrics.autoMirrorListTopicsFromSourceFailedSensor.record()
        val errorCodeAndMsg = ee.getCause match {

          case kafkaException: KafkaException if ClusterLinkUtils.isAuthenticationException(kafkaException) =>
            val errMsg = "Unable to list topics on the source cluster due to authentication issues."
            warn(errMsg)
            TaskErrorCodeAndMsg(AuthenticationTaskErrorCode, errMsg)

          case e: AuthorizationException =>
            val errMsg = "Unable to list topics on the source cluster. Please enable DESCRIBE ACLs on the source cluster to proceed."
            warn(s"$errMsg ${ee.getCause}")
            TaskErrorCodeAndMsg(AuthorizationTaskErrorCode, errMsg)

          case _ =>
            val errMsg = "Unable to list topics on the source cluster due to unexpected execution exception. Topics will not be mirrored."
            warn(s"$errMsg $ee")
            TaskErrorCodeAndMsg(InternalTaskErrorCode, errMsg)
        }

        val errs = taskContext.errs ++ (errorCodeAndMsg :: Nil)
        TaskResult(completed = true, errs)

      // Non-execution failures, such as a missing listing entry thrown by the companion checks,
      // also end the run with an internal error.
      case t: Throwable =>
        val errMsg = "Unable to list topics on the source cluster due to unexpected throwable exception. Topics will not be mirrored."
        warn(s"$errMsg $t")
        metrics.autoMirrorListTopicsFromSourceFailedSensor.record()
        val errs = taskContext.errs ++ (TaskErrorCodeAndMsg(InternalTaskErrorCode, errMsg) :: Nil)
        TaskResult(completed = true, errs)
    }
  }

  /**
   * Drops the topics that the source reports as mirrors, then continues exactly as the unfiltered
   * path does. Failures are classified the same way as for source topic listing.
   */
  private def handleListSourceMirrorTopics(taskContext: TaskContext, topics: Set[String], listMirrorsFuture: KafkaFuture[ju.Collection[String]]): TaskResult = {
    tasksOutstanding -= 1
    try {
      val filteredTopics : Set[String] = removeSourceMirrorTopics(topics, listMirrorsFuture.get.asScala.toSet)
      handleFilteredTopics(taskContext, filteredTopics)
    } catch {
      case ee: ExecutionException =>
        metrics.autoMirrorListMirrorsFromSourceFailedSensor.record()
        val errorCodeAndMsg = ee.getCause match {

          case kafkaException: KafkaException if ClusterLinkUtils.isAuthenticationException(kafkaException) =>
            val errMsg = " Unable to list mirrors on the source cluster due to authentication issues."
            warn(errMsg)
            TaskErrorCodeAndMsg(AuthenticationTaskErrorCode, errMsg)

          case e: AuthorizationException =>
            val errMsg = "Unable to list mirrors on the source cluster. Please enable Describe:Cluster ACLs on the source cluster to proceed."
            warn(s"$errMsg ${ee.getCause}")
            TaskErrorCodeAndMsg(AuthorizationTaskErrorCode, errMsg)

          case _ =>
            val errMsg = "Unable to list mirrors on the source cluster due to unexpected execution exception. Topics will not be mirrored."
            warn(s"$errMsg $ee")
            TaskErrorCodeAndMsg(InternalTaskErrorCode, errMsg)
        }

        val errs = taskContext.errs ++ (errorCodeAndMsg :: Nil)
        TaskResult(completed = true, errs)

      case t: Throwable =>
        val errMsg = "Unable to list mirrors on the source cluster due to unexpected throwable exception. Topics will not be mirrored."
        warn(s"$errMsg $t")
        metrics.autoMirrorListMirrorsFromSourceFailedSensor.record()
        val errs = taskContext.errs ++ (TaskErrorCodeAndMsg(InternalTaskErrorCode, errMsg) :: Nil)
        TaskResult(completed = true, errs)
    }
  }

  /**
   * The destination is listed only when the candidates overlap conflicts known from earlier runs.
   * For example, with conflicts {a} and candidates {a, b} the destination is listed; with
   * candidates {b} the stale conflicts are forgotten and b is created directly.
   */
  private def handleFilteredTopics(taskContext: TaskContext, filteredTopics : Set[String]): TaskResult = {
    trace(s"Will attempt to mirror following topics on destination cluster: $filteredTopics")
    if (conflictingDestTopics.intersect(filteredTopics).nonEmpty) {
      val listTopicsResult = localAdmin.listTopics()
      scheduleWhenComplete(
        listTopicsResult.namesToListings(),
        TaskExecutionState(tc => handleListDestTopics(tc, listTopicsResult, filteredTopics), taskContext)
      )
      tasksOutstanding += 1
      TaskResult(completed = false, taskContext.errs)
    } else {
      if (conflictingDestTopics.nonEmpty) {
        conflictingDestTopics.clear()
      }
      createTopics(taskContext, filteredTopics)
    }
  }

  /**
   * Conflicts are rebuilt as the destination names that are also candidates, and only the
   * remaining candidates are created.
   */
  private def handleListDestTopics(taskContext: TaskContext,
                                   result: ListTopicsResult,
                                   filteredTopics: Set[String]): TaskResult = {
    tasksOutstanding -= 1
    try {
      val destTopics = result.names.get.asScala
      if (conflictingDestTopics.nonEmpty) {
        conflictingDestTopics.clear()
      }
      conflictingDestTopics ++= destTopics.intersect(filteredTopics)
      if (conflictingDestTopics.nonEmpty) {
        debug(s"Found following conflicting topics on destination: $conflictingDestTopics")
      }
      // The failure sensors are recorded once for each conflicting topic, so a topic that keeps
      // conflicting adds one failure in every run that reaches this point.
      conflictingDestTopics.foreach(_ => {
        metrics.autoMirrorCreateFailedSensor.record()
        recordFailedPrefixedAutoMirrorCreateMetrics()
      })
      createTopics(taskContext, filteredTopics -- conflictingDestTopics)
    } catch {
      // If the destination listing fails, the error is recorded but creation is still attempted
      // for every candidate. Topics that already exist then fail with TopicExistsException and are
      // added to the conflicts again.
      case t: Throwable =>
        val errMsg = "Unable to list topics on destination cluster to check for conflicting topics."
        warn(s"$errMsg $t")
        metrics.autoMirrorListTopicsFromDestinationFailedSensor.record()
        val newTaskContext = TaskContext(taskContext.errs ++ (TaskErrorCodeAndMsg(InternalTaskErrorCode, errMsg) :: Nil))
        createTopics(newTaskContext, filteredTopics)
    }
  }

  /**
   * Matching is delegated to ClusterLinkUtils.doFilterTopics. Only the matched set is returned,
   * and each filter that matched nothing is just logged.
   */
  private def filterTopics(topics: Set[String]): Set[String] = {
    trace(s"Filtering source topics $topics to match topic filters JSON")
    val (set, unusedFilters) = ClusterLinkUtils.doFilterTopics(topics, config.topicFilters, linkData.tenantPrefix, config.clusterLinkPrefix)
    unusedFilters.foreach { unusedFilter =>
      warn(s"The filter $unusedFilter does not match any source topic. This filter may not be " +
        "required or the topics it referred to may not have the correct DESCRIBE ACL " +
        "for the cluster link principal on the source cluster.")
    }
    set
  }

  /**
   * Each name becomes a NewTopic with broker-default partitions and replication, whose mirror
   * source name is the name with the link prefix cut out after the tenant prefix. For example,
   * tenant "t_" and link prefix "src_" turn "t_src_orders" into "t_orders". The topics are grouped
   * into batches of at most 100, so 250 topics give batches of 100, 100 and 50, in the set's
   * unspecified order.
   */
  private def createTopics(taskContext: TaskContext, topics: Set[String]): TaskResult = {
    val clusterLinkPrefixLength = config.clusterLinkPrefix.getOrElse("").length
    val tenantPrefixLength = linkData.tenantPrefix.getOrElse("").length

    // Batches of topics to be created.
    val batchedTopics: Seq[Set[NewTopic]] = topics.map { topic =>
      val mirrorTopicName = if (clusterLinkPrefixLength > 0)
        topic.substring(0, tenantPrefixLength) + topic.substring(tenantPrefixLength + clusterLinkPrefixLength)
      else topic
      new NewTopic(topic, Optional.empty[Integer], Optional.empty[java.lang.Short]).mirror(Optional.of(new NewMirrorTopic(linkData.linkName, mirrorTopicName)))
    }.grouped(ClusterLinkAutoCreateMirror.CREATE_TOPICS_BATCH_SIZE).toSeq

    // Only the first batch is sent here. The rest are chained one at a time through
    // handleBatchCreateTopics, and an empty set completes without any call.
    if (batchedTopics.nonEmpty) {
      val firstBatch = batchedTopics(0)
      val remainingBatches = batchedTopics.drop(1)
      trace(s"Creating following topics on destination cluster: $firstBatch")
      val result = localAdmin.createTopics(firstBatch.asJava)
      // The callback reads the per-topic futures from values(), so each topic's outcome is judged
      // on its own.
      scheduleWhenComplete(result.all, TaskExecutionState(tc => handleBatchCreateTopics(tc, result.values(), remainingBatches), taskContext))
      tasksOutstanding += 1
      TaskResult(completed = false, taskContext.errs)
    } else {
      TaskResult(completed = true, taskContext.errs)
    }
  }

  // Remove any topics that are mirror topics at the source cluster
  private def removeSourceMirrorTopics(topics: Set[String], sourceMirrorTopics: Set[String]): Set[String] = {
    debug(s"Mirror topics at source $sourceMirrorTopics")
    val filteredTopics = topics.filter(!sourceMirrorTopics.contains(_))
    val filteredOutTopics = topics -- filteredTopics
    debug(s"Filtering out $filteredOutTopics because they are mirror topics at the source cluster")
    if (filteredOutTopics.nonEmpty)
      // The number of removed topics is recorded on every call, including zero.
      metrics.prefixedAutoMirrorTopicFilteredSensor.record(filteredOutTopics.size)
    else
      metrics.prefixedAutoMirrorTopicFilteredSensor.record(0)
    filteredTopics
  }

  /**
   * Appends each topic's error to the context and then either finishes or sends the next batch.
   * Accumulated errors are carried forward, so the final result holds the errors from all batches.
   */
  private def handleBatchCreateTopics(taskContext: TaskContext,
                                      createTopicFutures: ju.Map[String, KafkaFuture[Void]],
                                      remainingBatches: Seq[Set[NewTopic]]) : TaskResult = {
    tasksOutstanding -= 1

    val errs = createTopicFutures.asScala.flatMap { case (topic, future) =>
      addMirroredTopicAndLogWarnings(topic, future)
    }

    val newTaskContext = TaskContext(taskContext.errs ++ errs)

    if (remainingBatches.isEmpty){
      TaskResult(completed = true, newTaskContext.errs)
    } else {
      val nextBatch = remainingBatches(0)
      val nextRemainingBatches = remainingBatches.drop(1)
      trace(s"Creating following topics on destination cluster: $nextBatch")
      val result = localAdmin.createTopics(nextBatch.asJava)
      scheduleWhenComplete(result.all, TaskExecutionState(tc => handleBatchCreateTopics(tc, result.values(), nextRemainingBatches), newTaskContext))
      tasksOutstanding += 1
      TaskResult(completed = false, newTaskContext.errs)
    }
  }

  /**
   * Returns an empty Seq on success, because the null inside Option becomes None, and exactly one
   * error on failure.
   */
  private def addMirroredTopicAndLogWarnings(topic: String, future: KafkaFuture[Void]): Seq[TaskErrorCodeAndMsg] = {
    Option(try {
      future.get
      mirrorTopics += topic
      metrics.autoMirrorCreateSensor.record()
      // The prefixed sensor is skipped when the link prefix is None or Some("").
      if (!config.clusterLinkPrefix.forall(_.isEmpty)) metrics.prefixedAutoMirrorCreateSensor.record()
      null
    } catch {
      case ee: ExecutionException =>
        ee.getCause match {
          case _: TopicExistsException =>
            // Remembering the topic makes the next run list the destination before creating it
            // again.
            conflictingDestTopics += topic
            val errMsg = s"Topic $topic already exists on destination cluster. Will not mirror source topic."
            warn(s"$errMsg${ee.getCause}")
            metrics.autoMirrorCreateFailedSensor.record()
            recordFailedPrefixedAutoMirrorCreateMetrics()
            TaskErrorCodeAndMsg(TopicExistsTaskErrorCode, errMsg)

          case kafkaException: KafkaException if ClusterLinkUtils.isAuthenticationException(kafkaException) =>
            val errMsg = s"Unable to create topic $topic due to authentication issues."
            warn(errMsg)
            metrics.autoMirrorCreateFailedSensor.record()
            recordFailedPrefixedAutoMirrorCreateMetrics()
            TaskErrorCodeAndMsg(BrokerAuthenticationTaskErrorCode, errMsg)

          case e: AuthorizationException =>
            metrics.autoMirrorCreateFailedSensor.record()
            recordFailedPrefixedAutoMirrorCreateMetrics()
            val errMsg = s"Unable to create topic $topic due to authorization error. ${e.getMessage}"
            warn(errMsg)
            TaskErrorCodeAndMsg(AuthorizationTaskErrorCode, errMsg)

          case e: PolicyViolationException =>
            val errMsg = s"Unable to create topic $topic on destination cluster."
            warn(s"$errMsg $e")
            metrics.autoMirrorCreateFailedSensor.record()
            recordFailedPrefixedAutoMirrorCreateMetrics()
            TaskErrorCodeAndMsg(PolicyViolationTaskErrorCode, s"Failed to create ${topic} due to policy violation: ${e.getMessage}")

          case e: InvalidTopicException =>
            val errMsg = s"Unable to create topic $topic on destination cluster."
            warn(s"$errMsg $e")
            metrics.autoMirrorCreateFailedSensor.record()
            recordFailedPrefixedAutoMirrorCreateMetrics()
            TaskErrorCodeAndMsg(InvalidTopicTaskErrorCode, s"Failed to create ${topic} due to an invalid topic exception: ${e.getMessage}")

          case _ =>
            val errMsg = s"Unable to create topic $topic on destination cluster."
            warn(s"$errMsg $ee")
            metrics.autoMirrorCreateFailedSensor.record()
            recordFailedPrefixedAutoMirrorCreateMetrics()
            TaskErrorCodeAndMsg(InternalTaskErrorCode, errMsg)
        }
      case t: Throwable =>
        val errMsg = s"Unable to create topic $topic on destination cluster."
        warn(s"$errMsg $t")
        metrics.autoMirrorCreateFailedSensor.record()
        recordFailedPrefixedAutoMirrorCreateMetrics()
        TaskErrorCodeAndMsg(InternalTaskErrorCode, errMsg)
    }).toSeq
  }

  /**
   * Keys of the mirror topic states held for this link id in the metadata cache. These topics are
   * excluded from the candidates.
   */
  private def allLinkedTopics(): Set[String] = {
    metadataManager.mirrorTopicStatesFromMetadataCache(linkData.linkId).keySet.toSet
  }

  private def recordFailedPrefixedAutoMirrorCreateMetrics(): Unit = {
    if (!config.clusterLinkPrefix.forall(_.isEmpty)) {
      metrics.prefixedAutoMirrorCreateFailedSensor.record()
    }
  }

  /**
   * Returns the live mutable set itself, so any change made by the caller affects the task.
   */
  private[link] def getMirrorTopics: mutable.Set[String] = mirrorTopics

  private[link] def getConflictingDestTopics: mutable.Set[String] = conflictingDestTopics

  private[link] def getInitialized: Boolean = initialized

  /**
   * Checks coordinatorship at completion time but uses the config captured by the last autoMirror
   * call. The result is the handled run result, a not-configured state with no errors, or None
   * when this broker is not the coordinator.
   */
  override protected def onCompletion(result: CompletedTaskResult): Unit = {
    debug(s"Completed with task result $result")
    val newTaskDesc =
      if (metadataManager.isLinkCoordinator(linkData.linkName)) {
        if (config.autoMirroringEnable) {
          ClusterLinkTask.handleResult(
              result,
              metrics,
              ClusterLinkAutoMirroringTaskType,
              "run the auto create mirror topic task"
          )
        } else {
            // clear past task result, such as reasons why auto-creating of mirror topics failed when
            // auto-mirroring was enabled
            Some(TaskDescription(NotConfiguredTaskState, Seq.empty))
        }
      } else {
        // if this broker is no longer the coordinator, then wipe out the previous state (e.g a previous coordinator
        // would have cached previous run status)
        None
      }
    // cache the result of the task at the end
    taskDesc = newTaskDesc
  }

  /**
   * Reads the volatile cache, so callers see the value written by the latest onCompletion.
   */
  override def taskDescription(): Option[TaskDescription] = taskDesc
}

object ClusterLinkAutoCreateMirror {

  val additionalInternalTopics = Set("_schemas", "confluent-audit-log-events", "_exporter_configs", "_exporter_states")
  // matches processing log topics
  val additionalInternalTopicPattern = Pattern.compile("(pksqlc\\-[a-zA-Z0-9]*\\-processing\\-log)")
  /**
   * Upper bound on the number of topics sent in one createTopics request.
   */
  val CREATE_TOPICS_BATCH_SIZE = 100

  // Internal or Confluent created topics should not be mirrored
  def checkInternalTopic(namesToListings: mutable.Map[String, TopicListing], prefixLen: Int, topic: String): Boolean = {
    val topicWithoutPrefix = topic.substring(prefixLen)
    val internalTopic = topicWithoutPrefix.startsWith("_confluent") ||
      additionalInternalTopics.contains(topicWithoutPrefix) || additionalInternalTopicPattern.matcher(topicWithoutPrefix).matches ||
      topicWithoutPrefix.startsWith("__internal_confluent")

    if (namesToListings(topic).isInternal || internalTopic){
      return true
    }
    false
  }

  /**
   * Returns true for UNKNOWN and VIRTUAL topic types, so those topics are excluded. A topic
   * missing from the map throws.
   */
  def checkTopicType(namesToListings: mutable.Map[String, TopicListing], topic: String): Boolean ={
    val topicType = namesToListings(topic).topicType()
    if (topicType == TopicType.UNKNOWN || topicType == TopicType.VIRTUAL){
      return true
    }
    false
  }
}
