package kafka.server.link

import java.util.concurrent.{ScheduledThreadPoolExecutor, ThreadPoolExecutor, TimeUnit}
import kafka.server.ClusterLinkRequestQuota
import org.apache.kafka.common.KafkaFuture
import org.apache.kafka.common.utils.Time
import org.slf4j.LoggerFactory

/**
 * The cluster link's single scheduler thread, on which all the link's tasks and their callbacks run.
 */
class ClusterLinkScheduler(linkName: String) {
  private val executor = new ScheduledThreadPoolExecutor(1, (runnable: Runnable) => {
    val thread = new Thread(runnable, s"cluster-link-scheduler-$linkName")
    thread.setDaemon(true)
    thread
  }, new ThreadPoolExecutor.DiscardPolicy)

  def schedule(delayMs: Long, fun: () => Unit): Unit =
    executor.schedule((() => fun()): Runnable, delayMs, TimeUnit.MILLISECONDS)

  /**
   * Runs fun on the scheduler thread once the future completes, whether it succeeded or failed.
   */
  def scheduleWhenComplete[T](future: KafkaFuture[T], fun: () => Unit): Unit =
    future.whenComplete((_, _) => schedule(0, fun))

  def shutdown(): Unit = executor.shutdownNow()
}

object ClusterLinkScheduler {
  case class TaskContext(errs: Seq[TaskErrorCodeAndMsg])
  case class TaskExecutionState(callback: TaskContext => TaskResult, taskContext: TaskContext)
  case class TaskResult(completed: Boolean, errs: Seq[TaskErrorCodeAndMsg])
  case class CompletedTaskResult(errs: Seq[TaskErrorCodeAndMsg])

  /**
   * A task that runs every periodMs. A run starts with run() and may go on in callbacks given to
   * scheduleWhenComplete; it ends when run() or a callback returns a completed TaskResult, and the next
   * run comes periodMs after that. run() and each callback first wait for as long as the quota says.
   */
  abstract class PeriodicTask(scheduler: ClusterLinkScheduler, name: String, periodMs: Int, time: Time,
                              quota: ClusterLinkRequestQuota) {
    protected var logIdent = ""
    private val logger = LoggerFactory.getLogger(getClass)
    @volatile private var stopped = false

    protected def run(): TaskResult

    protected def onCompletion(result: CompletedTaskResult): Unit

    def taskDescription(): Option[TaskDescription]

    def startup(): Unit = execute(_ => run(), TaskContext(Seq.empty))

    def shutdown(): Unit = stopped = true

    protected def scheduleWhenComplete[T](future: KafkaFuture[T], state: TaskExecutionState): Unit =
      scheduler.scheduleWhenComplete(future, () => execute(state.callback, state.taskContext))

    private def execute(step: TaskContext => TaskResult, taskContext: TaskContext): Unit =
      scheduler.schedule(quota.throttleTimeMs(time.milliseconds), () => if (!stopped) {
        val result = try step(taskContext) catch {
          case t: Throwable =>
            warn(s"Task $name failed: $t")
            TaskResult(completed = true, taskContext.errs :+ TaskErrorCodeAndMsg(InternalTaskErrorCode, s"Task $name failed: $t"))
        }
        if (result.completed) {
          onCompletion(CompletedTaskResult(result.errs))
          scheduler.schedule(periodMs, () => startup())
        }
      })

    protected def trace(msg: => String): Unit = if (logger.isTraceEnabled) logger.trace(logIdent + msg)

    protected def debug(msg: => String): Unit = if (logger.isDebugEnabled) logger.debug(logIdent + msg)

    protected def warn(msg: => String): Unit = logger.warn(logIdent + msg)
  }
}
