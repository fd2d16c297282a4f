package draletra.http

import shapeless.HList

/**
 * An API definition extends this and declares a nested class named Endpoint whose companion holds
 * the endpoint classes.
 */
trait ApiDef

object ApiDef {

  /**
   * The route's verb is the simple name of the subtype, lower-cased.
   */
  trait Verb

  object Verb {
    trait Get extends Verb
    trait Post extends Verb
    trait Put extends Verb
    trait Patch extends Verb
    trait Delete extends Verb
  }

  trait Query

  trait Body

  trait Response

  /**
   * Each failure case extends a parameterised subtype of its failure type whose first type argument
   * is a class named after the status, such as `404`.
   */
  trait Failure

  trait Endpoint

  /**
   * What an endpoint class extends: its path (an HList of path-part classes), its verb, and its
   * query, body, response and failure types, Nothing where absent.
   */
  trait EndpointOf[Path <: HList, V <: Verb, Q <: Query, B <: Body, R <: Response, F <: Failure] extends Endpoint

  object PathPart {

    /**
     * Matches the segment given by its @Named name.
     */
    trait Static

    trait Dynamic

    /**
     * Parses the segment into A and passes it to the handler under its @Named name.
     */
    trait DynamicOf[A] extends Dynamic
  }
}
