package kafka.server.link

import kafka.server.link.ClusterLinkScheduler.CompletedTaskResult
import org.slf4j.LoggerFactory

sealed trait TaskErrorCode
case object MisconfigurationTaskErrorCode extends TaskErrorCode
case object AuthenticationTaskErrorCode extends TaskErrorCode
case object BrokerAuthenticationTaskErrorCode extends TaskErrorCode
case object AuthorizationTaskErrorCode extends TaskErrorCode
case object TopicExistsTaskErrorCode extends TaskErrorCode
case object PolicyViolationTaskErrorCode extends TaskErrorCode
case object InvalidTopicTaskErrorCode extends TaskErrorCode
case object InternalTaskErrorCode extends TaskErrorCode

case class TaskErrorCodeAndMsg(code: TaskErrorCode, msg: String)

sealed trait TaskState
case object ActiveTaskState extends TaskState
case object InErrorTaskState extends TaskState
case object NotConfiguredTaskState extends TaskState

/**
 * The status of a cluster link task, as its last completed run left it.
 */
case class TaskDescription(state: TaskState, errs: Seq[TaskErrorCodeAndMsg])

sealed abstract class ClusterLinkTaskType(val name: String)
case object ClusterLinkAutoMirroringTaskType extends ClusterLinkTaskType("auto-mirroring")

object ClusterLinkTask {
  private val logger = LoggerFactory.getLogger(getClass)

  /**
   * Describes a completed run: active with no errors, else in error with the run's errors, which are
   * logged and counted on the link's metrics for the task type.
   */
  def handleResult(result: CompletedTaskResult, metrics: ClusterLinkMetrics, taskType: ClusterLinkTaskType,
                   what: String): Option[TaskDescription] = {
    if (result.errs.isEmpty) {
      Some(TaskDescription(ActiveTaskState, Nil))
    } else {
      logger.warn(s"Failed to $what: ${result.errs.mkString(", ")}")
      metrics.taskErrorSensor(taskType).record()
      Some(TaskDescription(InErrorTaskState, result.errs))
    }
  }
}
