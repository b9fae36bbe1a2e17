// Stand-in for the vendor's admin client additions, which no registry serves: the mirror topic
// types and calls that Apache's admin client lacks. NewTopic, TopicListing and ListTopicsResult
// take Apache's names, as sources win over the kafka-clients jar; they hold values and nothing more.
package org.apache.kafka.clients.admin

import java.util.Optional
import java.{util => ju}
import org.apache.kafka.common.{KafkaFuture, TopicType}

case class NewMirrorTopic(linkName: String, sourceTopicName: String)

class NewTopic(val name: String, numPartitions: Optional[Integer], replicationFactor: Optional[java.lang.Short]) {
  private var mirrorTopic = Optional.empty[NewMirrorTopic]
  def mirror(mirror: Optional[NewMirrorTopic]): NewTopic = { mirrorTopic = mirror; this }
  def mirror: Optional[NewMirrorTopic] = mirrorTopic
}

class TopicListing(val name: String, val isInternal: Boolean, topicType: TopicType.Value) {
  def topicType(): TopicType.Value = topicType
}

class ListTopicsResult(namesToListings: KafkaFuture[ju.Map[String, TopicListing]]) {
  def namesToListings(): KafkaFuture[ju.Map[String, TopicListing]] = namesToListings
  def names: KafkaFuture[ju.Set[String]] = namesToListings.thenApply(_.keySet)
}

class ListMirrorsResult(result: KafkaFuture[ju.Collection[String]]) {
  def result(): KafkaFuture[ju.Collection[String]] = result
}

trait MirrorAdmin {
  def listTopics(): ListTopicsResult
  def createTopics(newTopics: ju.Collection[NewTopic]): CreateTopicsResult
  def listMirrors(): ListMirrorsResult
}
