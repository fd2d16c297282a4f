package draletra.http.client

import scala.language.higherKinds

/**
 * The operations on M that a router needs; its caller hands an instance in.
 */
trait MonadOps[M[_]] {
  def pure[A](a: A): M[A]

  def flatMap[A, B](ma: M[A], f: A => M[B]): M[B]

  def recover[A](ma: M[A], f: Throwable => M[A]): M[A]

  def error[A](throwable: Throwable)(): M[A]
}
