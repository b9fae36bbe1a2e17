/*
 * Checks PeriodicTask's scheduling. A run that throws must still complete, with an internal error,
 * and the next run must wait a full period after completion. The request quota must also delay a
 * run.
 */
package kafka.server.link

import kafka.server.ClusterLinkRequestQuota
import kafka.server.link.ClusterLinkAutoCreateMirrorTest.eventually
import kafka.server.link.ClusterLinkScheduler.{CompletedTaskResult, PeriodicTask, TaskResult}
import org.apache.kafka.common.utils.Time
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scala.collection.mutable

class ClusterLinkSchedulerTest {

  /** Its first run throws; each run records when it started and each completion what it got. */
  class TestTask(scheduler: ClusterLinkScheduler, periodMs: Int, quota: ClusterLinkRequestQuota)
    extends PeriodicTask(scheduler, "test", periodMs, Time.SYSTEM, quota) {
    val runTimes: mutable.Buffer[Long] = mutable.Buffer[Long]()
    val completions: mutable.Buffer[CompletedTaskResult] = mutable.Buffer[CompletedTaskResult]()

    override protected def run(): TaskResult = {
      runTimes.synchronized(runTimes += System.currentTimeMillis)
      // Thrown on the first run only, which execute turns into a completed result with
      // InternalTaskErrorCode.
      if (runTimes.size == 1) throw new IllegalStateException("first run")
      TaskResult(completed = true, Nil)
    }
    override protected def onCompletion(result: CompletedTaskResult): Unit = completions.synchronized(completions += result)
    override def taskDescription(): Option[TaskDescription] = None
  }

  private def runTwice(periodMs: Int, requestsPerSecond: Double): TestTask = {
    val scheduler = new ClusterLinkScheduler("link")
    val task = new TestTask(scheduler, periodMs, new ClusterLinkRequestQuota(requestsPerSecond))
    task.startup()
    eventually(task.completions.synchronized(task.completions.size) >= 2)
    // Shut down after two completions so that no further runs start.
    scheduler.shutdown()
    task
  }

  @Test
  def testExceptionEndsTheRunAndTheNextComesAPeriodLater(): Unit = {
    val task = runTwice(300, 1000)
    assertEquals(Seq(InternalTaskErrorCode), task.completions.head.errs.map(_.code))
    assertEquals(Nil, task.completions(1).errs)
    assertTrue(task.runTimes(1) - task.runTimes.head >= 300)
  }

  @Test
  def testRequestOverTheQuotaWaits(): Unit = {
    // At one request a second, the first run uses the only token. The second run's request, about
    // 10 ms later, leaves tokens at 0.01 - 1 = -0.99, so it waits ceil(990) = 990 ms. The 900 ms
    // bound leaves room for timer slack.
    val task = runTwice(10, 1)
    assertTrue(task.runTimes(1) - task.runTimes.head >= 900)
  }
}
