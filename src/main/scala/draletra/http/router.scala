package draletra.http

import scala.annotation.StaticAnnotation
import scala.language.experimental.macros

class router extends StaticAnnotation {

  /**
   * Expanded at compile time by ServerMacro.impl; this body never runs.
   */
  def macroTransform(annottees: Any*): Any = macro ServerMacro.impl
}
