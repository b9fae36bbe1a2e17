package kafka.server.link

import java.{util => ju}
import org.apache.kafka.clients.admin.{CreateTopicsResult, ListMirrorsResult, ListTopicsResult, MirrorAdmin, NewTopic, TopicListing}
import scala.jdk.CollectionConverters._

/**
 * A cluster's admin client as the link's tasks see it: the cluster's topic names come with topicPrefix()
 * in front, read at each call, so that a source topic shows under its name on the destination.
 */
class ClusterLinkBatchAdmin(admin: MirrorAdmin, topicPrefix: () => String) {

  def listTopics(): ListTopicsResult = {
    val prefix = topicPrefix()
    new ListTopicsResult(admin.listTopics().namesToListings().thenApply(_.asScala.map { case (name, listing) =>
      prefix + name -> new TopicListing(prefix + name, listing.isInternal, listing.topicType())
    }.asJava))
  }

  def listMirrors(): ListMirrorsResult = {
    val prefix = topicPrefix()
    new ListMirrorsResult(admin.listMirrors().result().thenApply(_.asScala.map(prefix + _).asJavaCollection))
  }

  def createTopics(newTopics: ju.Collection[NewTopic]): CreateTopicsResult = admin.createTopics(newTopics)
}
