/*
 * Checks the PathPartExtractor instances that turn one raw path segment into a value. Primitives,
 * enumeration values, value classes and static names each give Some on a match and None otherwise,
 * and a null segment gives None for each kind tested.
 */
package draletra.http

import org.junit.Assert._
import org.junit.Test

class PathPartExtractorTest {
  /**
   * Resolves the extractor for A implicitly, so each call exercises the instance the compiler
   * picks for that type.
   */
  private def parse[A](raw: String)(implicit extractor: PathPartExtractor[A]): Option[A] = extractor.unapply(raw)

  @Test def primitivesParseOrGiveNone(): Unit = {
    assertEquals(Some("a"), parse[String]("a"))
    assertEquals((Some(1), None), (parse[Int]("1"), parse[Int]("1.5")))
    assertEquals((Some(2L), None), (parse[Long]("2"), parse[Long]("x")))
    assertEquals((Some(0.5f), None), (parse[Float]("0.5"), parse[Float]("x")))
    assertEquals((Some(1.5), None), (parse[Double]("1.5"), parse[Double]("x")))
    assertEquals((Some(true), None), (parse[Boolean]("true"), parse[Boolean]("yes")))
  }

  @Test def enumNamesMatchCaseSensitively(): Unit = {
    // Only the exact value name matches, so "red" gives None.
    assertEquals((Some(Color.Red), None), (parse[Color.Value]("Red"), parse[Color.Value]("red")))
  }

  @Test def valueClassIsUnwrapped(): Unit = {
    assertEquals((Some(Weight(1.5)), None), (parse[Weight]("1.5"), parse[Weight]("x")))
  }

  @Test def staticMatchesOnlyItsName(): Unit = {
    val pets = PathPartExtractor.static("pets")
    assertEquals((Some("pets"), None), (pets.unapply("pets"), pets.unapply("pet")))
  }

  @Test def nullPartGivesNone(): Unit = {
    assertEquals(List(None, None, None), List(parse[Int](null), parse[Weight](null), PathPartExtractor.static("pets").unapply(null)))
  }
}
