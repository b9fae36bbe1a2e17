package kafka.server

/**
 * Caps the rate of the requests that cluster link tasks send. Up to one second's worth of requests may
 * go at once; beyond that each request waits until the rate allows it.
 *
 * @param requestsPerSecond The rate allowed.
 */
class ClusterLinkRequestQuota(requestsPerSecond: Double) {
  private var tokens = requestsPerSecond
  private var lastMs = 0L

  /**
   * Takes one request sent at nowMs into account and returns how many ms it must wait before it is sent.
   */
  def throttleTimeMs(nowMs: Long): Long = synchronized {
    tokens = math.min(requestsPerSecond, tokens + (nowMs - lastMs) * requestsPerSecond / 1000)
    lastMs = nowMs
    tokens -= 1
    if (tokens >= 0) 0 else math.ceil(-tokens * 1000 / requestsPerSecond).toLong
  }
}
