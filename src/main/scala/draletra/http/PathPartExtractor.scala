/*
 * Turns URL path segments into typed values through pattern-matching extractors. Every instance
 * wraps a function. Implicit instances cover strings, numeric and Boolean primitives, enumeration
 * values and single-field wrapper types; a wrapper type runs the String instance, then its field's
 * instance, before wrapping.
 */
package draletra.http

import draletra.http.internal._
import shapeless.Unwrapped

import scala.util.Try

trait PathPartExtractor[A] {
  def unapply(arg: String): Option[A]
}

object PathPartExtractor {

  def apply[A](f: String => Option[A]): PathPartExtractor[A] = new PathPartExtractor[A] {
    override def unapply(arg: String): Option[A] = f(arg)
  }

  /**
   * Accepts a segment only when the implicit String extractor returns exactly name, so
   * static("users") yields Some("users") just for that result. A null segment gives None because
   * Option(null) is empty.
   */
  def static(name: String)(implicit StringExtractor: PathPartExtractor[String]): PathPartExtractor[String] =
    PathPartExtractor[String] { (arg: String) =>
      Option(arg).collect {
        case StringExtractor(`name`) =>
          name
      }
    }

  /**
   * The lazy tuple binding builds all six instances together on first use of any one of them.
   */
  implicit lazy val (stringPathPartExtractor: PathPartExtractor[String],
                     intPathPartExtractor: PathPartExtractor[Int],
                     longPathPartExtractor: PathPartExtractor[Long],
                     floatPathPartExtractor: PathPartExtractor[Float],
                     doublePathPartExtractor: PathPartExtractor[Double],
                     booleanPathPartExtractor: PathPartExtractor[Boolean]) = {
    @SuppressWarnings(Array("org.wartremover.warts.Any")) object Primitives extends PrimitiveParsers

    (primitive[String], primitive(Primitives.intParser), primitive(Primitives.longParser), primitive(Primitives.floatParser), primitive(Primitives.doubleParser), primitive(Primitives.booleanParser))
  }

  implicit def enumPathPartExtractor[E <: Enumeration#Value](implicit set: CompleteSet[E]): PathPartExtractor[E] =
    // Linear search that compares each value's toString with the raw segment; no match gives None.
    PathPartExtractor(raw => set.find(_.toString == raw))

  implicit def genericPathPartExtractor[A, Repr](implicit gen: Unwrapped.Aux[A, Repr],
                                                 reprExtractor: PathPartExtractor[Repr]): PathPartExtractor[A] =
    PathPartExtractor[A] { raw =>
      for {
        rawString <- implicitly[PathPartExtractor[String]].unapply(raw)
        repr <- reprExtractor.unapply(rawString)
      } yield {
        gen.wrap(repr)
      }
    }

  // Parses the raw part with the given conversion; a null part or a failed conversion gives None
  private def primitive[A](implicit as: As[String, A]): PathPartExtractor[A] =
    PathPartExtractor[A](raw => Option(raw).flatMap(r => Try(as(r)).toOption))
}
