/*
 * Routes a string and a string sequence to a handler, only where defined.
 */
package draletra.http

trait ServerSpec[A <: ApiDef, M[_], Data] {
  def routes: PartialFunction[(String, Seq[String]), Handler[M, Data]]
}
