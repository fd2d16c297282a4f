package draletra.http.client

import scala.language.higherKinds

/**
 * Parses and serializes Data with the caller's Extractor and Serializer type classes; its caller
 * hands an instance in.
 */
trait Pickling[Data, Extractor[_], Serializer[_], M[_]] {
  def extract[A](data: Data)(implicit extractor: Extractor[A]): M[A]

  def serialize[A](a: A)(implicit serializer: Serializer[A]): Data
}
