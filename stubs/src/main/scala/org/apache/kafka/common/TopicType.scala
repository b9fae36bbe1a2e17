// Stand-in for the vendor's admin client additions, which no registry serves: the type of a topic.
package org.apache.kafka.common

object TopicType extends Enumeration {
  val NORMAL, VIRTUAL, UNKNOWN = Value
}
