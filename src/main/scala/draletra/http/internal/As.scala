package draletra.http.internal

/**
 * Converts A to B; it may throw where a value does not convert.
 */
trait As[A, B] {
  def apply(a: A): B
}

object As {
  implicit val stringAsString: As[String, String] = (raw: String) => raw
}
