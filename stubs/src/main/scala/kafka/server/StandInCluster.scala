// Stand-in for a Kafka cluster that serves cluster links, which can't be had here: an in-memory cluster of
// one broker, as the admin client and the metadata cache see it. The broker itself is not rebuilt.
package kafka.server

import java.{util => ju}
import org.apache.kafka.clients.admin.{CreateTopicsResult, ListMirrorsResult, ListTopicsResult, MirrorAdmin, NewTopic, TopicListing}
import org.apache.kafka.clients.admin.CreateTopicsResult.TopicMetadataAndConfig
import org.apache.kafka.common.{KafkaFuture, TopicType, Uuid}
import org.apache.kafka.common.errors.{ApiException, TopicExistsException}
import org.apache.kafka.common.internals.{KafkaFutureImpl, Topic}
import scala.collection.mutable
import scala.jdk.CollectionConverters._

/**
 * Keeps topics, mirror topics and link ids in maps guarded by the instance lock, and answers admin
 * and metadata calls from them with futures that are already complete. createTopics records each
 * valid new name as a mirror or normal topic and fails duplicates with TopicExistsException. Every
 * known link's coordinator is this broker's id.
 */
class StandInCluster(brokerId: Int) extends MirrorAdmin with MetadataCache {
  private val topics = mutable.Map[String, TopicType.Value]()
  /** Mirror topics, each with its link name and source topic. */
  private val mirrors = mutable.Map[String, (String, String)]()
  /** Links that point at this cluster, by name. */
  private val links = mutable.Map[String, Uuid]()

  def addTopic(name: String, topicType: TopicType.Value): Unit = synchronized(topics(name) = topicType)

  def addMirrorTopic(name: String, linkName: String, sourceTopic: String): Unit = synchronized {
    topics(name) = TopicType.NORMAL
    mirrors(name) = (linkName, sourceTopic)
  }

  def addLink(linkName: String, linkId: Uuid): Unit = synchronized(links(linkName) = linkId)

  override def listTopics(): ListTopicsResult = synchronized {
    new ListTopicsResult(KafkaFuture.completedFuture(topics.map { case (name, topicType) =>
      name -> new TopicListing(name, Topic.isInternal(name), topicType)
    }.toMap.asJava))
  }

  override def createTopics(newTopics: ju.Collection[NewTopic]): CreateTopicsResult = synchronized {
    new CreateTopicsResult(newTopics.asScala.map { newTopic =>
      val future = new KafkaFutureImpl[TopicMetadataAndConfig]
      try {
        Topic.validate(newTopic.name)
        if (topics.contains(newTopic.name)) throw new TopicExistsException(s"Topic ${newTopic.name} already exists.")
        if (newTopic.mirror.isPresent) addMirrorTopic(newTopic.name, newTopic.mirror.get.linkName, newTopic.mirror.get.sourceTopicName)
        else addTopic(newTopic.name, TopicType.NORMAL)
        future.complete(new TopicMetadataAndConfig(Uuid.randomUuid, 1, 1, null))
      } catch {
        case e: ApiException => future.completeExceptionally(e)
      }
      newTopic.name -> (future: KafkaFuture[TopicMetadataAndConfig])
    }.toMap.asJava) {}
  }

  override def listMirrors(): ListMirrorsResult = synchronized {
    new ListMirrorsResult(KafkaFuture.completedFuture(mirrors.keys.toList.asJavaCollection))
  }

  override def linkCoordinator(linkName: String): Option[Int] = synchronized(links.get(linkName).map(_ => brokerId))

  override def mirrorTopics(linkId: Uuid): Map[String, String] = synchronized {
    mirrors.collect { case (name, (linkName, sourceTopic)) if links.get(linkName).contains(linkId) => name -> sourceTopic }.toMap
  }
}
