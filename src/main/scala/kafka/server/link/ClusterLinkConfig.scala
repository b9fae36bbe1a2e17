/*
 * Defines the cluster link's settings and parses its auto-mirroring topic filters from JSON.
 * ClusterLinkConfig checks the properties against the companion's ConfigDef and reads them into
 * typed fields once, at construction. A filter string that fails to parse therefore makes the
 * constructor throw a ConfigException. A TopicFilter keeps its name as given and its filterType as
 * the plain string INCLUDE or EXCLUDE, which is the form doFilterTopics compares against.
 */
package kafka.server.link

import com.fasterxml.jackson.databind.ObjectMapper
import java.{util => ju}
import org.apache.kafka.common.config.{AbstractConfig, ConfigDef, ConfigException}
import org.apache.kafka.common.config.ConfigDef.{Importance, Type}
import org.apache.kafka.common.resource.PatternType
import scala.jdk.CollectionConverters._

/**
 * Selects source topics by name: LITERAL (the name "*" selects all) or PREFIXED, to INCLUDE or EXCLUDE.
 */
case class TopicFilter(name: String, patternType: PatternType, filterType: String)

class ClusterLinkConfig(props: ju.Map[_, _]) extends AbstractConfig(ClusterLinkConfig.configDef, props) {
  import ClusterLinkConfig._

  val metadataMaxAgeMs: Long = getLong(MetadataMaxAgeMsProp)
  /**
   * The property has no default, so an unset prefix reads as null and Option turns it into None.
   */
  val clusterLinkPrefix: Option[String] = Option(getString(ClusterLinkPrefixProp))
  val autoMirroringEnable: Boolean = getBoolean(AutoMirroringEnableProp)
  val topicFilters: Seq[TopicFilter] = parseTopicFilters(getString(AutoMirroringTopicFiltersProp))
}

object ClusterLinkConfig {
  val MetadataMaxAgeMsProp = "metadata.max.age.ms"
  val ClusterLinkPrefixProp = "cluster.link.prefix"
  val AutoMirroringEnableProp = "auto.create.mirror.topics.enable"
  val AutoMirroringTopicFiltersProp = "auto.create.mirror.topics.filters"

  private val configDef = new ConfigDef()
    .define(MetadataMaxAgeMsProp, Type.LONG, 300000L, Importance.LOW, "The period of the link's metadata tasks, auto-mirroring among them.")
    .define(ClusterLinkPrefixProp, Type.STRING, null, Importance.LOW, "The prefix of the mirror topics' names on the destination.")
    .define(AutoMirroringEnableProp, Type.BOOLEAN, false, Importance.LOW, "Whether mirror topics are created for the source topics that the filters select.")
    .define(AutoMirroringTopicFiltersProp, Type.STRING, "", Importance.LOW, "JSON such as {\"topicFilters\":[{\"name\":\"orders\",\"patternType\":\"PREFIXED\",\"filterType\":\"INCLUDE\"}]}.")

  /**
   * A blank string gives no filters. JSON without a topicFilters array also gives none, since
   * Jackson's path returns a missing node with no elements. A filter without a name gets the empty
   * name.
   */
  private def parseTopicFilters(json: String): Seq[TopicFilter] = {
    if (json.trim.isEmpty) Nil else try {
      new ObjectMapper().readTree(json).path("topicFilters").elements.asScala.map { filter =>
        val patternType = PatternType.fromString(filter.path("patternType").asText)
        val filterType = filter.path("filterType").asText
        require(patternType == PatternType.LITERAL || patternType == PatternType.PREFIXED, s"unknown patternType in $filter")
        require(filterType == "INCLUDE" || filterType == "EXCLUDE", s"unknown filterType in $filter")
        TopicFilter(filter.path("name").asText, patternType, filterType)
      }.toList
    } catch {
      // Parse errors and the require failures above alike become a ConfigException naming the
      // property and the rejected value.
      case e: Exception => throw new ConfigException(AutoMirroringTopicFiltersProp, json, e.getMessage)
    }
  }
}
