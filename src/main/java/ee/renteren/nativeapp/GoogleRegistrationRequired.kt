/*
 * Exception that carries an AuthChallenge, with the message registration_required.
 */
package ee.renteren.nativeapp

internal class GoogleRegistrationRequired(val challenge: AuthChallenge) : Exception("registration_required")
