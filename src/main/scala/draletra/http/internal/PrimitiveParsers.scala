package draletra.http.internal

/**
 * Each parser throws on input it cannot parse.
 */
trait PrimitiveParsers {
  val intParser: As[String, Int] = _.toInt
  val longParser: As[String, Long] = _.toLong
  val floatParser: As[String, Float] = _.toFloat
  val doubleParser: As[String, Double] = _.toDouble
  val booleanParser: As[String, Boolean] = _.toBoolean
}
