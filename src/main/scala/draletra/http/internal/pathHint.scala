package draletra.http.internal

import scala.annotation.StaticAnnotation

/**
 * The verb and path of an endpoint, such as "GET /pets/:id", named when its handler is missing.
 */
final class pathHint(hint: String) extends StaticAnnotation
