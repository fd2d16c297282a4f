package draletra.http

import scala.annotation.StaticAnnotation

/**
 * Names a path part: the segment a static part matches, or the handler parameter a dynamic part
 * is passed as.
 */
final class Named(name: String) extends StaticAnnotation
