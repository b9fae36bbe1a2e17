package kafka.server.link

import java.{util => ju}
import java.util.concurrent.ExecutionException
import org.apache.kafka.common.{KafkaException, KafkaFuture}
import org.apache.kafka.common.errors.{AuthenticationException, AuthorizationException, UnsupportedVersionException}
import org.apache.kafka.common.resource.PatternType

object ClusterLinkUtils {

  /**
   * Returns the topics that an INCLUDE filter matches and no EXCLUDE filter does, as given, and the
   * filters that match no topic. Topics are matched without the tenant and cluster link prefixes.
   */
  def doFilterTopics(topics: Set[String], filters: Seq[TopicFilter], tenantPrefix: Option[String],
                     clusterLinkPrefix: Option[String]): (Set[String], Seq[TopicFilter]) = {
    val prefix = tenantPrefix.getOrElse("") + clusterLinkPrefix.getOrElse("")
    val names = topics.map(topic => topic -> topic.stripPrefix(prefix)).toMap
    def matches(filter: TopicFilter, name: String): Boolean =
      if (filter.patternType == PatternType.PREFIXED) name.startsWith(filter.name)
      else filter.name == "*" || filter.name == name
    val (includes, excludes) = filters.partition(_.filterType == "INCLUDE")
    val kept = topics.filter { topic =>
      includes.exists(matches(_, names(topic))) && !excludes.exists(matches(_, names(topic)))
    }
    (kept, filters.filterNot(filter => names.values.exists(matches(filter, _))))
  }

  def isAuthenticationException(e: KafkaException): Boolean =
    e.isInstanceOf[AuthenticationException] || e.getCause.isInstanceOf[AuthenticationException]
}

object SourceCluster {

  /**
   * Whether the source cluster can hold mirror topics, from its listing of them: yes when the listing
   * succeeded, no when the source does not support it, and an error when it failed otherwise.
   */
  def canContainMirrorTopics(metrics: ClusterLinkMetrics,
                             listMirrorsFuture: KafkaFuture[ju.Collection[String]]): (Boolean, Option[TaskErrorCodeAndMsg]) = {
    try {
      listMirrorsFuture.get
      (true, None)
    } catch {
      case t: Throwable =>
        val cause = t match {
          case ee: ExecutionException => ee.getCause
          case _ => t
        }
        cause match {
          case _: UnsupportedVersionException => (false, None)
          case _ =>
            metrics.autoMirrorListMirrorsFromSourceFailedSensor.record()
            val code = cause match {
              case e: KafkaException if ClusterLinkUtils.isAuthenticationException(e) => AuthenticationTaskErrorCode
              case _: AuthorizationException => AuthorizationTaskErrorCode
              case _ => InternalTaskErrorCode
            }
            (false, Some(TaskErrorCodeAndMsg(code, s"Unable to list mirrors on the source cluster: $cause")))
        }
    }
  }
}
