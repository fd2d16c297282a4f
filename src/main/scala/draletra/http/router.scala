package draletra.http

import scala.annotation.StaticAnnotation
import scala.language.experimental.macros

class router extends StaticAnnotation {

  /**
   * Expanded at compile time by Macros.router; this body never runs.
   */
  def macroTransform(annottees: Any*): Any = macro Macros.router
}
